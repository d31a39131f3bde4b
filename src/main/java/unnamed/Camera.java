/*
 * Keeps a scrolling view over the world map. Callers store a focus point with centerOn. update
 * turns it into a top-left corner a third of the screen width from the left and half the height
 * from the top, clamps it to the optional bounds and then to the map's pixel size, and either
 * snaps to it or eases toward it. It then rewrites viewRect and, under canvas flags 2 or 4,
 * scrolls the MapRenderer banner. MovingPlatform writes bounds and boundsEnabled and reads
 * viewRect.
 */
package unnamed;

public final class Camera {
  public static int centerX;
  public static int centerY;
  public static int cameraX;
  public static int cameraY;
  public static short[] viewRect;
  /**
   * Left, top, right, bottom in world pixels; used only while boundsEnabled is true.
   */
  public static short[] bounds;
  public static boolean boundsEnabled;
  public static Actor target;

  public static void update(boolean smooth) {
    // Example: with width 240 and centerX 500, x = 500 - 80 = 420.
    int x = centerX - Screen.width / 3;
    int y = centerY - Screen.height / 2;
    int prevX = cameraX;

    int dx;
    int dy;
    if(boundsEnabled) {
      if(x < bounds[0]) {
        x = bounds[0];
      }

      // The -1 keeps the right edge strictly inside bounds[2]; the map clamps below apply after
      // this, so the map size wins any conflict.
      if(x >= bounds[2] - Screen.width) {
        x = bounds[2] - Screen.width - 1;
      }

      if(y < bounds[1]) {
        y = bounds[1];
      }

      if(y >= bounds[3] - Screen.height) {
        y = bounds[3] - Screen.height - 1;
      }

      if(x < 0) {
        x = 0;
      }

      if(x >= game.MainGameCanvas.worldMap.tileSet.pixelWidth - Screen.width) {
        x = game.MainGameCanvas.worldMap.tileSet.pixelWidth - Screen.width - 1;
      }

      if(y < 0) {
        y = 0;
      }

      if(y >= game.MainGameCanvas.worldMap.tileSet.pixelHeight - Screen.height) {
        y = game.MainGameCanvas.worldMap.tileSet.pixelHeight - Screen.height - 1;
      }
    } else {
      if(x < 0) {
        x = 0;
      }

      if(x >= game.MainGameCanvas.worldMap.tileSet.pixelWidth - Screen.width) {
        x = game.MainGameCanvas.worldMap.tileSet.pixelWidth - Screen.width - 1;
      }

      if(y < 0) {
        y = 0;
      }

      if(y >= game.MainGameCanvas.worldMap.tileSet.pixelHeight - Screen.height) {
        y = game.MainGameCanvas.worldMap.tileSet.pixelHeight - Screen.height - 1;
      }
    }

    // Eased mode moves half the remaining distance each call, with the major axis capped at 30
    // first. Example: dx 100, dy 40 gives ratio (40 << 8) / 100 = 102, dx 30, dy 30 * 102 >> 8 =
    // 11, so the camera moves 15, 5. Equal axes are not capped.
    if(smooth) {
      dx = x - cameraX;
      dy = y - cameraY;
      int absDx = dx >= 0?dx:-dx;
      int absDy = dy >= 0?dy:-dy;
      int ratio;
      // limit the step along the major axis to 30, keeping the direction
      if(absDx > absDy) {
        if(absDx > 30) {
          ratio = (dy << 8) / dx;
          dx = dx > 0?30:-30;
          dy = dx * ratio >> 8;
        }
      } else if(absDx < absDy && absDy > 30) {
        ratio = (dx << 8) / dy;
        dy = dy > 0?30:-30;
        dx = dy * ratio >> 8;
      }

      cameraX += dx / 2;
      cameraY += dy / 2;
    } else {
      cameraX = x;
      cameraY = y;
      // Snapping resets the focus to the real screen centre, which differs from the requested one
      // after clamping or because of the width / 3 offset.
      centerX = x + Screen.width / 2;
      centerY = y + Screen.height / 2;
    }

    viewRect[0] = (short)cameraX;
    viewRect[1] = (short)cameraY;
    viewRect[2] = (short)(cameraX + Screen.width);
    viewRect[3] = (short)(cameraY + Screen.height);
    if(game.MainGameCanvas.hasFlag((byte)2) || game.MainGameCanvas.hasFlag((byte)4)) {
      // Shifts the banner by the camera's horizontal move, halved when the move is 2 pixels or
      // more; for example a move of 6 shifts it by 3.
      dx = Math.abs(prevX - cameraX) < 2?prevX - cameraX:(prevX - cameraX) / 2;
      MapRenderer.bannerX += dx;
      MapRenderer.bannerX %= MapRenderer.midLayerImage.getWidth();
    }

  }

  /**
   * Only stores the focus; the camera moves on the next update.
   */
  public static void centerOn(int x, int y) {
    centerX = x;
    centerY = y;
  }

  static {
    centerX = Screen.width / 2;
    centerY = Screen.height / 2;
    viewRect = new short[4];
    bounds = new short[4];
  }
}
