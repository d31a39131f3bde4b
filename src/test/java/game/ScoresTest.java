package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.PlayerHero;
import unnamed.SaveStore;

/** Sound setting, stats view, end credits, score entry and list kept in the save, exit (issue 9, jobs 2 and 8). */
@RunWith(MidletRunner.class)
public class ScoresTest {

    @Test
    public void creditsLeadToScoreEntryAndTheListIsSavedOnExit() throws Exception {
        MainGameCanvas canvas = MidletRunner.startGame();
        // the sound question after the splash: "Co" turns the sound on
        assertTrue(MidletRunner.waitScene(21));
        MidletRunner.press(canvas, -2);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(2));
        assertTrue(MainGameCanvas.soundEnabled);

        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(27));
        for (int i = 0; i < 40 && MainGameCanvas.currentScene == 27; i++) {
            MidletRunner.press(canvas, -5);
        }
        assertTrue(MidletRunner.waitScene(4));
        // the stats view: left soft key in play, back returns to play
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(20));
        MidletRunner.press(canvas, -7);
        assertTrue(MidletRunner.waitScene(4));

        // the game's end (Battle's GAME_END): credits, then score entry with a name, then the list
        PlayerHero.score = 1234;
        MainGameCanvas.switchScene(28);
        MidletRunner.press(canvas, -5);
        assertTrue(MidletRunner.waitScene(26));
        MidletRunner.press(canvas, '2');
        MidletRunner.press(canvas, '1');
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(25));
        assertEquals(1234, MainGameCanvas.highScores[0]);
        assertEquals("A", MainGameCanvas.highScoreNames[0]);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(2));

        // a lower score ranks below it; none that beats no entry opens the name entry
        PlayerHero.score = 0;
        MainGameCanvas.switchScene(26);
        assertTrue(MidletRunner.waitScene(26));
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(2));
        assertEquals(1234, MainGameCanvas.highScores[0]);

        // exit asks, saves and quits; the save holds the list
        MainGameCanvas.highScores[1] = 77;
        MidletRunner.press(canvas, -1);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(8));
        MidletRunner.press(canvas, -6);
        for (int i = 0; i < 100 && CMIDlet.instance != null; i++) {
            Thread.sleep(50);
        }
        assertNull(CMIDlet.instance);
        MainGameCanvas.highScores[0] = 0;
        MainGameCanvas.highScores[1] = 0;
        assertTrue(SaveStore.loadRecord("CS_GAME", 1));
        assertEquals(1234, MainGameCanvas.highScores[0]);
        assertEquals(77, MainGameCanvas.highScores[1]);
        assertEquals("A", MainGameCanvas.highScoreNames[0]);
    }
}
