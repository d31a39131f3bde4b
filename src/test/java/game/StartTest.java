/*
 * Starts the game and follows the splash (scene 0) to the sound question (21) and then the main
 * menu (2), with sound left off. Hiding and showing the canvas holds the menu under a pause
 * overlay until it is closed.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class StartTest {

    @Test
    public void splashSoundQuestionThenMainMenuAndPauseOnHide() throws Exception {
        MainGameCanvas canvas = MidletRunner.startGame();
        assertEquals(0, MainGameCanvas.currentScene);
        assertTrue(MidletRunner.waitScene(21));
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(2));
        assertFalse(MainGameCanvas.soundEnabled);

        canvas.hideNotify();
        canvas.showNotify();
        MidletRunner.press(canvas, -5);
        assertEquals("the pause overlay holds the menu", 2, MainGameCanvas.currentScene);
        MidletRunner.press(canvas, -7);
        MidletRunner.press(canvas, -6);
        assertTrue("resumed: the menu takes keys again", MidletRunner.waitScene(27));
    }
}
