package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import billing.SmsBilling;
import unnamed.ActivationCanvas;

/** Issue 7: the purchase gate on map 1, unpaid and (the stand-in set paid by this test) paid. */
@RunWith(MidletRunner.class)
public class PurchaseTest {

    static Displayable shown() {
        return Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    /** A key as the device gives it to whatever screen is shown. */
    static void deviceKey(int code) throws InterruptedException {
        // Goes through the display, so the key reaches whatever screen is current, here the
        // activation screen rather than the game canvas.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        // A fixed wait, since no Input latch can be watched for this screen.
        Thread.sleep(300);
    }

    /** Waits (closing the arena's intro dialog) until the activation screen is shown. */
    static boolean waitGate(MainGameCanvas canvas) throws InterruptedException {
        // At most 250 x 100 ms = 25 s. Success needs both the activation screen shown and the game
        // held in scene 31.
        for (int i = 0; i < 250 && !(shown() instanceof ActivationCanvas); i++) {
            if (MainGameCanvas.currentScene == 15) {
                MidletRunner.press(canvas, -5);
            }
            Thread.sleep(100);
        }
        return shown() instanceof ActivationCanvas && MainGameCanvas.currentScene == 31;
    }

    /** The game back on screen in the scene; back closes the pause overlay the hidden game shows. */
    static boolean backTo(MainGameCanvas canvas, int scene) throws InterruptedException {
        // Waits up to 2.5 s for the canvas to be shown again before closing its pause overlay.
        for (int i = 0; i < 50 && shown() != canvas; i++) {
            Thread.sleep(50);
        }
        MidletRunner.press(canvas, -7);
        return shown() == canvas && MidletRunner.waitScene(scene);
    }

    @Test
    public void gateUnpaidReturnsToTheMenuAndPaidResumesMapOne() throws Exception {
        MainGameCanvas canvas = MidletRunner.newGame();
        MapChangeTest.takeExit(canvas);
        assertTrue("unpaid on map 1: the activation screen", waitGate(canvas));
        assertEquals(1, MainGameCanvas.mapId);

        deviceKey(-6);
        assertTrue("confirm, unpaid: main menu", backTo(canvas, 2));
        // Reads the purchase state as the game does at start, to show that the unpaid state
        // survives a restart.
        PurchaseStore.loadPurchaseState(CMIDlet.instance, canvas);
        assertTrue("still unpaid after a restart", PurchaseStore.isUnpaid(0));

        // continue: the save (map 1) loads, the gate again; back
        MidletRunner.press(canvas, -2);
        MidletRunner.press(canvas, -5);
        assertTrue(waitGate(canvas));
        deviceKey(-7);
        assertTrue("back: main menu", backTo(canvas, 2));
        assertTrue(PurchaseStore.isUnpaid(0));

        MidletRunner.press(canvas, -2);
        MidletRunner.press(canvas, -5);
        assertTrue(waitGate(canvas));
        // Set before confirming, so that this confirm passes the gate.
        SmsBilling.setPaid(true);
        deviceKey(-6);
        assertTrue("paid: play resumes", backTo(canvas, 4));
        assertEquals(1, MainGameCanvas.mapId);
        // false: the store is not created here, so opening throws if the game never wrote it.
        RecordStore store = RecordStore.openRecordStore("DCN_GAME_FEE", false);
        // RMS record ids start at 1; the first byte 1 marks map 1 as paid.
        assertEquals("paid flag saved", 1, store.getRecord(1)[0]);
        store.closeRecordStore();

        // restart: the flag as the game reads it at start
        PurchaseStore.getPaidFlags()[0] = false;
        PurchaseStore.loadPurchaseState(CMIDlet.instance, canvas);
        assertFalse(PurchaseStore.isUnpaid(0));
        Thread.sleep(500);
        assertEquals("no gate", canvas, shown());
        assertEquals(1, MainGameCanvas.mapId);
    }
}
