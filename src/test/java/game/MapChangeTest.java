package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import billing.SmsBilling;
import unnamed.Actor;

/** Issue 9 job 7: into map 1 (the purchase gate) and back, the map's actor and tile states kept. */
@RunWith(MidletRunner.class)
public class MapChangeTest {

    /**
     * Runs map 0's exit command (event 2: MAP 1 96 256 1) between two frames: the game is held
     * by hiding it, so the test thread does what that frame would do.
     */
    static void takeExit(MainGameCanvas canvas) throws InterruptedException {
        // Hiding holds the game loop, and 200 ms lets a frame already running finish.
        canvas.hideNotify();
        Thread.sleep(200);
        MainGameCanvas.changeMap(1, 96, 256, 1, true);
        canvas.showNotify();
        MidletRunner.press(canvas, -7);
    }

    @Test
    public void intoMapOneThroughTheGateAndBackWithActorAndTileStatesKept() throws Exception {
        MainGameCanvas canvas = MidletRunner.newGame();
        Actor enemy = MainGameCanvas.getActor(2);
        canvas.hideNotify();
        Thread.sleep(200);
        enemy.posX = 330 << 8;                  // as if it had walked there
        // tiles made solid as a crumbling platform's box makes them (StateActor class 22)
        MainGameCanvas.worldMap.tileSet.setRegion(new short[]{800, 240, 816, 256}, 10, true);
        takeExit(canvas);
        assertTrue("unpaid: the gate", PurchaseTest.waitGate(canvas));
        assertEquals(1, MainGameCanvas.mapId);
        // Paid before the key, so the gate lets the player into map 1.
        SmsBilling.setPaid(true);
        PurchaseTest.deviceKey(-6);
        assertTrue(PurchaseTest.backTo(canvas, 4));

        // back through map 1's exit (area x 32..44): event 0, MAP 0 930 256 0
        ScriptTest.walkInto(canvas, 60, -3);
        for (int i = 0; i < 300 && !(MainGameCanvas.mapId == 0 && MainGameCanvas.currentScene == 4); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, MainGameCanvas.mapId);
        assertEquals(4, MainGameCanvas.currentScene);
        // 16 px of slack while the player settles within its box.
        assertEquals("at the exit's point (it settles within its box)", 930, MainGameCanvas.player.posX >> 8, 16);
        assertEquals("facing left", -1, MainGameCanvas.player.getFacing());
        assertEquals("the enemy where it was left, not at its start 260", 330,
                MainGameCanvas.getActor(2).posX >> 8, 12);
        assertEquals("the changed tile too (sky in the map file)", 10, MainGameCanvas.worldMap.tileSet.getTile(50, 15));
    }
}
