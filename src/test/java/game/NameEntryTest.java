package game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Input;

public class NameEntryTest {

    /**
     * Clearing before and after makes each call one frame that has only this key, with nothing
     * carried into the next call.
     */
    private static void press(NameEntry entry, int keyCode) {
        Input.clear();
        Input.setState(Input.mapKey(keyCode));
        Input.update();
        entry.handleKeys();
        Input.clear();
    }

    @Test
    public void keysSpellANameAndRightSoftKeyErasesIt() {
        NameEntry entry = new NameEntry();
        entry.reset(0, 0, 0, 0, 0, 0, 0);
        press(entry, 50); // 2: A B C
        assertEquals(1, entry.mode);
        press(entry, 50); // second letter
        press(entry, 56); // 8: T U V
        press(entry, 49); // first letter
        assertEquals("BT", entry.entered);
        assertEquals(0, entry.mode);
        press(entry, 54); // 6: M N O
        // In mode 1 the right soft key only leaves the letter choice. In mode 0 it clears the
        // whole entry, "BT" to "" in one press.
        press(entry, -7); // back out of the letter choice
        assertEquals(0, entry.mode);
        assertEquals("BT", entry.entered);
        press(entry, -7);
        assertEquals("", entry.entered);
    }
}
