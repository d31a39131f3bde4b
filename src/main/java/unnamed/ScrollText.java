package unnamed;

import javax.microedition.lcdui.Graphics;

/** Chu chay ngang trong mot khung, voi phong chu va mau dang dat; vi tri cuon do nguoi goi giu. */
public final class ScrollText {

    /**
     * Ve text tai x + scrollX trong khung (x, y, width, height), cat theo khung.
     * @return chieu rong cua text, de nguoi goi biet khi nao text da chay het ra ben trai
     */
    public static int draw(Graphics g, String text, int scrollX, int x, int y, int width, int height, int anchor) {
        if (text == null) {
            return 0;
        }
        // Afterwards the clip is reset to the full 240x320 screen, not to the clip the caller had.
        g.setClip(x, y, width, height);
        g.drawString(text, x + scrollX, y, anchor);
        g.setClip(0, 0, Screen.width, Screen.height);
        return g.getFont().stringWidth(text);
    }
}
