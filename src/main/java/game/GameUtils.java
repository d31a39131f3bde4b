package game;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Screen;

// ---------------------------------------
// Lớp tiện ích toán học và vẽ
// ---------------------------------------
public final class GameUtils {

    /** Máy sinh số ngẫu nhiên. */
    private static Random random = new Random();

    // Vị trí cuộn của chuỗi chữ chạy
    private static int scrollOffset = 0;
    private static String currentText = "";

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    static {
        CHARACTERS.indexOf('0');
        CHARACTERS.indexOf('A');
        CHARACTERS.indexOf('a');
        CHARACTERS.length();
        new Vector(1);
    }


    /**
     * Tạo đối tượng Image từ file PNG trong JAR.
     * @param name tên file (không kèm đuôi .png)
     * @return Image hoặc null nếu không tìm thấy
     */
    public static final Image loadImage(String name) {
        Image img = null;
        try {
            // A name of "ship" loads "/bin/ship.png"; any failure, including a missing file,
            // yields null instead of an exception.
            img = Image.createImage("/bin/" + name + ".png");
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Tạo số ngẫu nhiên trong khoảng [0, maxValue]; minValue không được dùng.
     */
    public static int randomInt(int minValue, int maxValue) {
        return Math.abs(random.nextInt()) % (maxValue + 1);
    }

    /**
     * Tính góc của vectơ (x, y) theo thang 256 cho 360 độ
     * (64 là 90 độ, 128 là 180 độ), dùng bảng tang Screen.tanTable.
     *
     * @param x thành phần x
     * @param y thành phần y
     *
     * @return góc từ 0 đến 256
     */
    public static int angleOf(int x, int y) {
        int k, m;

        // A zero vector has no direction, so 0 is returned rather than dividing by zero below.
        if (x == 0 && y == 0) {
            return 0;
        }

        if (x >= 0) {
            m = x;
        } else {
            m = -x;
        }

        if (y >= 0) {
            k = y;
        } else {
            k = -y;
        }

        // Dividing the smaller component by the larger keeps the ratio within 0..4096 (1.0 scaled
        // by 4096), the range the table covers; when y is larger, the cotangent is used and the
        // angle is mirrored as 64 minus the lookup.
        if (m >= k) {
            // ( 0 <= tan <= 1.0 )
            k = (k << 12) / m;
            m = lookupIndex(k);
        } else {
            // (0 < cotan < 1.0 )
            k = (m << 12) / k;
            m = 64 - lookupIndex(k);
        }

        // m is an angle within the first quadrant (0..64); the signs then mirror it, so (-1, 1)
        // gives 128 - m.
        if (x >= 0) {
            if (y >= 0) {
                return m; //  1st quad
            } else {
                return 256 - m; //  4th quad
            }
        } else {
            if (y >= 0) {
                return 128 - m; //  2nd quad
            } else {
                return 128 + m; //  3rd quad
            }
        }
    }

    /**
     * Tìm kiếm nhị phân trong bảng tang Screen.tanTable,
     * trả về chỉ số có giá trị gần k nhất.
     */
    private static int lookupIndex(int k) {
        int mid, low, high, step;

        // The table must be ascending. The step halves 8, 4, 2, 1, 0, so five comparisons narrow
        // low and high to neighbouring entries around k.
        low = 0;
        high = 32;

        mid = 16;
        step = 16;
        while (step > 0) {
            step >>= 1;

            if (Screen.tanTable[mid] > k) {
                high = mid;
                mid -= step;
            } else {
                low = mid;
                mid += step;
            }
        }

        // The nearer of the two bracketing entries wins; a tie goes to low.
        if (Screen.tanTable[high] - k < k - Screen.tanTable[low]) {
            return high;
        }
        return low;
    }

    /** Nhân pscale với giá trị bảng Screen.cosTable theo góc (thang 256), âm khi góc nằm giữa 64 và 192. */
    public static int scaledCos(int pscale, int angle) {
        int r;
        int index = angle;

        // The angle must be within 0..256; it is folded into 0..64 by symmetry. For example, 200
        // becomes 56 and 100 becomes 28. Larger angles produce a negative index and throw.
        if (angle >= 128) {
            index = 256 - angle;
        }
        if (index > 64) {
            index = 128 - index;
        }

        // Shifting right by 12 divides by 4096, the same fixed-point scale angleOf uses for its
        // ratios.
        r = (pscale * Screen.cosTable[index]) >> 12;

        // Cosine is negative from 64 to 192 (90 to 270 degrees), so angle 100 returns the negated
        // value for index 28.
        if (angle > 64 && angle < 192) {
            r = -r;
        }
        return r;
    }

    /** Nhân pscale với giá trị bảng Screen.sinTable theo góc (thang 256), âm khi góc lớn hơn 128. */
    public static int scaledSin(int pscale, int angle) {
        int r;
        int index = angle;

        if (angle >= 128) {
            index = 256 - angle;
        }
        if (index > 64) {
            index = 128 - index;
        }

        r = (pscale * Screen.sinTable[index]) >> 12;

        if (angle <= 128) {
            return r;
        } else {
            return -r;
        }
    }

    /**
     * Xấp xỉ parabol của sin (which == 0) hoặc cos (which == 1) cho góc tính bằng độ,
     * nhân với 8100.
     */
    public static int circleArc(int which, int angle) {

        int t, sign = 1;

        // Only values above 360 are reduced; negative angles are not wrapped and fall through
        // unchanged.
        while (angle > 360) {
            angle -= 360;
        }

        if (angle >= 180) {
            angle -= 180;
            sign = -1;
        }
        if (angle > 90) {
            angle = 180 - angle;
            if (which == 1) {
                sign = -sign;
            }
        }

        if (which == 0) {
            angle = 90 - angle;
        }

        // 8100 is 90 squared, so the result peaks at 8100 and reaches 0 at 90 degrees away. For
        // sin at 30 degrees, angle becomes 60 and t = 8100 - 3600 = 4500, against an exact value
        // of 4050.
        t = (8100 - (angle * angle)) * sign;

        return t;
    }

    /**
     * Ước lượng nhanh khoảng cách từ (0,0) đến (x, y) không dùng căn bậc hai.
     */
    public static int distance(int x, int y) {
        int m = 0, k = 0, n = 0;

        if (x >= 0) {
            m = x;
        } else {
            m = -x;
        }

        if (y >= 0) {
            k = y;
        } else {
            k = -y;
        }

        // giá trị nhỏ hơn trong hai
        n = m > k ? k : m;

        // This is the larger plus 3/8 of the smaller component. (100, 100) gives 200 - 50 - 25 +
        // 12 = 137, against an exact value of 141; (3, 4) gives 6.
        m = m + k - (n >> 1) - (n >> 2) + (n >> 3);

        return m;
    }

    // =========================================================================
    // HÌNH CHỮ NHẬT {x1, y1, x2, y2}
    // =========================================================================
    /**
     * Kiểm tra hai hình chữ nhật có giao nhau không.
     */
    public static boolean rectsIntersect(short b1[], short b2[]) {
        // A rectangle of zero width never intersects anything; zero height is not excluded.
        // Touching edges count as overlap because the comparisons are inclusive.
        if (b1[0] != b1[2] && b2[0] != b2[2]                    // chiều rộng
                && b1[0] <= b2[2] && b1[2] >= b2[0]
                && b1[1] <= b2[3] && b1[3] >= b2[1]) {
            return true;
        }
        return false;
    }

    /**
     * Dịch hình chữ nhật theo (x, y).
     */
    public static final void offsetRect(short r[], int x, int y) {
        // Compound assignment narrows to short without a cast, so results outside the short range
        // wrap.
        r[0] += x;
        r[2] += x;
        r[1] += y;
        r[3] += y;
    }

    /**
     * Mở rộng dst để bao cả src.
     */
    public static void mergeRect(short dst[], short src[]) {
        dst[0] = (short) (dst[0] < src[0] ? dst[0] : src[0]);
        dst[1] = (short) (dst[1] < src[1] ? dst[1] : src[1]);
        dst[2] = (short) (dst[2] > src[2] ? dst[2] : src[2]);
        dst[3] = (short) (dst[3] > src[3] ? dst[3] : src[3]);
    }

    /**
     * Kiểm tra điểm (x, y) có nằm trong hình chữ nhật không.
     */
    public static boolean rectContainsPoint(short r[], int x, int y) {
        // Edges are inclusive, so a point on the boundary is inside.
        if (r[0] <= x
                && r[2] >= x
                && r[1] <= y
                && r[3] >= y) {
            return true;
        }
        return false;
    }

    // xóa màn hình thành màu đen
    public static void clearScreen(Graphics g, int nWidth, int nHeight, int color) {

        // nWidth, nHeight and color are ignored; the whole Screen area is always filled black.
        g.setClip(0, 0, Screen.width, Screen.height);

        g.setColor(0x000000);
        g.fillRect(0, 0, Screen.width, Screen.height);

        g.setClip(0, 0, Screen.width, Screen.height);
    }


    /**
     * Vẽ hình chữ nhật có màu xác định.
     * @param x tọa độ x
     * @param y tọa độ y
     * @param w chiều rộng
     * @param h chiều cao
     * @param col màu sắc
     */
    public static final void fillRectColor(Graphics g, int x, int y, int w, int h, int col) {
        // The caller's current color is restored afterwards, so drawing state is unchanged.
        int c = g.getColor();
        g.setColor(col);
        g.fillRect(x, y, w, h);
        g.setColor(c);
    }

    // =========================================================================
    // ĐỌC DỮ LIỆU NHỊ PHÂN
    // =========================================================================
    public static final int readInt(byte[] b, int offset, int noOfBytes) {
        // ghép các byte theo thứ tự big-endian
        int retvalue = 0, tmp = 0;
        // Bytes are big-endian; each byte is masked to 8 bits so its sign does not spill into
        // higher bits. {0x01, 0x02} with 2 bytes gives 258.
        for (int i = noOfBytes - 1; i >= 0; i--) {
            int shift = ((noOfBytes - i - 1) << 3);
            tmp = 0xff << shift;
            tmp &= b[offset + i] << shift;
            retvalue = retvalue | tmp;
        }
        // 1 và 2 byte được mở rộng dấu
        switch (noOfBytes) {
            // Only 1- and 2-byte values are sign-extended: the single byte 0xFF gives -1, while 3
            // bytes are never sign-extended.
            case 1:
                retvalue = (byte) retvalue;
                break;
            case 2:
                retvalue = (short) retvalue;
                break;
        }
        return retvalue;
    }

    public static short toShort(byte a, byte b) {
        // b is masked so its sign bits cannot overwrite a; a = 1, b = -1 gives 0x01FF = 511.
        return (short) (a << 8 | b & 0xff);
    }

    // =========================================================================
    // LOS CHECK
    // =========================================================================
    // đi theo đoạn thẳng qua các ô 16x16, gặp ô loại 10 thì tầm nhìn bị chặn
    public static boolean lineOfSight(final int x0, final int y0, final int x1, final int y1) {
        int t;
        int dx = x1 - x0;
        int dy = y1 - y0;
        // Twice the tile distance in steps means each step moves at most 8 pixels along the longer
        // axis. dx = 64 gives 8 steps of 2048, which is 8 pixels in 8.8 fixed point.
        int num = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;

        if (num <= 0) {
            num = 1;
        }

        dx = (dx << 8) / num;
        dy = (dy << 8) / num;

        int x = x0 << 8;
        int y = y0 << 8;

        // The starting point is never tested, but the end point always is; a span under 16 pixels
        // tests only the end.
        for (int i = 0; i < num; i++) {
            x += dx;
            y += dy;

            int xt = (x >> 8) / 16;
            int yt = (y >> 8) / 16;

            t = MainGameCanvas.worldMap.tileSet.getTile(xt, yt);

            if (t == 10) {
                return false;
            }
        }

        return true;
    }

    /**
     * Vẽ hộp thoại cùng các nhãn phím mềm.
     * @param g đối tượng Graphics
     * @param center chuỗi ở giữa
     * @param left chuỗi nút trái (null nếu không có)
     * @param right chuỗi nút phải (null nếu không có)
     * @param colText màu chữ
     * @param colStroke màu viền
     */
    public static final void drawSoftKeys(Graphics g, String center, String left, String right, int colText, int colStroke) {
        // MIDP setColor ignores the top byte, so this box is drawn opaque.
        fillRectColor(g, 10, 106, 220, 106, 0x80404040);

        drawOutlinedString(g, center, Screen.centerKeyX, Screen.centerKeyY, Graphics.HCENTER | Graphics.BOTTOM, colText, colStroke);
        if (left != null) {
            drawOutlinedString(g, left, 15, 212, Graphics.LEFT | Graphics.BOTTOM, colText, colStroke);
        }
        if (right != null) {
            drawOutlinedString(g, right, 225, 212, Graphics.RIGHT | Graphics.BOTTOM, colText, colStroke);
        }
    }

    public static String[] wrapText(String text, Font font, int maxWidth) {
        Vector vLines = new Vector(10, 5);
        char ch;
        int lineWidth = 0;
        StringBuffer sLine = new StringBuffer();

        int count = text.length();
        int i;
        for (i = 0; i < count; ++i) {
            ch = text.charAt(i);
            // '|' forces a break and is not drawn; two in a row give an empty line, and a trailing
            // one adds none.
            if (ch == '|') {
                vLines.addElement(sLine.toString());
                sLine.delete(0, sLine.length());
                continue;
            }

            // The width is measured before appending, so the character that would overflow starts
            // the next line.
            lineWidth = font.stringWidth(sLine.toString());
            if (lineWidth + font.charWidth(ch) > maxWidth) {
                vLines.addElement(sLine.toString());
                sLine.delete(0, sLine.length());
            }
            sLine.append(ch);
        }

        if (i == count && sLine.length() > 0) {
            vLines.addElement(sLine.toString());
        }

        // Empty text returns null, not an empty array.
        String[] sLines = null;
        count = vLines.size();
        if (count > 0) {
            sLines = new String[count];
            for (i = 0; i < count; ++i) {
                sLines[i] = (String) vLines.elementAt(i);
            }
        }
        return sLines;
    }

    public static void drawLines(String[] strings, int x, int y, int col, int colStroke, int anchor) {
        for (int i = 0; i < strings.length; i++) {
            // This always draws to MainGameCanvas.screenGraphics, one lineHeight per line.
            drawOutlinedString(MainGameCanvas.screenGraphics, strings[i], x, y + Screen.lineHeight * i, anchor, col, colStroke);
        }
    }

    /**
     * Vẽ chuỗi chữ số bằng ảnh chứa các chữ số.
     * @param g đối tượng Graphics
     * @param digits ảnh chứa ký tự 0-9
     * @param amount chuỗi số cần vẽ
     * @param args [1]=x, [2]=y
     */
    public static final void drawDigits(Graphics g, Image digits, String amount, int[] args) {
        int digit = 0;
        // The image holds ten glyphs, 0 to 9, side by side; a 99-pixel-wide strip gives 10-pixel
        // cells.
        final int num_width = (digits.getWidth() + 1) / 10;
        final int num_height = digits.getHeight();
        final int fOffsetX = args[1], fOffsetY = args[2];
        int dw = 0;
        for (int z = 0; z < amount.length(); z++) {
            digit = amount.charAt(z);
            digit -= '0';
            dw = num_width * digit;

            final int dx = fOffsetX + z * num_width;
            // Clipping to one cell and shifting the strip left by digit times the cell width shows
            // only that glyph; args[0] is unused.
            g.setClip(dx, fOffsetY, num_width, num_height);
            // 20 is TOP | LEFT.
            g.drawImage(digits, dx - dw, fOffsetY, 20);
        }
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor,
            int col, int colStroke) {
        // fake outline
        if (x == -1) {
            x = (Screen.width - Screen.font.stringWidth(s)) / 2;
        }
        g.setFont(Screen.font);

        // A negative colStroke skips the outline. The four 1-pixel offsets are drawn before the
        // fill colour so the main text sits on top.
        if (colStroke >= 0) {
            g.setColor(colStroke);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        g.setColor(col);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Vẽ chuỗi có hiệu ứng cuộn ngang (scrolling text).
     * @param g đối tượng Graphics
     * @param scroller chuỗi cuộn
     * @param x tọa độ x
     * @param y tọa độ y
     * @param w chiều rộng vùng cuộn
     * @param h chiều cao vùng cuộn
     * @param col màu chữ
     * @param colStroke màu viền
     */
    public static final void drawScrollingText(Graphics g, String scroller, int x, int y, int w, int h, int col, int colStroke) {
        if (scroller == null || scroller == "") {
            return;
        }
        // A new string restarts the scroll from its start.
        if (!currentText.equals(scroller)) {
            scrollOffset = 0;
            currentText = scroller;
        }
        //hieu ung chu chay
        g.setClip(x, y, w - 3, h);
        drawOutlinedString(g, scroller, x - scrollOffset, y, Graphics.TOP | Graphics.LEFT,
                col, colStroke);
        // The text moves 6 pixels per call. After scrolling past its full width, it restarts at -w
        // so it enters from the right edge.
        scrollOffset += 6;
        if (scrollOffset > Screen.font.stringWidth(scroller)) {
            scrollOffset = -w;
        }

        g.setClip(0, 0, Screen.width, Screen.height);
    }

}
