/*
 * Gives implementing types two constants, a sixteenth of the screen width and of the screen
 * height, taken from Screen when the interface initializes.
 */
package unnamed;

public interface TileGrid {
  int STEP_X = Screen.width >> 4;
  int STEP_Y = Screen.height >> 4;
}
