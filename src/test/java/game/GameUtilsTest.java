/*
 * Checks GameUtils' bar-and-width text wrapping with the game's default font and its 256-step
 * angle helpers, run through MidletRunner so the emulator's font is available.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Screen;

@RunWith(MidletRunner.class)
public class GameUtilsTest {

    @Test
    public void wrapTextBreaksAtBarsAndBeforeTheWidthIsPassed() {
        Font font = Screen.defaultFont;
        String text = "Xin chao|Day la mot dong chu rat dai can phai xuong dong";
        String[] lines = GameUtils.wrapText(text, font, 80);
        assertEquals("Xin chao", lines[0]);
        // The first line is rejoined with the bar it split at, and later lines with nothing
        // between, so matching the input proves wrapping only splits.
        StringBuffer joined = new StringBuffer(lines[0]).append('|');
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 80);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 2);
        assertEquals("no character is lost or added", text, joined.toString());
        // Empty text gives null, not an empty array.
        assertNull(GameUtils.wrapText("", font, 80));
    }

    @Test
    public void scaledCosIsTheCosineAndScaledSinTheSineOfAngleOf() {
        // angles on a 256 step circle; callers step x by scaledCos and y by scaledSin
        assertEquals(64, GameUtils.angleOf(0, 10));
        assertEquals(128, GameUtils.angleOf(-10, 0));
        // (10, -10) lies at seven eighths of the circle: 256 * 7 / 8 = 224.
        assertEquals(224, GameUtils.angleOf(10, -10));
        assertEquals(1000, GameUtils.scaledCos(1000, 0));
        assertEquals(-1000, GameUtils.scaledCos(1000, 128));
        assertEquals(1000, GameUtils.scaledSin(1000, 64));
        assertEquals(-1000, GameUtils.scaledSin(1000, 192));
        // (-30, 40) is a 3-4-5 triangle, so cosine -0.6 and sine 0.8 scale to -600 and 800; the
        // tolerance of 15 absorbs the coarse angle step.
        int angle = GameUtils.angleOf(-30, 40);
        assertEquals(-600, GameUtils.scaledCos(1000, angle), 15);
        assertEquals(800, GameUtils.scaledSin(1000, angle), 15);
    }
}
