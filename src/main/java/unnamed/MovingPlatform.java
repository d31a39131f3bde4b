/*
 * Acts as a map controller rather than a visible actor: it runs a wave of Boss actors and confines
 * the camera while they remain. start reads attributes into instance fields and shared statics and
 * installs the camera bounds; linkActor enrolls actors into the static waveIds and counts the
 * required ones. updateLinks ticks and retires members, adjusts Camera.bounds, checks the player
 * against them, and, once requiredCount is zero, saves the view in lastView and passes control to
 * nextControllerId. Because the settings and lastView are static, the next controller's start can
 * reuse this one's final view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MovingPlatform extends Actor {
  private short nextControllerId;
  private short[] ownBox = new short[4];
  private int requiredCount;
  private int timer;
  /**
   * Actor indices stored as decimal strings; each user converts them back with Integer.parseInt.
   */
  public static Vector waveIds = new Vector();
  private static short moveState;
  private static short resetWave;
  private static short lockX;
  private static short lockY;
  /**
   * Set once the platform's own edge reaches the view in moveState 1; after that the bounds stop
   * following the camera.
   */
  private boolean locked = false;
  private static short[] lastView = new short[4];

  public MovingPlatform() {
    // lastView is static, so this marks the shared saved view as unset (-1) for every instance.
    lastView[3] = -1;
    lastView[2] = -1;
    lastView[1] = -1;
    lastView[0] = -1;
  }

  public final void start() {
    super.reset();
    this.clearFlags(1075838976);
    this.requiredCount = 0;
    this.locked = false;
    moveState = this.getAttr(16409);
    this.nextControllerId = this.getAttr(16412);
    this.timer = this.getAttr(16411);
    resetWave = this.getAttr(16410);
    lockX = this.getAttr(16413);
    lockY = this.getAttr(16414);
    this.ownBox = Actor.readBox(this.actorId, this.ownBox);
    // The edits go to a copy so ownBox keeps the actor's own box for the later intersection tests.
    short[] boxCopy = new short[4];
    // Edits go to a copy so ownBox keeps the actor's own box.
    System.arraycopy(this.ownBox, 0, boxCopy, 0, 4);
    // Reuses the left edge of the view saved by the previous controller, so the camera cannot jump
    // back past it.
    if(lastView[0] >= 0 && lockX == 1) {
      boxCopy[0] = lastView[0];
    }

    // Reuses the saved bottom edge in the same way.
    if(lastView[3] >= 0 && lockY == 1) {
      boxCopy[3] = lastView[3];
    }

    Camera.boundsEnabled = true;
    System.arraycopy(boxCopy, 0, Camera.bounds, 0, 4);
  }

  /**
   * Returns the instance and the shared statics to defaults; waveIds and lastView are static, so
   * this affects every MovingPlatform.
   */
  public final void reset() {
    this.eventId = -1;
    this.spriteId = -1;
    this.clearFlags(1075838976);
    this.nextControllerId = -1;
    this.ownBox = new short[4];
    this.requiredCount = 0;
    this.timer = 0;
    waveIds = new Vector();
    moveState = 0;
    resetWave = 0;
    lockX = 0;
    lockY = 0;
    this.locked = false;
    lastView = new short[4];
    lastView[3] = -1;
    lastView[2] = -1;
    lastView[1] = -1;
    lastView[0] = -1;
  }

  public final void assign(int id) {
    this.actorId = id;
  }

  /**
   * The actor at index must be a Boss, since it is cast without a check.
   */
  public final void linkActor(int index) {
    waveIds.addElement(String.valueOf(index));
    Boss boss = (Boss)game.MainGameCanvas.actors[index];
    if(boss.waveRequired) {
      ++this.requiredCount;
    }

  }

  /**
   * Per-frame update; does nothing while tryStartEvent succeeds, a bonus is active or the player's
   * lastAction is 4.
   */
  public final void updateLinks() {
    boolean eventStarted = tryStartEvent();

    boolean idle;
    if(eventStarted) {
      return;
    } else if(game.MainGameCanvas.bonusActive) {
      return;
    } else if(game.MainGameCanvas.player.lastAction == 4) {
      return;
    } else {
      if(game.MainGameCanvas.player.stats[1] > 0 && waveIds.size() > 0) {
        for(int idx = 0; idx < waveIds.size(); ++idx) {
          int pos = Integer.parseInt((String)waveIds.elementAt(idx));
          short type = ActorData.typeClasses[game.MainGameCanvas.actors[pos].typeId];
          // Only members of class 52 or 201 are ticked, retired and updated.
          if((type == 52 || type == 201) && waveIds.contains(String.valueOf(pos))) {
            Boss member = (Boss)game.MainGameCanvas.actors[pos];
            if(member.awake) {
              member.tick();
            }

            // A member whose last action is 4 and whose animation has flag 4 set leaves the wave;
            // each removal raises bonusLimit and, for a required member, lowers requiredCount.
            if(member.lastAction == 4 && member.animation != null && member.animation.hasFlag(4)) {
              pos = waveIds.indexOf(String.valueOf(pos));
              ++game.MainGameCanvas.bonusLimit;
              waveIds.removeElementAt(pos);
              if(member.waveRequired) {
                --this.requiredCount;
              }
            }

            member.update();
          }
        }

        // In moveState 1, the first time ownBox overlaps the view with its left or top edge at or
        // before the view's, that bound is pinned to the box edge and locked is set.
        if(moveState == 1 && !this.locked && game.GameUtils.rectsIntersect(this.ownBox, Camera.viewRect)) {
          if(lockX == 1 && this.ownBox[0] <= Camera.viewRect[0]) {
            Camera.bounds[0] = this.ownBox[0];
            this.locked = true;
          }

          if(lockY == 1 && this.ownBox[1] <= Camera.viewRect[1]) {
            Camera.bounds[1] = this.ownBox[1];
            this.locked = true;
          }
        }

        // In moveState 0 the left bound follows cameraX every frame, so the camera cannot scroll
        // back left; the bottom bound is pinned to the current view bottom.
        if(Camera.boundsEnabled && moveState == 0) {
          if(lockX == 1) {
            Camera.bounds[0] = (short)Camera.cameraX;
          }

          if(lockY == 1) {
            Camera.bounds[3] = Camera.viewRect[3];
          }
        } else if(moveState == 1 && !this.locked) {
          if(lockX == 1 && this.ownBox[0] > Camera.viewRect[0]) {
            Camera.bounds[0] = (short)Camera.cameraX;
          }

          if(lockY == 1 && this.ownBox[1] > Camera.viewRect[1]) {
            Camera.bounds[1] = (short)Camera.cameraY;
          }
        }

        // The player's box 1 must overlap the bounds; leaving above pushes the player down, and
        // leaving any other way counts as falling out.
        if(lockY == 1) {
          game.MainGameCanvas.player.getBoxAt(1, tmpRectA);
          if(!game.GameUtils.rectsIntersect(Camera.bounds, tmpRectA)) {
            if(tmpRectA[1] < Camera.bounds[1]) {
              // push the player back below the top edge of the bounds
              game.MainGameCanvas.player.posY = Camera.bounds[1] + tmpRectA[3] - tmpRectA[1] << 8;
            } else {
              this.eventId = -1;
              this.spriteId = -1;
              game.MainGameCanvas.player.stats[1] = 0;
              game.MainGameCanvas.switchScene(23);
              Input.clear();
              waveIds.removeAllElements();
            }
          }
        }

        // Reaching the bottom bound has the same effect as falling out above: stats[1] is zeroed,
        // scene 23 starts, input is cleared and the wave is emptied.
        if(lockX == 1) {
          game.MainGameCanvas.player.getBoxAt(1, tmpRectA);
          if(tmpRectA[3] >= Camera.bounds[3]) {
            game.MainGameCanvas.player.stats[1] = 0;
            game.MainGameCanvas.switchScene(23);
            Input.clear();
            waveIds.removeAllElements();
          }
        }
      } else if(game.MainGameCanvas.player.getAttr(16402) == 0) {
        waveIds.removeAllElements();
      }

      // with no required wave members left, remember the view and hand over to the next controller
      if(this.requiredCount <= 0) {
        // Saves the current view so the next start can reuse its left and bottom edges.
        System.arraycopy(Camera.viewRect, 0, lastView, 0, 4);
        // Flag 1075838976 is set only when an event id has been assigned.
        if(this.eventId >= 0) {
          this.setFlag(1075838976);
        }

        idle = true;
      } else {
        idle = false;
      }

      // Hands control to the controller nextControllerId only when no required wave members
      // remain and no event has started.
      if(idle && !tryStartEvent()) {
        // With resetWave 1 the next controller starts with an empty wave; otherwise the remaining
        // members carry over.
        if(resetWave == 1) {
          waveIds = new Vector();
        }

        game.MainGameCanvas.mapControllerId = this.nextControllerId;
        game.MainGameCanvas.initMapController();
      }

      --this.timer;
    }
  }

  public final void draw(Graphics graphics) {
    if(game.MainGameCanvas.bonusActive) {
      return;
    } else {
      for(int idx = 0; idx < waveIds.size(); ++idx) {
        int memberIndex = Integer.parseInt((String)waveIds.elementAt(idx));
        short type = ActorData.typeClasses[game.MainGameCanvas.actors[memberIndex].typeId];
        // Awake members of class 52, 34 or 201 are drawn, in waveIds order.
        if(type == 52 || type == 34 || type == 201) {
          Boss boss = (Boss)game.MainGameCanvas.actors[memberIndex];
          if(boss.awake) {
            boss.draw(graphics);
          }
        }
      }

    }
  }
}
