package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.ActorData;
import unnamed.Battle;
import unnamed.EffectManager;
import unnamed.PlayerHero;

/** Issue 9 job 4: the map's events (Battle) as the player meets them, and the command rules. */
@RunWith(MidletRunner.class)
public class ScriptTest {

    /** Puts the player at pixel x on the ground and holds the key until play is left (10 s at most). */
    static void walkInto(MainGameCanvas canvas, int x, int key) throws InterruptedException {
        // 256 is the ground: row 16 x 16 px.
        MainGameCanvas.player.setPosition(x, 256);
        canvas.keyPressed(key);
        // Stops when play is left or a cut-scene script group starts (scriptGroup 0 or more),
        // after 200 x 50 ms = 10 s at most.
        for (int i = 0; i < 200 && MainGameCanvas.currentScene == 4 && MainGameCanvas.scriptGroup < 0; i++) {
            Thread.sleep(50);
        }
        canvas.keyReleased(key);
    }

    /** Presses the key (a frame or more apart) until the scene has left the given one. */
    static void pressOut(MainGameCanvas canvas, int key, int scene) throws InterruptedException {
        // At most 30 presses; the scene may stay unchanged if none moves it on.
        for (int i = 0; i < 30 && MainGameCanvas.currentScene == scene; i++) {
            MidletRunner.press(canvas, key);
        }
    }

    @Test
    public void dialogChoiceCameraCutSceneAndTallyAsThePlayerMeetsThem() throws Exception {
        MainGameCanvas canvas = MidletRunner.newGame();
        // NPC (event 0, area 96..150): once a visit (flag 0), dialog, choice, camera
        walkInto(canvas, 60, -4);
        assertTrue("NPC dialog", MidletRunner.waitScene(15));
        assertEquals(1, Battle.flags[0]);
        pressOut(canvas, -5, 15);
        assertTrue("text dialog with choices", MidletRunner.waitScene(18));
        pressOut(canvas, -5, 18);
        assertEquals("answer 0 read by the script", 0, ActorData.textResults[0]);
        assertTrue("camera move", MidletRunner.waitScene(17));
        assertTrue("the move ends and gives play back", MidletRunner.waitScene(4));
        // Half a second more in play shows that the event, flagged once a visit, does not start
        // again.
        Thread.sleep(500);
        assertEquals("the event does not start again", 4, MainGameCanvas.currentScene);

        // cut-scene of the Bomb-class actor 3 (area 540..580): its tracks play in play, the
        // player's track walks it out of the area to 610
        walkInto(canvas, 520, -4);
        assertEquals(0, MainGameCanvas.scriptGroup);
        waitCutSceneEnd();
        assertEquals(4, MainGameCanvas.currentScene);
        assertEquals(610, MainGameCanvas.player.posX >> 8);

        // event 1 (area 690..710): TRACK 3, the same tracks as a cut-scene (scene 19), then the
        // kill tally, here with two kills counted
        MainGameCanvas.bonusLimit = 2;
        int score = PlayerHero.score;
        walkInto(canvas, 670, -4);
        assertTrue(MidletRunner.waitScene(19));
        waitCutSceneEnd();
        assertEquals("back to the event: the tally", 16, MainGameCanvas.currentScene);
        assertTrue(MainGameCanvas.bonusActive);
        pressOut(canvas, -5, 16);
        assertEquals(4, MainGameCanvas.currentScene);
        assertEquals("two kills x 100", score + 200, PlayerHero.score);
        assertEquals("the kills are counted once", 0, MainGameCanvas.bonusLimit);

        // a dialog on the right with no portrait (animation -1): its box opens, as the frames
        // paint it, with the text; confirm gives play back
        canvas.hideNotify();
        Thread.sleep(200);
        runEvent(new short[]{0, 1, 1, 1, -1, 1, 0, 0}, 1, 15);
        Method paint = MainGameCanvas.class.getDeclaredMethod("paintNpcDialog", new Class[] {Graphics.class});
        paint.setAccessible(true);
        // Twenty paints give the box's opening the frames it takes before windowReady is checked.
        for (int i = 0; i < 20; i++) {
            paint.invoke(null, new Object[] {Image.createImage(240, 320).getGraphics()});
        }
        assertTrue(EffectManager.windowReady);
        // Shown again, the game has a pause overlay up, which the right soft key closes.
        canvas.showNotify();
        MidletRunner.press(canvas, -7);
        pressOut(canvas, -5, 15);
        assertTrue(MidletRunner.waitScene(4));
    }

    /** Runs event 1 of the table in scene 16 as a frame does, the game held by hiding it. */
    static void runEvent(short[] table, int start, int scene) throws Exception {
        Battle.eventTable = table;
        // Event i spans eventIndex[i] up to eventIndex[i + 1]: event 0 is [0, 1) and event 1 is
        // [start, table.length).
        Battle.eventIndex = new short[]{0, (short) start, (short) table.length};
        // Both the private pc and eventStart are set to start. Jump targets are offsets from
        // eventStart, so target 8 is table[1 + 8], the counter command.
        for (int i = 0; i < 2; i++) {
            Field f = Battle.class.getDeclaredField(i == 0 ? "pc" : "eventStart");
            f.setAccessible(true);
            f.setInt(null, start);
        }
        // Scene 16 makes Battle.update run the event.
        MainGameCanvas.currentScene = 16;
        Battle.update();
        assertEquals("the event ends with play or waits in its scene", scene, MainGameCanvas.currentScene);
    }

    @Test
    public void branchesJumpWithinTheEventAndFlagsCountersAnswersDecide() throws Exception {
        // The test order is not fixed: if the game canvas is shown, its frames are stopped so that
        // only runEvent runs Battle.
        Displayable shown = CMIDlet.instance == null ? null : Display.getDisplay(CMIDlet.instance).getCurrent();
        if (shown instanceof MainGameCanvas) {
            ((MainGameCanvas) shown).hideNotify();
            Thread.sleep(200);
        }
        // Restored at the end, since runEvent sets the scene.
        int scene = MainGameCanvas.currentScene;
        Battle.flags = new int[2];
        Battle.counters = new int[1];
        ActorData.textResults = new int[]{1};
        short[] t = {0,                  // event 0: END; event 1 from 1, jump targets count from there
            3, 0, 1, 8,                  // 0 IF_ANSWER text 0 == 1, else to 8
            6, 0, 7,                     // 4 flags[0] = 7
            0,                           // 7 END
            8, 0, 1,                     // 8 counters[0] += 1
            9, 0, 3, 8,                  // 11 IF_COUNTER counters[0] >= 3, else back to 8
            7, 0, 7, 20,                 // 15 IF_FLAG flags[0] == 7, else to 20
            0,                           // 19 END
            6, 1, 1,                     // 20 flags[1] = 1
            0};                          // 23 END
        // Answer 1 goes on: flags[0] = 7, then END at 7, with the counter untouched.
        runEvent(t, 1, 4);
        assertEquals("answer 1 goes on", 7, Battle.flags[0]);
        assertEquals(0, Battle.counters[0]);
        ActorData.textResults[0] = 0;
        // Answer 0 jumps to 8, and the counter loops 1, 2, 3. flags[0], still 7, leads to the END
        // at 19, so flags[1] stays 0.
        runEvent(t, 1, 4);
        assertEquals("answer 0 jumps; the counter loops until it reaches 3", 3, Battle.counters[0]);
        assertEquals("flag 7 goes on to the END", 0, Battle.flags[1]);
        Battle.flags[0] = 0;
        // The counter goes 3 to 4 and passes at once. flags[0] is 0, so the jump to 20 sets
        // flags[1] = 1.
        runEvent(t, 1, 4);
        assertEquals(4, Battle.counters[0]);
        assertEquals("flag 0 jumps", 1, Battle.flags[1]);
        MainGameCanvas.currentScene = scene;
    }

    static void waitCutSceneEnd() throws InterruptedException {
        // 200 x 50 ms = 10 s at most; the extra 100 ms lets the frame that ended the cut-scene
        // finish.
        for (int i = 0; i < 200 && MainGameCanvas.scriptGroup >= 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }
}
