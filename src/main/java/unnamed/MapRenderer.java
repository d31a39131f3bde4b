/*
 * Draws a tile map through an off-screen buffer that wraps around and is one to two tiles larger
 * than the screen. init creates the buffer, updateViewport redraws only the tile columns and rows
 * that came into view, and paint copies the visible window out in up to four clipped pieces.
 * loadLevel turns on scaled mode when canvas flag 2 or 4 is set. In that mode camera positions are
 * rescaled to a per-level map size, a mid-layer image is drawn as a repeating banner, and the
 * object layer is drawn straight onto the screen rather than into the buffer. All buffer state is
 * static, so init must run before any drawing.
 */
package unnamed;

import game.GameUtils;
import game.MainGameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{
  /**
   * Supplies the tile grid, the two-level sprite lookup tables and the module list.
   */
  public TerrainFlags tileSet;

  public static int bufferWidth;

  public static int bufferHeight;
  
  /**
   * Tile (tx, ty) is kept at (tx*16 mod bufferWidth, ty*16 mod bufferHeight), so scrolling reuses
   * buffer space in place.
   */
  private static Image buffer;
  private static Graphics bufferGraphics;
  /**
   * Inclusive tile range last drawn into the buffer; updateViewport compares against it to find
   * new strips.
   */
  private static int lastTileX0;
  private static int lastTileX1;
  private static int lastTileY0;
  private static int lastTileY1;

  private static boolean scaled = false;

  private static int mapWidth;

  private static int mapHeight;

  private static byte LAYER_BASE = 0;

  private static byte LAYER_OBJECT = 1;

  private static byte LAYER_DYNAMIC = 2;

  /**
   * When false, paint draws tiles straight to the screen instead of copying from the buffer.
   */
  private static boolean useBuffer = true;

  /**
   * Width and height pairs per level, read at level*2 and level*2+1.
   */
  private static short[] mapSizes = { 720, 368, 512, 384, 480, 320, 480, 320, 720, 320, 480, 320, 528, 416, 0, 0, 496, 352 };

  private static short[] bannerYs = { 320, 320, 320, 320, 320, 320, 320 };

  private static String[] midLayerNames = { "midlayer0", "midlayer1", "midlayer2", "midlayer1", "midlayer0", "midlayer2" };

  public static Image midLayerImage;

  /**
   * Bottom edge of the banner before the camera offset is subtracted.
   */
  private static short bannerY;

  /**
   * Left edge of the banner; a second copy is drawn next to it to fill the gap.
   */
  public static int bannerX = 0;

  public MapRenderer(TerrainFlags tileSet)
  {
    this.tileSet = tileSet;
  }

  public static void init() {
    // + binds tighter than <<, so the size is (n/16 + 2) * 16: a width of 250 gives 272 and 240
    // gives 256, and a height of 320 gives 352.
    if (Screen.width % 16 == 0) {
      bufferWidth = (Screen.width + 16);
    }
    else{
      bufferWidth = (Screen.width / 16 + 2 << 4);
    }
    if (Screen.height % 16 == 0) {
      bufferHeight = (Screen.height + 32);
    }
    else{
      bufferHeight = (Screen.height / 16 + 2 << 4);
    }
    buffer = Image.createImage(bufferWidth, bufferHeight);
    bufferGraphics = buffer.getGraphics();
  }

  /**
   * With reset set the whole visible range is redrawn and stored; later calls draw only the strip
   * that differs.
   */
  public final void updateViewport(int x, int y, boolean reset)
  {
    int tileXStart,tileYStart,tileXEnd,tileYEnd;
    if (scaled) {
      // Maps x from 0 to pixelWidth - width onto 0 to mapWidth - width: 1440 wide, screen 240, map
      // 720, x 600 gives 600*480/1200 = 240.
      x = x * (mapWidth - Screen.width) / (this.tileSet.pixelWidth - Screen.width);
      y = y * (mapHeight - Screen.height) / (this.tileSet.pixelHeight - Screen.height);
    }
    tileXStart = x / 16;
    tileXEnd = tileXStart + (Screen.width + 16 - 1) / 16;
    tileYStart = y / 16;
    tileYEnd = tileYStart + Screen.height / 16 + 1;
    if (reset) {
      drawTileRange(tileXStart, tileYStart, tileXEnd, tileYEnd);
      lastTileX0 = tileXStart;
      lastTileY0 = tileYStart;
      lastTileX1 = tileXEnd;
      lastTileY1 = tileYEnd;
    }
    // only redraw the columns and rows that scrolled into view
    if ((lastTileX0 != tileXStart) || (lastTileX1 != tileXEnd)) {
      int fromX, toX;
      // Scrolling right draws from after the old right column to the new one; moving from tiles
      // 0-15 to 1-16 draws only column 16.
      if (lastTileX0 < tileXStart) {
        fromX = lastTileX1 + 1;
        toX = tileXEnd;
      } else {
        fromX = tileXStart;
        toX = lastTileX0 - 1;
      }
      drawTileRange(fromX, tileYStart, toX, tileYEnd);
      lastTileX0 = tileXStart;
      lastTileX1 = tileXEnd;
    }
    if ((lastTileY0 != tileYStart) || (lastTileY1 != tileYEnd)) {
      int fromY, toY;
      if (lastTileY0 < tileYStart) {
        fromY = lastTileY1 + 1;
        toY = tileYEnd;
      } else {
        fromY = tileYStart;
        toY = lastTileY0 - 1;
      }
      drawTileRange(tileXStart, fromY, tileXEnd, toY);
      lastTileY0 = tileYStart;
      lastTileY1 = tileYEnd;
    }
  }

  /**
   * Clamps the inclusive range to the map, then draws every layer of each tile at its wrapped
   * buffer position.
   */
  private void drawTileRange(int startX, int startY, int endX, int endY){
    int screenX, screenY;
    if(startX < 0)
       startX = 0;
    if(startY < 0)
       startY = 0;
    if(endX >= this.tileSet.columns)
       endX = this.tileSet.columns - 1;
    if(endY >= this.tileSet.rows)
       endY = this.tileSet.rows - 1;
    // Example: start row 30 with height 352 begins at 480 % 352 = 128.
    screenY = (startY << 4) % bufferHeight;
    for (int y = startY; y <= endY; y++) {
      screenX = (startX << 4) % bufferWidth;
      for (int x = startX; x <= endX; x++) {
        for (int layer = 0; layer < this.tileSet.layerCount; layer++) {
        int tileIndex = 0;
            int cell = this.tileSet.columns * y + x;
            if (layer == LAYER_BASE) {
              tileIndex = this.tileSet.baseTiles[cell];
              // Values below -1 are read as unsigned, so -2 becomes 254, while -1 stays as the
              // empty marker.
              if (tileIndex < -1)
                tileIndex &= 255;
            }
            else if (layer == LAYER_OBJECT) {
              tileIndex = this.tileSet.objectTiles[cell];
              if (tileIndex < -1)
                tileIndex &= 255;
            }
            else if (layer == LAYER_DYNAMIC) {
              tileIndex = this.tileSet.dynamicTile(x, y);
            }
            if (tileIndex >= 0 ) {
              if (layer == LAYER_BASE){
                try{
                  // spriteIndex holds (sprite, flip) pairs and spriteData holds (module, frame)
                  // pairs, each indexed by the value times two.
                  int spriteIdx = this.tileSet.spriteIndex[tileIndex << 1] & 0xff;
                  byte flip = this.tileSet.spriteIndex[(tileIndex << 1) + 1];
                  byte part = this.tileSet.spriteData[spriteIdx << 1];
                  int frame = this.tileSet.spriteData[((spriteIdx << 1) + 1)] & 0xff;
                  TerrainFlags.modules[part].drawFrame(bufferGraphics, frame, screenX, screenY, 20, flip);
                }catch(Exception e){
                  e.printStackTrace();
                }
              }
              else if ((layer == LAYER_OBJECT) && (!scaled)){
            	  int spriteIdx = this.tileSet.overlayIndex[tileIndex << 1] & 0xff;
                  byte flip = this.tileSet.overlayIndex[(tileIndex << 1) + 1];
                  byte part = this.tileSet.overlayData[spriteIdx << 1];
                  int frame = this.tileSet.overlayData[((spriteIdx << 1) + 1)] & 0xff;
                  TerrainFlags.modules[part].drawFrame(bufferGraphics, frame, screenX, screenY, 20, flip);
              }
            }
            else if (layer == LAYER_BASE){
	            // Empty base cells are cleared to black so old content in reused buffer space
	            // doesn't show.
	            bufferGraphics.setColor(0);
	            bufferGraphics.setClip(screenX, screenY, 16, 16);
	            bufferGraphics.fillRect(screenX, screenY, 16, 16);
            }
        }
        screenX += 16;
        // Wraps to the left side of the buffer, matching the modulo used for the start.
        if(screenX >= bufferWidth)
           screenX -= bufferWidth;
      }
      screenY += 16;
      if (screenY >= bufferHeight)
        screenY -= bufferHeight;
    }
  }

  public final void paint(Graphics graphics, int x, int y) {
    int endY = 0;
    int tileY = y;
    int startX;
    int endX;
    if (scaled) {
       int scaledX = x * (mapWidth - Screen.width) / (this.tileSet.pixelWidth - Screen.width);
       y = y * (mapHeight - Screen.height) / (this.tileSet.pixelHeight - Screen.height);
       startX = scaledX % bufferWidth;
       endX = (scaledX + Screen.width) % bufferWidth;
    } else {
       startX = x % bufferWidth;
       endX = (x + Screen.width) % bufferWidth;
    }

    int startY;
    if (scaled) {
       // Past the bottom the start is clamped and endY stays 0, so the split branch copies the
       // full height with an empty second piece.
       if (y >= mapHeight - Screen.height) {
          startY = (mapHeight - Screen.height) % bufferHeight;
       } else {
          startY = y % bufferHeight;
          endY = (y + Screen.height) % bufferHeight;
       }
    } else {
       startY = y % bufferHeight;
       endY = (y + Screen.height) % bufferHeight;
    }

    // the back buffer wraps around, so the view is copied in up to four pieces
    if (!useBuffer) {
       this.drawTileLayer(graphics, x / 16, tileY / 16, x % 16, tileY % 16);
    } else if (endX > startX) {
       if (endY > startY) {
          drawBufferRegion(graphics, startX, startY, Screen.width, Screen.height, 0, 0);
       } else {
          drawBufferRegion(graphics, startX, startY, Screen.width, Screen.height - endY, 0, 0);
          drawBufferRegion(graphics, startX, 0, Screen.width, endY, 0, Screen.height - endY);
       }
    } else if (endY > startY) {
       drawBufferRegion(graphics, startX, startY, Screen.width - endX, Screen.height, 0, 0);
       drawBufferRegion(graphics, 0, startY, endX, Screen.height, Screen.width - endX, 0);
    } else {
       drawBufferRegion(graphics, startX, startY, Screen.width - endX, Screen.height - endY, 0, 0);
       drawBufferRegion(graphics, startX, 0, Screen.width - endX, endY, 0, Screen.height - endY);
       drawBufferRegion(graphics, 0, startY, endX, Screen.height - endY, Screen.width - endX, 0);
       drawBufferRegion(graphics, 0, 0, endX, endY, Screen.width - endX, Screen.height - endY);
    }
    graphics.setClip(0, 0, Screen.width, Screen.height);

    if (MainGameCanvas.hasFlag((byte)2) || MainGameCanvas.hasFlag((byte)4)) {
       graphics.setClip(0, 0, Screen.width, Screen.height);
       int cameraOffsetY;
       if(MainGameCanvas.hasFlag((byte)4))
    	   cameraOffsetY = 0;
       else
    		cameraOffsetY = Camera.cameraY;
       // Anchor 36 is BOTTOM|LEFT, and cameraOffsetY is 0 when flag 4 is set, so the banner
       // doesn't follow the camera.
       if(MainGameCanvas.mapId != 2){
	       // Anchor 36 is BOTTOM|LEFT, and cameraOffsetY is 0 when flag 4 is set so the banner
	       // doesn't follow the camera.
	       graphics.drawImage(midLayerImage, bannerX, bannerY - cameraOffsetY, 36);
	       int side;
	       if(bannerX < 0)
	    	   side = -1;
	       else
	    	   side = 1;
	       // When bannerX is 0 or more the copy goes one image width to the left, otherwise to the
	       // right, so the banner covers the screen as bannerX moves.
	       graphics.drawImage(midLayerImage, bannerX - side * midLayerImage.getWidth(), bannerY - cameraOffsetY, 36);
       }
    }

    if (scaled) {
       // Uses the unscaled position, so objects line up with world coordinates rather than the
       // rescaled buffer.
       this.drawTileLayer(graphics, x / 16, tileY / 16, x % 16, tileY % 16);
    }

  }

  /**
   * Draws up to 16 columns and 21 rows from the start tile, shifted up and left by the sub-tile
   * offset. Negative indices are skipped and drawing stops at the map edge; base tiles are drawn
   * only when not scaled.
   */
  private void drawTileLayer(Graphics graphics, int startCol, int startRow, int offsetX, int offsetY){
    int endCol = startCol + 15;
    for (int rowIdx = startRow; rowIdx <= startRow + 20; rowIdx++) {
      if (rowIdx < 0)
        continue;
      if (rowIdx >= this.tileSet.rows)
        break;
      for (int colIdx = startCol; colIdx <= endCol; colIdx++) {
        if (colIdx < 0)
          continue;
        if (colIdx >= this.tileSet.columns)
          break;
        int drawX = (colIdx - startCol) * TerrainFlags.tileWidth - offsetX;
        int drawY = (rowIdx - startRow) * TerrainFlags.tileHeight - offsetY;
        int base = this.tileSet.baseTiles[rowIdx * this.tileSet.columns + colIdx];
        // Unlike drawTileRange, any value other than -1 is masked to 0-255.
        if(base != -1)
          base &= 0xff;
        if (!scaled){
          if(base >= 0){
            byte spriteIdx = this.tileSet.spriteIndex[base << 1];
            byte flip = this.tileSet.spriteIndex[(base << 1) + 1];
            byte part = this.tileSet.spriteData[spriteIdx << 1];
            byte frame = this.tileSet.spriteData[(spriteIdx << 1) + 1];
            TerrainFlags.modules[part].drawFrame(graphics, frame, drawX, drawY, 20, flip);
          }
        }
        int obj = this.tileSet.objectTiles[rowIdx * this.tileSet.columns + colIdx];
        if(obj != -1)
          obj &= 0xff;
        if (obj >= 0){
          int objSpriteIdx = this.tileSet.overlayIndex[obj << 1] & 0xff;
          byte flip = this.tileSet.overlayIndex[(obj << 1) + 1];
          byte part = this.tileSet.overlayData[objSpriteIdx << 1];
          byte frame = this.tileSet.overlayData[(objSpriteIdx << 1) + 1];
          int frameIndex = frame & 0xff;
          TerrainFlags.modules[part].drawFrame(graphics, frameIndex, drawX, drawY, 20, flip);
        }
      }
    }
  }

  private static void drawBufferRegion(Graphics graphics, int x, int y, int width, int height, int x1, int y1){
    // The clip limits the copy to the target rectangle, and the offset places buffer point (x, y)
    // at (x1, y1).
    graphics.setClip(x1, y1, width, height);
    graphics.drawImage(buffer, x1 - x, y1 - y, 20);
  }

   /**
    * With neither flag set, scaled mode is switched off and the old map size is kept but not read.
    */
   public static void loadLevel(int level) {
      if (!MainGameCanvas.hasFlag((byte)2) && !MainGameCanvas.hasFlag((byte)4)) {
         scaled = false;
         midLayerImage = null;
      } else {
         scaled = true;
         // mapSizes holds width and height pairs per level, and midLayerNames and bannerYs
         // are indexed by the same level.
         mapWidth = mapSizes[level * 2];
         mapHeight = mapSizes[level * 2 + 1];
         midLayerImage = GameUtils.loadImage(midLayerNames[level]);
         bannerY = bannerYs[level];
      }

   }
}
