package unnamed;

/**
 * Trang thai phim. Moi phim la mot bit: 1 len, 2 xuong, 4 trai, 8 phai, 16384 ban (phim 5),
 * 4096 phim mem trai, 8192 phim mem phai, cac phim so con lai 16, 32, 64, 128, 256, 512, 2048.
 * Mot phim duoc tinh la vua bam trong dung mot khung hinh (update) sau khi no xuong, va la dang
 * giu khi no con xuong.
 */
public final class Input {
    /** Cac phim dang xuong. */
    public static int state;
    private static int lastState;
    private static int downSinceUpdate;
    private static int pressed;

    /** Doi ma phim MIDP (phim so, phim mui ten, phim mem) thanh bit phim. */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            case 48: return 16;       // 0
            case 49: return 32;       // 1
            case 50: case -1: return 1;  // 2, len
            case 51: return 64;       // 3
            case 52: case -3: return 4;  // 4, trai
            case 53: case -5: return 16384; // 5, giua
            case 54: case -4: return 8;  // 6, phai
            case 55: return 256;      // 7
            case 56: case -2: return 2;  // 8, xuong
            case 57: return 512;      // 9
            case 42: return 128;      // *
            case 35: return 2048;     // #
            case -6: return 4096;     // phim mem trai
            case -7: return 8192;     // phim mem phai
            default: return 0;
        }
    }

    public static void setState(int keys) {
        // Collects every key that went down since the last update, so a key pressed and released
        // between two updates still counts as pressed once.
        downSinceUpdate |= keys & ~lastState;
        state = keys;
    }

    /** Goi moi khung hinh: cac phim xuong tu lan truoc thanh phim vua bam. */
    public static void update() {
        // A key is pressed for exactly one update after it went down, whether it is still down or
        // already released.
        pressed = downSinceUpdate | (state & ~lastState);
        downSinceUpdate = 0;
        lastState = state;
    }

    /**
     * Resets every key; a key held across the call counts as up until the next setState.
     */
    public static void clear() {
        state = 0;
        lastState = 0;
        downSinceUpdate = 0;
        pressed = 0;
    }

    public static boolean isPressed(int keys) {
        return (pressed & keys) != 0;
    }

    public static boolean isHeld(int keys) {
        return (state & keys) != 0;
    }

    public static boolean anyKeyPressed() {
        return pressed != 0;
    }

    /** Khong phim nao vua bam hay dang giu. */
    public static boolean isIdle() {
        return pressed == 0 && state == 0;
    }
}
