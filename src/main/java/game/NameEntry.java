/*
 * Lets the player enter a name of up to eight letters with a two-press keypad scheme. In mode 0 a
 * key picks a letter group, stored in selectedKey as a row of keyLetters. In mode 1 a second key
 * picks one letter of that row and appends it to entered. reset must run first because it sets
 * entered to an empty string, which handleKeys and paint both read. handleKeys updates mode,
 * selectedKey and entered, and paint draws from that same state.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.Input;
import unnamed.Screen;

/** Cho phep nguoi dung nhap ten bang cac phim so */
public final class NameEntry {

    // --------------------------------------------------------------------------------------------
    // INTERNALS
    // --------------------------------------------------------------------------------------------
    private int boxX,    // toa do x
            boxY,    // toa do y
            boxWidth,    // chieu rong
            boxHeight,    // chieu cao
            enteredColor,    // mau chu da nhap
            fillColor, // mau nen o nhap
            textColor;    // mau loi nhac va vien




    /** ten da nhap */
    String entered;
    /**
     * 0 while a letter group is being chosen, 1 while a letter inside that group is being chosen.
     */
    int mode;
    /**
     * Row of keyLetters chosen in mode 0, or -1 when no group is chosen.
     */
    private int selectedKey;
    private String promptText = "Xin ch\u00fac m\u1eebng ba\u0323n c\u00f3 \u0111\u01b0\u1ee3c m\u1ed9t \u0111i\u1ec3m s\u1ed1 cao, nh\u1eadp t\u00ean: ";
    /**
     * Rows 0 and 1 each hold one empty string, so a letter chosen from row 0 appends nothing to
     * the name.
     */
    private static String[][] keyLetters = { // cac chu cua tung phim so
        {""}, {""}, {"A", "B", "C"}, {"D", "E", "F"}, {"G", "H", "I"},
        {"J", "K", "L"}, {"M", "N", "O"}, {"P", "Q", "R", "S"}, {"T", "U", "V"},
        {"W", "X", "Y", "Z"}
    };

    public NameEntry() {
    }

    /** dat lai o nhap ten; cac tham so khong duoc dung */
    public final void reset(final int pDestX,
            final int pDestY,
            final int pWidth,
            final int pHeight,
            final int pEnteredColor,
            final int pFillColor,
            final int pTextColor) {
        // The box is 100 by 30 pixels at (20,150). paint draws the prompt 25 pixels above it and
        // the letter choices along its bottom edge.
        boxX = 20;
        boxY = 150;
        boxWidth = 100;
        boxHeight = 30;
        enteredColor = 0xFF0000;
        fillColor = 0x000000;
        textColor = 0xFFFFFF;
        mode = 0;
        selectedKey = -1;
        entered = "";
    }

    /** xu ly phim bam */
    public final void handleKeys() {
        switch (mode) {
            case 0: // chon phim so
                // xoa ten da nhap
                if (Input.isPressed(8192) && entered != null && entered.length() > 0) {
                    entered = "";
                }

                // ten toi da 8 ky tu
                if (entered.length() >= 8) {
                    // With eight letters entered no group key is read, so nothing more can be
                    // added until the name is cleared.
                    mode = 0;
                    break;
                }

                // Key bits map to rows as follows: 16 to 0, 1 to 2, 64 to 3, 4 to 4, 16384 to 5, 8
                // to 6, 256 to 7, 2 to 8 and 512 to 9. If several keys are pressed, the first test
                // in this order wins.
                if (Input.isPressed(16)) {
                    selectedKey = 0;
                    mode = 1;
                } else if (Input.isPressed(32)) {
                    // phim nay khong chon nhom chu nao
                } else if (Input.isPressed(1)) {
                    selectedKey = 2;
                    mode = 1;
                } else if (Input.isPressed(64)) {
                    selectedKey = 3;
                    mode = 1;
                } else if (Input.isPressed(4)) {
                    selectedKey = 4;
                    mode = 1;
                } else if (Input.isPressed(16384)) {
                    selectedKey = 5;
                    mode = 1;
                } else if (Input.isPressed(8)) {
                    selectedKey = 6;
                    mode = 1;
                } else if (Input.isPressed(256)) {
                    selectedKey = 7;
                    mode = 1;
                } else if (Input.isPressed(2)) {
                    selectedKey = 8;
                    mode = 1;
                } else if (Input.isPressed(512)) {
                    selectedKey = 9;
                    mode = 1;
                }
                break;

            case 1: // chon chu trong nhom cua phim da chon
                // The letter tests below still run in the same call, so one of them can still
                // append a letter and reset the mode.
                if (Input.isPressed(8192) && mode == 1) {
                    mode = 0;    // back to edit mode
                }

				// Keys 16 and 32 pick the first letter, 1 the second, 64 the third, 4 the fourth
				// and 128 the fifth. If the row is too short for that position, the key is ignored
				// and mode stays 1. For example, row 7 (P,Q,R,S) with key 4 appends S, while row 2
				// (A,B,C) with key 4 does nothing.
				if (Input.isPressed(16)) {
                    if (keyLetters[selectedKey].length > 0) {
                        mode = 0;
                        entered += keyLetters[selectedKey][0];
                        selectedKey = -1;
                        break;
                    }
                } else if (Input.isPressed(32)) {
                    if (keyLetters[selectedKey].length > 0) {
                        mode = 0;
                        entered += keyLetters[selectedKey][0];
                        selectedKey = -1;
                        break;
                    }
                } else if (Input.isPressed(1)) {
                    if (keyLetters[selectedKey].length > 1) {
                        mode = 0;
                        entered += keyLetters[selectedKey][1];
                        selectedKey = -1;
                        break;
                    }
                } else if (Input.isPressed(64)) {
                    if (keyLetters[selectedKey].length > 2) {
                        mode = 0;
                        entered += keyLetters[selectedKey][2];
                        selectedKey = -1;
                        break;
                    }
                } else if (Input.isPressed(4)) {
                    if (keyLetters[selectedKey].length > 3) {
                        mode = 0;
                        entered += keyLetters[selectedKey][3];
                        selectedKey = -1;
                        break;
                    }
                } else if (Input.isPressed(128)) {
                    if (keyLetters[selectedKey].length > 4) {
                        mode = 0;
                        entered += keyLetters[selectedKey][4];
                        selectedKey = -1;
                    }
                }
                break;
        }
    }

    /** ve loi nhac, o nhap va cac chu cua phim dang chon */
    public final void paint(final Graphics g) {
        g.setFont(Screen.font);

        g.setColor(textColor);
        // A zero anchor is treated by MIDP as top-left placement.
        g.drawString(promptText, boxX - 10, boxY - 25, 0);

        g.setColor(fillColor);
        // The fill is inset by one pixel on each side so the outline drawn next stays visible.
        g.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);

        g.setColor(textColor);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);

        g.setColor(enteredColor);
        g.drawString(entered, boxX + 2, boxY + 2, 0);

        switch (mode) {
            case 0:
                break;

            case 1:
                // Each choice is labelled with its 1-based position and placed 35 pixels apart.
                // For row 7 this draws 1:P to 4:S from x=20 to x=125.
                for (int i = 0; i < keyLetters[selectedKey].length; i++) {
                    g.drawString((i + 1) + ":" + keyLetters[selectedKey][i],
                            boxX + i * 35, boxY + boxHeight, 0);
                }
                break;
        }
    }
}
