package unnamed;

import game.GameUtils;
import game.RegionDrawer;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sheet of frames: frame i is the rectangle x, y, w, h at frames[i * 4]. It is drawn from the
 * image of the current variant, or as a rectangle of the module's colour when that image is
 * missing (or the module was released).
 *
 * Layout of /bin/animation.bin, read by AnimSet.loadAll, AnimSet.readData and Module.read. All
 * numbers are big-endian, as DataInputStream reads them (short = 2 bytes, int = 4 bytes, byte = 1).
 *
 *   short animCount                 number of AnimSet records
 *   short moduleCount               number of Module records
 *   int   animOffsets[animCount+1]  byte offset of each AnimSet record counted from the first one
 *                                   (animOffsets[0] = 0, the last entry = total size of the records);
 *                                   only differences are used, to skip unwanted records
 *   AnimSet record, animCount times
 *   int   moduleOffsets[moduleCount+1]  the same for the Module records, counted from the first one
 *   Module record, moduleCount times
 *
 * AnimSet record (AnimSet.readData, in this order):
 *   short F                         number of module slots the set uses
 *   short slotModules[F]            module id of each slot (index into the module table)
 *   F times: short n, short[n]      slot parts (read and kept, not used when drawing)
 *   F times: byte n (0..127), short suitModules[n]   module ids of the slot's suits 1..n
 *   short I, int frameRefs[I]       frame refs: module id (one of slotModules) << 16 | frame index in it
 *   short T                         number of frames
 *   byte  frameBoxRows[2T]          per frame: row of bodyBoxes, row of attackBoxes
 *   byte  framePieceCounts[T]       per frame: number of pieces
 *   short framePieceStarts[T+1]     per frame: index of its first piece in pieces
 *   short P, int pieces[P]          pieces: bits 28-30 transform, bits 18-27 index into frameRefs,
 *                                   bits 9-17 x and bits 0-8 y (signed 9-bit, pixels from the
 *                                   anchor to the piece's top left). Transform codes index
 *                                   RegionDrawer's table: 0 none, 1 rot270, 2 rot180, 3 rot90,
 *                                   4 mirror, 5 mirror+rot180, 6 mirror+rot90, 7 mirror+rot270
 *   short A                         number of actions
 *   byte  actionMotions[A]          per action: motion record index into motions
 *   byte  actionStepCounts[A]       per action: number of steps
 *   short actionStepStarts[A+1]     per action: index of its first step in steps (2 shorts a step)
 *   short S, short steps[2S]        per step: frame (bits 0-9) | duration (bits 10-14, in update
 *                                   calls), then a segment word (0 = none): nibbles, low first, next
 *                                   action, frame param, offset, type (AnimationBase.getNextAction ...)
 *   short MA, short MB              numbers of rows of bodyBoxes and attackBoxes
 *   short bodyBoxes[4MA], short attackBoxes[4MB]   boxes: left, top, right, bottom relative to the anchor
 *   short E, byte motions[5E]       motion records: velX, velY, accX, accY, one unused byte
 *
 * Module record (Module.read):
 *   byte  V                         number of image variants
 *   V times: UTF name               writeUTF string; the image is /bin/NAME.png (GameUtils.loadImage)
 *   int   color                     0xRRGGBB of the stand-in rectangle for a missing image
 *   short N                         number of frames
 *   N times: short x, y, w, h       frame rectangle within the image
 */
public final class Module {
  private Image[] images;

  private int variant;

  private int color;

  private short[] frames;

  /**
   * Frame i uses frames[4i..4i+3]; an index at or past the frame count throws
   * ArrayIndexOutOfBoundsException.
   */
  public final void drawFrame(Graphics g, int frameIndex, int x, int y, int anchor, int transform) {
    int fx = this.frames[frameIndex << 2];
    int fy = this.frames[(frameIndex << 2) + 1];
    int fw = this.frames[(frameIndex << 2) + 2];
    int fh = this.frames[(frameIndex << 2) + 3];
    Image image = null;
    // A variant past the image list (e.g. variant 2 with two images) or a released module falls
    // back to the colour rectangle.
    if (this.images != null && this.variant < this.images.length) {
      image = this.images[this.variant];
    }
    if (image != null) {
      RegionDrawer.getInstance().drawRegion(g, image, fx, fy, fw, fh, x, y, anchor, transform);
      return;
    }
    // The stand-in is placed top-left at x, y, the anchor every caller passes (20), under the same
    // clip RegionDrawer sets. Transforms 1, 3, 6 and 7 turn the frame on its side.
    g.setClip(0, 0, MapRenderer.bufferWidth, MapRenderer.bufferHeight);
    g.setColor(this.color);
    // Sideways transforms swap width and height: a 10x20 frame under transform 1 fills 20 wide and
    // 10 high.
    if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
      g.fillRect(x, y, fh, fw);
    } else {
      g.fillRect(x, y, fw, fh);
    }
  }

  /**
   * Width and height are as stored, before any transform.
   */
  public final int getFrameWidth(int frameIndex) {
    return this.frames[(frameIndex << 2) + 2];
  }

  public final int getFrameHeight(int frameIndex) {
    return this.frames[(frameIndex << 2) + 3];
  }

  /**
   * Makes this module stand in for base (a suit, or base itself): it is cut like base, so the
   * set's frame indices fit, and it draws with its image number variant.
   */
  public final void applyPart(Module base, int variant) {
    // The frame array is shared with base, not copied; the images stay this module's own.
    this.frames = base.frames;
    this.variant = variant;
  }

  /**
   * Drops the images; a released module draws stand-in rectangles until it is read again.
   */
  public final void release() {
    this.images = null;
  }

  public static Module read(DataInputStream stream) throws IOException {
    Module module = new Module();
    // The variant count is a signed byte, so it must be 0..127; a negative count throws
    // NegativeArraySizeException.
    module.images = new Image[stream.readByte()];
    for (int i = 0; i < module.images.length; ++i) {
      module.images[i] = GameUtils.loadImage(stream.readUTF());
    }
    module.color = stream.readInt();
    // Each frame is four shorts, so 3 frames read 12 shorts.
    module.frames = new short[stream.readShort() << 2];
    for (int i = 0; i < module.frames.length; ++i) {
      module.frames[i] = stream.readShort();
    }
    return module;
  }
}
