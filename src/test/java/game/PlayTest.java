package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.PlayerHero;

/** Issue 9 job 3: play on map 0 as a player plays it, the keys in, the state and the drawn HUD out. */
@RunWith(MidletRunner.class)
public class PlayTest {

    /**
     * Set by the test from the strip's top-left pixel before digits() is used.
     */
    private static int digitColor;

    /** The HUD as the game draws it, on a white screen. */
    private static Image hud() throws Exception {
        // A new mutable MIDP image starts all white, so only what paintHud draws shows in it.
        Image screen = Image.createImage(240, 320);
        Method paint = MainGameCanvas.class.getDeclaredMethod("paintHud", new Class[] {Graphics.class});
        paint.setAccessible(true);
        paint.invoke(null, new Object[] {screen.getGraphics()});
        return screen;
    }

    private static int count(Image image, int x, int y, int w, int h, int rgb) {
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            // Alpha is masked off so that only the RGB value is compared.
            if ((px[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** Digits the HUD shows in a row at (x, y): each digit is a 7 x 10 cell of the digit strip. */
    private static int digits(Image hud, int x, int y) {
        // Counts digit-coloured pixels from x to the screen's right edge over 10 rows. For
        // example, 140 pixels / 70 = 2 digits; a partial cell rounds down.
        return count(hud, x, y, 240 - x, 10, digitColor) / 70;
    }

    /** Answers whatever the map's scripts ask (dialog pages, choices: no) until play goes on. */
    private static void backToPlay(MainGameCanvas canvas) throws Exception {
        for (int i = 0; i < 60 && MainGameCanvas.currentScene != 4; i++) {
            // Scene 18 holds choices: down moves to "no", then fire confirms.
            if (MainGameCanvas.currentScene == 18) {
                MidletRunner.press(canvas, -2);
            }
            MidletRunner.press(canvas, -5);
        }
        assertTrue(MidletRunner.waitScene(4));
    }

    /** Waits until the player stands (state 0), when it takes the next action key. */
    static void idle(PlayerHero p) throws Exception {
        // 100 x 20 ms = 2 s at most; returns without failing if the player never stands.
        for (int i = 0; i < 100 && p.lastAction != 0; i++) {
            Thread.sleep(20);
        }
    }

    /**
     * Unlike press(), the key stays down for ms, so several frames see it held.
     */
    private static void hold(MainGameCanvas canvas, int key, int ms) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
    }

    @Test
    public void playerMovesJumpsSwitchesWeaponThrowsAGrenadeAndShootsAnEnemyDead() throws Exception {
        MainGameCanvas canvas = MidletRunner.newGame();
        PlayerHero p = MainGameCanvas.player;
        Image strip = Image.createImage("/bin/suzi.png");
        int[] px = new int[1];
        strip.getRGB(px, 0, 1, 0, 0, 1, 1);
        digitColor = px[0] & 0xFFFFFF;
        Thread.sleep(500);

        Image hud = hud();
        assertEquals("health bar full", 80, count(hud, 55, 10, 85, 1, 0xFB410F));
        assertEquals("grenades 10", 2, digits(hud, 171, 7));
        assertEquals("score 0", 1, digits(hud, 181, 25));

        idle(p);
        // Positions are fixed point with 8 fraction bits; >> 8 gives pixels, so 0x1A00 is pixel
        // 26.
        int ground = p.posY >> 8;
        MidletRunner.press(canvas, -1);
        int top = ground;
        // Ends once the player has been above ground and is back on it, or after 50 x 20 ms = 1 s.
        for (int i = 0; i < 50 && !(top < ground && (p.posY >> 8) == ground); i++) {
            top = Math.min(top, p.posY >> 8);
            Thread.sleep(20);
        }
        assertTrue("jumps", top < ground - 10);
        assertEquals("and lands", ground, p.posY >> 8);

        idle(p);
        // The character '7' is passed as its key code, 55.
        MidletRunner.press(canvas, '7');
        assertEquals("weapon 2", 1, MainGameCanvas.weaponSlot);
        idle(p);
        MidletRunner.press(canvas, '0');
        Thread.sleep(400);
        // The grenade count in stats[37] goes from 10 to 9, so the HUD shows one digit.
        assertEquals(9, p.stats[37]);
        assertEquals("grenades 9", 1, digits(hud(), 171, 7));
        // weapon 2 has no ammo: its shot spends none and puts weapon 1 back, in the HUD too
        idle(p);
        MidletRunner.press(canvas, -5);
        Thread.sleep(400);
        assertEquals(0, PlayerHero.inventory[1]);
        assertEquals(0, p.spriteId);
        assertEquals("and the HUD's slot", 0, MainGameCanvas.weaponSlot);

        // walk right (past the NPC, answering its dialog) towards the enemies
        for (int i = 0; i < 100 && (p.posX >> 8) < 200; i++) {
            hold(canvas, -4, 100);
            backToPlay(canvas);
        }
        assertTrue("walks right", (p.posX >> 8) >= 200);
        // the soldier of the first wave (actor 13), wherever it has walked meanwhile, is set 80 px
        // in front of the player, both in the view, which the wave keeps from going back left: the
        // player sees it walk and its shots hurt
        unnamed.Actor soldier = MainGameCanvas.actors[MainGameCanvas.actorSlots[13]];
        MidletRunner.pause(canvas);
        // + binds tighter than <<, so this is (viewRect[0] + 80) << 8, 80 px into the view.
        p.posX = unnamed.Camera.viewRect[0] + 80 << 8;
        soldier.posX = p.posX + (80 << 8);
        MidletRunner.resume(canvas);
        int x = soldier.posX, health = p.stats[1];
        // Waits up to 400 x 100 ms = 40 s until the soldier has both moved and hurt the player.
        for (int i = 0; i < 400 && (soldier.posX == x || p.stats[1] == health); i++) {
            Thread.sleep(100);
        }
        assertTrue("the soldier moves", soldier.posX != x);
        assertTrue("its attack hurts the player", p.stats[1] < health);
        // shots take it down
        for (int i = 0; i < 60 && PlayerHero.score == 0; i++) {
            // A direction key toward the soldier is pressed only when its side differs from the
            // player's flag; otherwise the loop just fires.
            if (soldier.posX < p.posX != p.hasFlag(-2147483647)) {
                MidletRunner.press(canvas, soldier.posX < p.posX ? -3 : -4);
            }
            MidletRunner.press(canvas, -5);
            backToPlay(canvas);
            assertTrue("the player lives", p.stats[1] > 0);
        }
        assertEquals("the soldier is dead", 0, soldier.stats[1]);
        // The score goes from 0 to 50, so the HUD's score row grows from one digit to two.
        assertEquals("its kill scores 50", 50, PlayerHero.score);
        assertEquals("the HUD shows it", 2, digits(hud(), 181, 25));
    }
}
