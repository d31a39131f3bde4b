package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Ve mot vung (pX, pY, pW, pH) cua anh tai (pPointX, pPointY) voi phep bien doi pTransform (0..7). */
public interface RegionPainter {
    /**
     * Transform codes follow the 0..7 table in Module's data layout.
     */
    void drawRegion(Graphics g, Image img, int pX, int pY, int pW, int pH,
            int pPointX, int pPointY, int pPointAnchor, int pTransform);
}
