package unnamed;

import javax.microedition.lcdui.Font;

/** Kich thuoc man hinh 240x320, cac gia tri suy ra tu no, phong chu va bang luong giac. */
public final class Screen {
    public static final int width = 240;
    public static final int height = 320;
    public static final int screenWidth = width;
    public static final int screenHeight = height;
    /** Vung nhin cua the gioi game, ca man hinh. */
    public static final int viewWidth = width;
    public static final int viewHeight = height;
    public static final int centerX = width / 2;
    public static final int centerY = height / 2;
    /** Nhan cua phim giua, ngay tren hang phim mem. */
    public static final int centerKeyX = centerX;
    public static final int centerKeyY = 212;

    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font altFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font extraFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font font = defaultFont;
    /**
     * Line height and the width of 'W' are measured once at class load, from the plain medium
     * font.
     */
    public static final int lineHeight = font.getHeight();
    public static final int charWidth = font.charWidth('W');

    /** Mau chu theo ma mau cua kieu hoi thoai. */
    public static final int[] colors = {0xFF, 0xFF, 0xFF00, 0xFF0000, 0xFFFFFF};
    /** Nhan phim mem trai, phai. */
    public static final String[] softKeyLabels = {"\u0110\u1ed3ng \u00fd", "Tr\u1edf v\u1ec1"};

    /** cos, sin cua goc i (thang 256 cho 360 do), i tu 0 den 64, nhan 4096. */
    public static final int[] cosTable = new int[65];
    public static final int[] sinTable = new int[65];
    /** tan cua goc i, i tu 0 den 32 (45 do), nhan 4096. */
    public static final int[] tanTable = new int[33];

    static {
        for (int i = 0; i <= 64; i++) {
            // Angle i is i/256 of a turn: i = 64 is 90 degrees, giving cosTable[64] = 0 and
            // sinTable[64] = 4096.
            double a = Math.PI * i / 128;
            // Adding 0.5 before floor rounds to nearest: at i = 32 (45 degrees), 0.7071 x 4096 =
            // 2896.3, stored as 2896.
            cosTable[i] = (int) Math.floor(Math.cos(a) * 4096 + 0.5);
            sinTable[i] = (int) Math.floor(Math.sin(a) * 4096 + 0.5);
            if (i <= 32) {
                // tan stops at 45 degrees (4096) and grows without bound toward 90.
                tanTable[i] = (int) Math.floor(Math.tan(a) * 4096 + 0.5);
            }
        }
    }
}
