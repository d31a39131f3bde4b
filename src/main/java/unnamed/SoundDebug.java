/*
 * Prints a console diagnostic containing the given sound index, and swallows any exception raised
 * while printing.
 */
package unnamed;

public final class SoundDebug {
  public static void reportMissingSound(int index) {
    try {
      System.out.println((new StringBuffer()).append(">>>>>>>  m_sound[").append(index).append("]").append("kh\u00f4ng t\u1ed3n t\u1ea1i").toString());
    } catch (Exception ignored) {
    }

  }
}
