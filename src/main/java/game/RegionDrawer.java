package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.MapRenderer;
import unnamed.RegionPainter;

/** Ve mot vung cua anh voi phep bien doi cho truoc. */
public final class RegionDrawer implements RegionPainter {

    // --------------------------------------------------------------------------------------------
    // INTERNALS
    // --------------------------------------------------------------------------------------------
    /** Instance duy nhet. */
    private static RegionPainter instance = null;

    /** Bang chuyen chi so bien doi sang hang so cua Sprite */
    private static int[] transformTable = {
        Sprite.TRANS_NONE,
        Sprite.TRANS_ROT270,
        Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT90,
        Sprite.TRANS_MIRROR,
        Sprite.TRANS_MIRROR_ROT180,
        Sprite.TRANS_MIRROR_ROT90,
        Sprite.TRANS_MIRROR_ROT270
    };

    /** Lay instance duy nhat */
    public static RegionPainter getInstance() {
        // The instance is created on first use and shared afterwards.
        if (instance == null) {
            instance = new RegionDrawer();
        }
        return instance;
    }

    private RegionDrawer() {
    }

    /** ve vung (pX, pY, pW, pH) cua anh tai (pPointX, pPointY) */
    public final void drawRegion(Graphics g,
            Image img,
            int pX,
            int pY,
            int pW,
            int pH,
            int pPointX,
            int pPointY,
            int pPointAnchor,
            int pTransform) {

        // pTransform must be 0 to 7; any other value throws.
        int transform = transformTable[pTransform];

        // cat vung theo kich thuoc anh
        if (pX < 0) {
            pX = 0;
        }
        if (pY < 0) {
            pY = 0;
        }

        if (pX + pW > img.getWidth()) {
            pW -= (pX + pW) - img.getWidth();
        }
        if (pY + pH > img.getHeight()) {
            pH -= (pY + pH) - img.getHeight();
        }

        // The clip is reset to the map buffer size, not the screen size.
        g.setClip(0, 0, MapRenderer.bufferWidth, MapRenderer.bufferHeight);
        g.drawRegion(img, pX, pY, pW, pH, transform, pPointX, pPointY, pPointAnchor);
    }
}
