/*
 * Tests how Input turns key events into per-frame flags: down and up edit Input.state, and update
 * derives pressed and held from it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class InputTest {

    @Before
    public void reset() {
        // Input's state is static, so it is cleared before each test.
        Input.clear();
    }

    private static void down(int keyCode) {
        Input.setState(Input.state |= Input.mapKey(keyCode));
    }

    private static void up(int keyCode) {
        Input.setState(Input.state &= ~Input.mapKey(keyCode));
    }

    @Test
    public void keyIsPressedForOneFrameAndHeldUntilReleased() {
        down(53); // 5, fire
        Input.update();
        assertTrue(Input.isPressed(16384));
        // 20480 is 16384 + 4096, a mask that includes the fire bit, and it also reports pressed.
        assertTrue(Input.isPressed(20480));
        assertTrue(Input.isHeld(16384));
        // A second update with no change drops pressed but keeps held.
        Input.update();
        assertFalse(Input.isPressed(16384));
        assertTrue(Input.isHeld(16384));
        up(53);
        Input.update();
        assertFalse(Input.isHeld(16384));
        assertTrue(Input.isIdle());
    }

    @Test
    public void tapBetweenFramesStillCountsAsPressed() {
        down(-6);
        // The release comes before any update, yet that update still reports the press.
        up(-6);
        Input.update();
        assertTrue(Input.isPressed(4096));
        assertFalse(Input.isHeld(4096));
    }

    @Test
    public void clearForgetsPressedAndHeld() {
        down(-1);
        Input.update();
        Input.clear();
        assertFalse(Input.isPressed(1));
        assertFalse(Input.isHeld(1));
        assertFalse(Input.anyKeyPressed());
    }
}
