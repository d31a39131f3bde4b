/*
 * Loads map 0 through TerrainFlags and draws it with MapRenderer onto an offscreen 240 x 320
 * image, then checks pixel colours before and after a 300-pixel scroll. It also checks that Camera
 * clamps its x to the map and moves by smooth steps. A second test loads one animation set and
 * checks that an Animation paints its frame around its anchor point. Both tests set statics that
 * the drawing code reads: MainGameCanvas.worldMap and AnimSet.modules.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.AnimSet;
import unnamed.Animation;
import unnamed.Camera;
import unnamed.MapRenderer;
import unnamed.Module;
import unnamed.TerrainFlags;

/** Map 0 of the shipped map.bin (DataGen): 64 x 20 tiles, walls in columns 0-1, ground from row 16. */
@RunWith(MidletRunner.class)
public class RenderTest {

    /**
     * Reads one pixel into a one-element array and masks off alpha, so results compare as plain
     * 0xRRGGBB.
     */
    private static int rgb(Image image, int x, int y) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void mapViewScrollsThroughTheRingBufferAndTheCameraStaysOnTheMap() {
        TerrainFlags terrain = TerrainFlags.create();
        terrain.loadLevel(0, "/bin/map.bin");
        // 64 columns of 16-pixel tiles give 1024 pixels.
        assertEquals(1024, terrain.pixelWidth);
        // Walls and ground carry collision 11 and the ledge carries 17; tile (15, 12) lies on the
        // ledge.
        assertEquals(11, terrain.getTile(0, 5));
        assertEquals(17, terrain.getTile(15, 12));
        assertEquals("off the map is open", 0, terrain.getTile(-1, 5));
        MapRenderer.init();
        MainGameCanvas.worldMap = new MapRenderer(terrain);

        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        // Passing true draws the whole view, not just newly exposed columns.
        MainGameCanvas.worldMap.updateViewport(0, 0, true);
        MainGameCanvas.worldMap.paint(g, 0, 0);
        // At x 5 the pixel is in column 0, a wall; y 100 is row 6 (sky) and y 300 is row 18
        // (ground). Point (230, 200) is column 14, row 12.
        assertEquals(0x606060, rgb(screen, 5, 100));    // wall
        assertEquals(0x203050, rgb(screen, 100, 100));  // sky
        assertEquals(0x806040, rgb(screen, 100, 300));  // ground
        assertEquals(0xA0A040, rgb(screen, 230, 200));  // ledge, columns 14-19 of row 12
        assertEquals("the clip is whole again for the actors", 240, g.getClipWidth());

        // 300 pixels on: only new columns are drawn, and the view wraps around the buffer's edge
        MainGameCanvas.worldMap.updateViewport(300, 0, false);
        MainGameCanvas.worldMap.paint(g, 300, 0);
        // Screen x 10 is now world x 310, column 19, still on the ledge; screen x 100 is world x
        // 400, column 25, sky.
        assertEquals(0xA0A040, rgb(screen, 10, 200));
        assertEquals(0x203050, rgb(screen, 100, 200));
        assertEquals(0x806040, rgb(screen, 200, 300));

        Camera.centerOn(5000, 100);
        Camera.update(false);
        // 783 is the largest x that keeps the 240-pixel view inside the 1024-pixel map.
        assertEquals(1024 - 240 - 1, Camera.cameraX);
        Camera.centerOn(-500, 100);
        Camera.update(false);
        assertEquals(0, Camera.cameraX);
        Camera.centerOn(600, 160);
        Camera.update(true);
        // From the clamped x of 0, a single smooth step toward 600 gives 15.
        assertEquals("a smooth step is half of at most 30 pixels", 15, Camera.cameraX);
    }

    @Test
    public void animationFrameIsDrawnFromItsModule() {
        AnimSet[] sets = new AnimSet[11];
        Module[] modules = new Module[11];
        // Only set 2 is requested; the arrays hold all 11 sets of the file.
        AnimSet.loadAll("/bin/animation.bin", new int[]{2}, sets, modules);
        AnimSet.modules = modules;
        assertNull("only the wanted set's modules are read", modules[0]);
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        // enemy set 2: a 22 x 34 frame whose piece hangs left and up from the anchor
        new Animation(sets[2], 120, 200, 0).paint(g);
        // The 22 x 34 piece's top left sits at (-11, -34) from the anchor (120, 200), so it covers
        // x 109..130 and y 166..199. Point (120, 160) lies above it and stays white, the colour of
        // a new mutable image.
        assertEquals(0xE03030, rgb(screen, 120, 180));
        assertEquals(0xE03030, rgb(screen, 110, 167));
        assertEquals(0xFFFFFF, rgb(screen, 120, 160));
    }
}
