package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import billing.SmsBilling;
import unnamed.PlayerHero;
import unnamed.SaveStore;

/** Sound setting, stats view, end credits (by play, at map 1's end), score entry and list kept in the save, exit (issues 9, 14). */
@RunWith(MidletRunner.class)
public class ScoresTest {

    @Test
    public void creditsLeadToScoreEntryAndTheListIsSavedOnExit() throws Exception {
        MainGameCanvas canvas = MidletRunner.startGame();
        // the sound question after the splash: "Co" turns the sound on
        assertTrue(MidletRunner.waitScene(21));
        // Down moves to "Co", and confirm answers with it.
        MidletRunner.press(canvas, -2);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(2));
        assertTrue(MainGameCanvas.soundEnabled);

        // The main menu's first entry opens scene 27; fire steps through its pages, at most 40
        // presses.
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

        // paid, through map 0's exit and the gate into map 1
        SmsBilling.setPaid(true);
        MapChangeTest.takeExit(canvas);
        assertTrue(PurchaseTest.waitGate(canvas));
        PurchaseTest.deviceKey(-6);
        assertTrue(PurchaseTest.backTo(canvas, 4));
        assertEquals(1, MainGameCanvas.mapId);

        // the game's end, map 1's far end (area 448..480, event 1: GAME_END): credits, then score
        // entry with a name, then the list
        PlayerHero.score = 1234;
        // From 420 px, walking right reaches the end area at 448.
        ScriptTest.walkInto(canvas, 420, -4);
        assertTrue("end credits", MidletRunner.waitScene(28));
        MidletRunner.press(canvas, -5);
        assertTrue(MidletRunner.waitScene(26));
        // On the name entry, '2' opens the A B C choice and '1' picks its first letter, giving
        // "A".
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
        // Goes straight to score entry with score 0, which ranks below 1234.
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
        // The quit clears CMIDlet.instance; waits up to 100 x 50 ms = 5 s for it.
        for (int i = 0; i < 100 && CMIDlet.instance != null; i++) {
            Thread.sleep(50);
        }
        assertNull(CMIDlet.instance);
        // Zeroed so that only loadRecord can bring the values back.
        MainGameCanvas.highScores[0] = 0;
        MainGameCanvas.highScores[1] = 0;
        assertTrue(SaveStore.loadRecord("CS_GAME", 1));
        assertEquals(1234, MainGameCanvas.highScores[0]);
        assertEquals(77, MainGameCanvas.highScores[1]);
        assertEquals("A", MainGameCanvas.highScoreNames[0]);
    }
}
