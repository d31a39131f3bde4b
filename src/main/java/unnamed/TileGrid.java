package unnamed;

public interface TileGrid {
  /**
   * Counts of 16-pixel tiles that fit the screen, e.g. width 240 gives 15.
   */
  int tilesAcross = Screen.width >> 4;
  int tilesDown = Screen.height >> 4;
}
