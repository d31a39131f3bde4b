package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.SaveStore;

/** The main menu's six items as a player drives them (issue 9, job 2). */
@RunWith(MidletRunner.class)
public class MainMenuTest {

    /** Moves the menu cursor (selectionIndex, wrapping) to item. */
    private static void select(MainGameCanvas canvas, int item) throws Exception {
        // Six presses go once around the six items, so any item is reached.
        for (int i = 0; i < 6 && ((Integer) MidletRunner.field("selectionIndex")).intValue() != item; i++) {
            MidletRunner.press(canvas, -2);
        }
        assertEquals(item, ((Integer) MidletRunner.field("selectionIndex")).intValue());
    }

    /** Confirms story pages until the loading scene, then waits for play. */
    private static void playFromStory(MainGameCanvas canvas) throws Exception {
        for (int i = 0; i < 40 && MainGameCanvas.currentScene == 27; i++) {
            MidletRunner.press(canvas, -5);
        }
        assertTrue(MidletRunner.waitScene(4));
    }

    @Test
    public void everyMainMenuItemDoesWhatItSays() throws Exception {
        MainGameCanvas canvas = MidletRunner.startGame();
        assertTrue(MidletRunner.waitScene(21));
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(2));
        assertTrue(SaveStore.isFirstRun());

        // continue with no save: the empty-storage message, any key closes it
        select(canvas, 1);
        MidletRunner.press(canvas, -6);
        // The message opens on the menu itself: the scene stays 2.
        assertEquals(Boolean.TRUE, MidletRunner.field("storageErrorShown"));
        assertEquals(2, MainGameCanvas.currentScene);
        MidletRunner.press(canvas, -5);
        assertEquals(Boolean.FALSE, MidletRunner.field("storageErrorShown"));

        // help pages forward and back, then back to the menu; about likewise
        select(canvas, 3);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(9));
        MidletRunner.press(canvas, -4);
        assertEquals(1, ((Integer) MidletRunner.field("listPage")).intValue());
        MidletRunner.press(canvas, -3);
        assertEquals(0, ((Integer) MidletRunner.field("listPage")).intValue());
        MidletRunner.press(canvas, -7);
        assertTrue(MidletRunner.waitScene(2));
        select(canvas, 4);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(10));
        MidletRunner.press(canvas, -7);
        assertTrue(MidletRunner.waitScene(2));

        // exit asks; back returns to the menu
        select(canvas, 5);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(8));
        MidletRunner.press(canvas, -7);
        assertTrue(MidletRunner.waitScene(2));

        // new game with no save: story, loading, play on map 0 (loading writes the save); the
        // loading thread's last step held past the bar's 100 frames, as on a slow phone: the bar
        // stays full and play follows once the thread is done
        select(canvas, 0);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(27));
        for (int i = 0; i < 40 && MainGameCanvas.currentScene == 27; i++) {
            MidletRunner.press(canvas, -5);
        }
        // Waits for the loading thread to finish its own steps before the stage is forced.
        Object[] threads = Thread.getAllStackTraces().keySet().toArray();
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] instanceof LoadingThread) {
                ((Thread) threads[i]).join();
            }
        }
        Field stage = MainGameCanvas.class.getDeclaredField("loadStage");
        stage.setAccessible(true);
        // Stage 99 holds the last step, and 100 below lets it finish.
        stage.setInt(null, 99);
        // Waits up to 15 s for the bar to fill.
        for (int i = 0; i < 300 && ((Integer) MidletRunner.field("loadProgress")).intValue() < 100; i++) {
            Thread.sleep(50);
        }
        // A further 600 ms shows the scene holds at 3 while the last step is held.
        Thread.sleep(600);
        assertEquals(3, MainGameCanvas.currentScene);
        assertEquals("the bar stops full", 100, ((Integer) MidletRunner.field("loadProgress")).intValue());
        stage.setInt(null, 100);
        playFromStory(canvas);
        assertEquals(0, MainGameCanvas.mapId);
        assertFalse(SaveStore.isFirstRun());
        MidletRunner.pauseToMainMenu(canvas);

        // new game with a save: the confirm; "Khong" (the default) goes back, "Co" erases and plays
        select(canvas, 0);
        MidletRunner.press(canvas, -6);
        assertEquals(Boolean.TRUE, MidletRunner.field("confirmDialogOpen"));
        MidletRunner.press(canvas, -6);
        assertEquals(Boolean.FALSE, MidletRunner.field("confirmDialogOpen"));
        assertEquals(2, MainGameCanvas.currentScene);
        select(canvas, 0);
        MidletRunner.press(canvas, -6);
        MidletRunner.press(canvas, -1);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(4));
        assertEquals(0, MainGameCanvas.mapId);
        MidletRunner.pauseToMainMenu(canvas);

        // continue with a save: loads it into its map
        MainGameCanvas.mapId = 5;
        select(canvas, 1);
        MidletRunner.press(canvas, -6);
        assertTrue(MidletRunner.waitScene(4));
        assertEquals(0, MainGameCanvas.mapId);
        MidletRunner.pauseToMainMenu(canvas);

        // more games: the platform request, then the game ends
        select(canvas, 2);
        MidletRunner.press(canvas, -6);
        // Waits up to 5 s for the MIDlet to be destroyed.
        for (int i = 0; i < 100 && CMIDlet.instance != null; i++) {
            Thread.sleep(50);
        }
        assertEquals(30, MainGameCanvas.currentScene);
        assertNull("the MIDlet was destroyed", CMIDlet.instance);
    }
}
