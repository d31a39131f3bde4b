/*
 * Checks that AnimSet.loadAll fills the caller's set and module arrays from the packed resource,
 * under the MidletRunner. One test passes a repeated index. The other reads set 0 a second time
 * through a stream that hands over one byte per read, calling the private readData by reflection,
 * and compares its arrays with what loadAll produced.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.MidletRunner;

/** The shipped animation.bin (DataGen): 11 sets and 11 modules. */
@RunWith(MidletRunner.class)
public class AnimSetTest {

    @Test
    public void aRepeatedIndexStillLoadsTheSetsAfterIt() {
        AnimSet[] sets = new AnimSet[11];
        Module[] modules = new Module[11];
        // Index 2 appears twice; the assertions then check that set 5 was still filled.
        AnimSet.loadAll("/bin/animation.bin", new int[]{5, 2, 2}, sets, modules);
        assertNotNull(sets[2]);
        assertNotNull("the set after the repeated index", sets[5]);
        // The set's first module slot indexes the shared modules array, so that module must be
        // loaded too.
        assertNotNull("and its modules", modules[sets[5].slotModules[0]]);
    }

    @Test
    public void aSetIsReadWholeFromAStreamThatGivesOneByteAtATime() throws Exception {
        AnimSet[] sets = new AnimSet[11];
        AnimSet.loadAll("/bin/animation.bin", new int[]{0}, sets, new Module[11]);
        DataInputStream in = new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/bin/animation.bin")) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping len at 1 makes every bulk read return short, so readData must loop until
                // its bytes are complete.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        int count = in.readShort();
        // Skips the header to set 0's data: 2 bytes plus count+1 four-byte entries, e.g. count 11
        // skips 50 bytes.
        in.skipBytes(2 + 4 * (count + 1));
        AnimSet set = new AnimSet();
        Method readData = AnimSet.class.getDeclaredMethod("readData", new Class[] {DataInputStream.class});
        readData.setAccessible(true);
        readData.invoke(set, new Object[] {in});
        assertArrayEquals(sets[0].frameBoxRows, set.frameBoxRows);
        assertArrayEquals(sets[0].actionStepStarts, set.actionStepStarts);
        assertArrayEquals(sets[0].steps, set.steps);
        assertArrayEquals(sets[0].motions, set.motions);
    }
}
