package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The pause menu and the player's death (issue 9, jobs 5 and 6). */
@RunWith(MidletRunner.class)
public class PauseDeathTest {

    /**
     * 10000 damage kills at once from full health. Keys are pressed only after deathCountdown, a
     * Short, has run down to 0, waiting at most 100 x 50 ms.
     */
    private static void die() throws Exception {
        MainGameCanvas.player.takeDamage(10000);
        assertTrue(MidletRunner.waitScene(23));
        for (int i = 0; i < 100 && ((Short) MidletRunner.field("deathCountdown")).shortValue() > 0; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void pauseMenuAndDeathContinueOrMainMenu() throws Exception {
        MainGameCanvas canvas = MidletRunner.newGame();

        // pause: the cursor starts on continue
        MidletRunner.press(canvas, -7);
        assertTrue(MidletRunner.waitScene(7));
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(4));
        // help from the pause menu comes back to it
        MidletRunner.press(canvas, -7);
        // One down moves the cursor from continue to help.
        MidletRunner.press(canvas, -2);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(9));
        MidletRunner.press(canvas, -7);
        assertTrue(MidletRunner.waitScene(7));
        // back to the main menu asks first; back keeps the pause menu
        MidletRunner.press(canvas, -2);
        MidletRunner.press(canvas, -6);
        assertEquals(Boolean.TRUE, MidletRunner.field("returnConfirmOpen"));
        MidletRunner.press(canvas, -7);
        assertEquals(Boolean.FALSE, MidletRunner.field("returnConfirmOpen"));
        assertEquals(7, MainGameCanvas.currentScene);
        // Two ups bring the cursor back to continue.
        MidletRunner.press(canvas, -1);
        MidletRunner.press(canvas, -1);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(4));

        // death, then continue: the map is reloaded from the save, the player with full health
        int fullHp = MainGameCanvas.player.stats[2];
        die();
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(4));
        assertEquals(0, MainGameCanvas.mapId);
        assertEquals(fullHp, MainGameCanvas.player.stats[1]);

        // death, then the main menu
        die();
        MidletRunner.press(canvas, -7);
        assertTrue(MidletRunner.waitScene(2));

        // the pause menu's confirmed way back to the main menu
        MidletRunner.press(canvas, -2);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(4));
        MidletRunner.pauseToMainMenu(canvas);
    }
}
