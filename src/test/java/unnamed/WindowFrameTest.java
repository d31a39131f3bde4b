/*
 * Checks that each window opening type reaches state 1 and then 0, drawing onto an off-screen
 * 240x320 image, and that slot 0 is reused each time.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import game.MainGameCanvas;
import game.MidletRunner;

@RunWith(MidletRunner.class)
public class WindowFrameTest {

    private static boolean drawUntil(Graphics g, int id, int type) {
        // Stops once windows[id][0] equals the wanted value, or after 60 draws; the caller asserts
        // on the returned result.
        for (int i = 0; i < 60 && EffectManager.windows[id][0] != type; i++) {
            EffectManager.drawWindowBackgrounds(g);
        }
        return EffectManager.windows[id][0] == type;
    }

    @Test
    public void eachOpeningTypeOpensAndClosesInASlotUsedBefore() {
        // The canvas's static image arrays are given null entries before any drawing.
        MainGameCanvas.borderImages = new Image[4];
        MainGameCanvas.leftEdgeImages = new Image[2];
        MainGameCanvas.topEdgeImages = new Image[2];
        Graphics g = Image.createImage(240, 320).getGraphics();
        EffectManager.clearWindows();
        int[] types = {2, 5, 6};
        for (int i = 0; i < types.length; i++) {
            int id = EffectManager.addWindow(10, 107, 220, 106, types[i], EffectManager.windowStyle, 3);
            // The previous window closed in slot 0, so addWindow hands back the same slot.
            assertEquals(0, id);
            assertTrue("type " + types[i] + " opens", drawUntil(g, id, 1));
            // resumeWindow starts the close, and drawing then brings the window back to 0.
            EffectManager.resumeWindow(id);
            assertTrue("type " + types[i] + " closes", drawUntil(g, id, 0));
        }
    }
}
