package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An AnimationBase placed in the world: it keeps a position and draws its current frame there,
 * mirrored when its direction is -1 (facing left).
 */
public final class Animation extends AnimationBase {
  public int x;

  public int y;

  /**
   * Direction starts at 0, which builds the boxes and draws the frame unmirrored.
   */
  public Animation(AnimSet set, int x, int y) {
    super(set);
    this.x = x;
    this.y = y;
  }

  /**
   * Also starts the given action at once.
   */
  public Animation(AnimSet set, int x, int y, int actionId) {
    this(set, x, y);
    // setAction reads the bank at once, so the set must not be null here.
    setAction(actionId);
  }

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void setY(int y) {
    this.y = y;
  }

  /**
   * Draws the current frame at the world position, less the camera. A null suit uses the bank's
   * own parts.
   */
  public final void paint(Graphics g, short[] suit) {
    drawFrame(g, this.actionId, this.sequence, this.x - Camera.cameraX, this.y - Camera.cameraY, getDirection() == -1, suit);
  }

  /**
   * Draws the current frame with the position taken as a screen position (dialog portraits).
   */
  public final void paint(Graphics g) {
    drawFrame(g, this.actionId, this.sequence, this.x, this.y, getDirection() == -1, null);
  }

  /**
   * Lets go of the bank; the set itself is shared and released by its owner.
   */
  public final void release() {
    // After this the object must not be drawn or updated, because both read the bank.
    this.bank = null;
  }
}
