/*
 * Holds static debug switches and an assertion that prints only when the condition is false and
 * the message is non-null. It also keeps a public actor counter that only goes up through
 * incrementActorCount.
 */
package game;

public final class Debug {
    public static boolean logEnabled = false;
    public static boolean soundEnabled = false;
    public static boolean vibrateEnabled = false;
	public static boolean fullscreen = false;
    public static boolean pauseOnExit = false;

    // in thong bao khi dieu kien sai
    public static void assertTrue(boolean bSuccess, String string) {
        // Any exception thrown while printing is caught here and its stack trace printed, so an
        // assert does not pass an error to its caller.
        try {
            if (!bSuccess && string != null) {
                System.out.print(" !!! ASSERT: ");
                System.out.println(string);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/** khong lam gi */
    public static void logDebug(String string) {
    }

	// ---------------------------------------------------------------------------------
	// STATISTICS TRACKING
	// ---------------------------------------------------------------------------------
    public static int activeActorCount;

    /**
     * This only ever adds one. Callers can read or reset the count directly through the public
     * field.
     */
    public static void incrementActorCount() {
        activeActorCount++;
    }
}
