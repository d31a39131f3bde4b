/*
 * Runs the per-tick behaviour of one actor class that covers many level objects, chosen on each
 * update by ActorData.typeClasses[typeId]. reset() sets SF_INIT_PENDING. The next update() then
 * loads that class's props through getAttr into timers[] or stats[]. Later ticks step a small
 * state machine keyed on lastAction and animId. Most branches read or write MainGameCanvas.player,
 * Camera and the world tile set, so they share that global state with the player code.
 * tickCounter, raycastActor and raycastHit time repeated steps and cast rays. A ray stops at a
 * solid tile, at the camera view edge or at the first actor. draw() paints a chain of rope
 * segments for class 32 and hands every other class to the superclass.
 */
package unnamed;

import game.Debug;
import game.GameUtils;
import game.MainGameCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Positions and velocities here are in 1/256 pixel units. Shifting right by 8 gives whole pixels,
 * as the map-edge and 16-pixel tile checks below show.
 */
public final class StateActor extends Actor
{
  /**
   * Set by reset() and tested first by each class branch of update(), which loads its props and
   * clears it. That first tick usually does nothing else.
   */
  private static final int SF_INIT_PENDING = 1074266112;

  // getAttr key of prop 15 (0x4000 | 15), the first prop the types below read for their own
  // setting; the keys after it (16400, 16401 ...) read props 16, 17 and on.
  private static final int FIRST_TYPE_PROP = 16399;

  /**
   * These are slot indexes into timers[]. Each class in update() gives the slots its own meaning,
   * so the names fit only some cases, and the code is best read by index.
   */
  private static final int TIMER_AI_STATE = 0;
  private static final int TIMER_SCAN_COUNT = 1;
  private static final int TIMER_SCAN_RANGE = 2;
  private static final int TIMER_MOVEMENT_MODE = 3;
  private static final int TIMER_ANGLE = 4;
  private static final int TIMER_TARGET = 5;
  private static final int TIMER_STAT_0 = 6;
  private static final int TIMER_STAT_1 = 7;
  private static final int TIMER_STAT_2 = 8;
  private static final int TIMER_STAT_3 = 9;

  /**
   * Stays at -1 until the first tickCounter() call. One counter serves every timed step of this
   * actor, so a reset after one wait starts the next wait from zero.
   */
  private int idleTicks = -1;
  /**
   * Hold the last sample point reached by raycastHit(), in 1/256 pixel units. raycastActor() uses
   * them as the end of the drawn beam.
   */
  private int hitX;
  private int hitY;

  /**
   * Only the first byte of each row is read. Class 26 uses rows 0, 3 and 4, which give animation
   * ids 0, 2 and 4.
   */
  private static final byte[][] stateTable = {
    {0},
    {1},
    {1},
    {2},
    {4},
    {3}
  };
  // Row 1: a pickup of kind k (timers[0]) idles in action 10 + 3k, the ones its collection tests.
  private byte[][] stepTable = {new byte[0], {10}};
  /**
   * This flag is static, so every class-29 actor shares one link state. Each such actor clears it
   * on its init tick.
   */
  private static boolean linkActive;
  /**
   * These static values grow the class-33 cursor's speed by 256 per tick on each held axis, up to
   * ±2304. Releasing the axis resets them to 0.
   */
  private static int aimX;
  private static int aimY;
  private static boolean debugFlag = false;

  /**
   * reset() must run before an update() can reload props, because the init blocks only run while
   * SF_INIT_PENDING is set.
   */
  public final void reset()
  {
    // For actors with type flag 8, motion is reset and moveFlags bits 0x1000001 are set before the
    // superclass reset runs.
    if (hasTypeFlag(8))
    {
      resetMotion();
      moveFlags |= 0x1000001;
    }
    super.reset();
    setFlag(SF_INIT_PENDING);
  }

  /**
   * Returns false, and does nothing class-specific, when the superclass update fails. Otherwise it
   * runs one class branch and returns true.
   */
  public final boolean update()
  {
    if (!super.update()) {
      return false;
    }
    // Several different typeIds can map to one class value, and the switch below is keyed on that
    // class.
    short type = ActorData.typeClasses[this.typeId];

    typeSwitch:
    switch (type) {
    // Class 3 is a camera region. It can lock the camera axes while the player is inside, or widen
    // the camera bounds while the region is in view. If a target list is given, the region
    // releases the camera and despawns once every target is dead.
    case 3:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        // This loads ten consecutive props (15 to 24) into timers 0 to 9. Slots 0 and 1 lock X and
        // Y, slots 2 and 3 hold two 4-bit camera fields, slot 4 picks bounds mode and slot 5
        // enables the target list. Slots 6 to 9 hold up to four actor ids.
        self.timers[TIMER_AI_STATE] = self.getAttr(FIRST_TYPE_PROP);
        self.timers[TIMER_SCAN_COUNT] = self.getAttr(16400);
        self.timers[TIMER_SCAN_RANGE] = self.getAttr(16401);
        self.timers[TIMER_MOVEMENT_MODE] = self.getAttr(16402);
        self.timers[TIMER_ANGLE] = self.getAttr(16403);
        self.timers[TIMER_TARGET] = self.getAttr(16404);
        self.timers[TIMER_STAT_0] = self.getAttr(16405);
        self.timers[TIMER_STAT_1] = self.getAttr(16406);
        self.timers[TIMER_STAT_2] = self.getAttr(16407);
        self.timers[TIMER_STAT_3] = self.getAttr(16408);
        self.clearFlags(SF_INIT_PENDING);
      }

      if (self.timers[TIMER_TARGET] != 0) {
        int allGone = 1;
        for (int i = 0; i < 4; i++) {
          Actor target;
          // A negative id skips that slot. An actor still counts as alive only if acquire returns
          // it and its stats[1] is above zero, so a single living target keeps the region active.
          if ((self.timers[TIMER_STAT_0 + i] >= 0) && ((target = Actor.acquire(self.timers[TIMER_STAT_0 + i], false)) != null) && (target.stats[1] > 0)) {
            allGone = 0;
            break;
          }
        }
        // When every listed actor is gone or dead, the camera bounds and camera lock are released
        // and the region removes itself. Zeroing both axes keeps a later tick from locking again.
        if (allGone != 0) {
          Camera.boundsEnabled = false;
          self.despawn(false);
          cameraMode = 0;
          self.timers[TIMER_AI_STATE] = 0;
          self.timers[TIMER_SCAN_COUNT] = 0;
          break;
        }
      }
      // In bounds mode the player is not tested at all. What matters is whether the region's box
      // meets the camera view rectangle.
      if (self.timers[TIMER_ANGLE] != 0)
      {
        if (GameUtils.rectsIntersect(Camera.viewRect, Actor.readBox(self.actorId, Actor.tmpRectA))) {
          if (!Camera.boundsEnabled)
          {
            // The bounds are copied only on the tick they first become enabled, so later ticks
            // keep the first rectangle. It is widened by one screen width on the left (index 0)
            // and right (index 2) edges.
            System.arraycopy(Actor.tmpRectA, 0, Camera.bounds, 0, 4);
            Camera.bounds[0] -= Screen.width;
            Camera.bounds[2] += Screen.width;
          }
          Camera.boundsEnabled = true;
          // This break skips the animation-id write at the end. A region in view in bounds mode
          // leaves the top byte of cameraMode alone, but one out of view still ORs it in.
          break;
        }
      }
      else
      {
        // In lock mode, box 1 of the player is tested against the region's placed box.
        Actor.readBox(self.actorId, Actor.tmpRectA);
        MainGameCanvas.player.getBoxAt(1, Actor.tmpRectB);
        if (!GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB)) {
          // When the player leaves the region, the camera mode is cleared only for a region that
          // sets a lock and has no target list.
          if ((self.timers[TIMER_TARGET] == 0) && ((self.timers[TIMER_AI_STATE] != 0) || (self.timers[TIMER_SCAN_COUNT] != 0))) {
            cameraMode = 0;
          }
          break;
        }
        if ((self.timers[TIMER_AI_STATE] == 0) && (self.timers[TIMER_SCAN_COUNT] == 0)) {
          // With neither axis locked, timers 2 and 3 are packed into the camera mode as two 4-bit
          // fields, at bit 8 and bit 0.
          cameraMode = cameraMode | (self.timers[2] & 0xF) << 8 | self.timers[3] & 0xF;
        } else if ((self.timers[TIMER_AI_STATE] != 0) && (self.timers[TIMER_SCAN_COUNT] != 0)) {
          // With both axes locked, the camera is pinned to the region's own position in pixels.
          // Each single-axis branch below pins only its axis and sets its own mode bit.
          cameraLockX = self.posX >> 8; cameraLockY = self.posY >> 8;
          cameraMode |= 0x8000000;
        } else if (self.timers[TIMER_AI_STATE] != 0) {
          cameraMode |= 0x2000000;
          cameraLockX = (self.posX >> 8);
        } else if (self.timers[TIMER_SCAN_COUNT] != 0) {
          cameraMode |= 0x4000000;
          cameraLockY = (self.posY >> 8);
        }
      }
      // The animation id goes into the top byte of the camera mode.
      cameraMode |= self.animId << 24;
      break;
    }
    // Class 21 is a platform that runs back and forth between two bounds on one axis. Modes 0 and
    // 1 move on Y and modes 2 and 3 move on X. timers[6] is the low bound, timers[5] the high
    // bound and timers[7] the current direction.
    case 21:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        self.clearFlags(SF_INIT_PENDING);
        self.timers[TIMER_AI_STATE] = self.getAttr(FIRST_TYPE_PROP);
        self.timers[TIMER_SCAN_COUNT] = self.getAttr(16400);
        self.timers[TIMER_SCAN_RANGE] = self.getAttr(16401);
        self.timers[TIMER_MOVEMENT_MODE] = self.getAttr(16402);
        self.timers[TIMER_ANGLE] = self.getAttr(16403);

        // This example uses mode 1 with prevY at 100 pixels and a range (timers[2]) of 40. It
        // gives direction +1, low bound 100 and high bound 140. Mode 0 with the same numbers gives
        // direction -1, high bound 100 and low bound 60. A mode outside 0 to 3 sets none of these
        // slots.
        if (self.timers[TIMER_MOVEMENT_MODE] == 0) {
          self.timers[TIMER_STAT_1] = -1;
          self.timers[TIMER_TARGET] = (self.prevY >> 8);
          self.timers[TIMER_STAT_0] = ((self.prevY >> 8) + self.timers[TIMER_SCAN_RANGE] * self.timers[TIMER_STAT_1]);
        } else if (self.timers[TIMER_MOVEMENT_MODE] == 1) {
          self.timers[TIMER_STAT_1] = 1;
          self.timers[TIMER_STAT_0] = (self.prevY >> 8);
          self.timers[TIMER_TARGET] = ((self.prevY >> 8) + self.timers[TIMER_SCAN_RANGE] * self.timers[TIMER_STAT_1]);
        } else if (self.timers[TIMER_MOVEMENT_MODE] == 2) {
          self.timers[TIMER_STAT_1] = -1;
          self.timers[TIMER_TARGET] = (self.prevX >> 8);
          self.timers[TIMER_STAT_0] = ((self.prevX >> 8) + self.timers[TIMER_SCAN_RANGE] * self.timers[TIMER_STAT_1]);
        } else if (self.timers[TIMER_MOVEMENT_MODE] == 3) {
          self.timers[TIMER_STAT_1] = 1;
          self.timers[TIMER_STAT_0] = (self.prevX >> 8);
          self.timers[TIMER_TARGET] = ((self.prevX >> 8) + self.timers[TIMER_SCAN_RANGE] * self.timers[TIMER_STAT_1]);
        }

        self.setAction(0);
        break;
      }
      // onTouch runs every tick after init, before the platform moves.
      MainGameCanvas.player.onTouch(self);
      self.actionTimer += self.getSpeedLevel();

      switch (self.lastAction) {
      case 0:
        // With timers[0] equal to 1, the platform starts on its own once actionTimer passes
        // timers[4] times getSpeedLevel(). Since actionTimer grows by getSpeedLevel() each tick,
        // that is about timers[4] ticks.
        if (self.timers[TIMER_AI_STATE] == 1) {
          if (self.actionTimer > self.timers[TIMER_ANGLE] * self.getSpeedLevel()) {
            self.setAction(1);

            // Any mode other than 0 or 1 moves on X. Speed is |timers[1]| pixels in the current
            // direction. For example, timers[1] = 3 with direction -1 gives velY = -768.
            if ((self.timers[TIMER_MOVEMENT_MODE] != 1) && (self.timers[TIMER_MOVEMENT_MODE] != 0)) {
              self.velX = (Math.abs(self.timers[TIMER_SCAN_COUNT]) * self.timers[TIMER_STAT_1] << 8);
              break;
            }
            self.velY = (Math.abs(self.timers[TIMER_SCAN_COUNT]) * self.timers[TIMER_STAT_1] << 8);
          }
          break;
        }
        // With timers[0] equal to 0, the platform waits until the player stands on it, or until
        // its position differs from its previous one. Any other timers[0] value keeps it in action
        // 0.
        if ((self.timers[TIMER_AI_STATE] == 0) && ((MainGameCanvas.player.partner == self) || (self.prevY != self.posY) || (self.prevX != self.posX)))
        {
          self.setAction(1);

          if ((self.timers[TIMER_MOVEMENT_MODE] != 1) && (self.timers[TIMER_MOVEMENT_MODE] != 0)) {
            self.velX = (Math.abs(self.timers[TIMER_SCAN_COUNT]) * self.timers[TIMER_STAT_1] << 8);
            break;
          }
          self.velY = (Math.abs(self.timers[TIMER_SCAN_COUNT]) * self.timers[TIMER_STAT_1] << 8);
        }
        break;
      // Only action 1 applies velocity. On reaching a bound the platform is clamped to it, the
      // direction flips and it goes back to waiting, so the next start heads the other way.
      case 1:
        self.applyVelocity();
        if (self.timers[TIMER_STAT_1] == 1) {
          if ((self.timers[TIMER_MOVEMENT_MODE] != 1) && (self.timers[TIMER_MOVEMENT_MODE] != 0))
          {
            if (self.posX >= self.timers[TIMER_TARGET] << 8) {
              self.posX = (self.timers[TIMER_TARGET] << 8);
              self.timers[TIMER_STAT_1] = -self.timers[TIMER_STAT_1];
              self.setAction(0);
            }
            break;
          }
          if (self.posY >= self.timers[TIMER_TARGET] << 8) {
            self.posY = (self.timers[TIMER_TARGET] << 8);
            self.timers[TIMER_STAT_1] = -self.timers[TIMER_STAT_1];
            self.setAction(0);
          }
          break;
        }
        if ((self.timers[TIMER_MOVEMENT_MODE] != 1) && (self.timers[TIMER_MOVEMENT_MODE] != 0))
        {
          if (self.posX <= self.timers[TIMER_STAT_0] << 8) {
            self.posX = (self.timers[TIMER_STAT_0] << 8);
            self.timers[TIMER_STAT_1] = -self.timers[TIMER_STAT_1];
            self.setAction(0);
          }
          break;
        }
        if (self.posY <= self.timers[TIMER_STAT_0] << 8) {
          self.posY = (self.timers[TIMER_STAT_0] << 8);
          self.timers[TIMER_STAT_1] = -self.timers[TIMER_STAT_1];
          self.setAction(0);
        }
        break;
      default:
        break;
      }
      // carry the player standing on the platform
      if ((MainGameCanvas.player.partner != null) && (MainGameCanvas.player.partner == self))
      {
        // The player is kept on the platform by setting its Y from the platform's position plus
        // the animation's boxes[1] offset.
        MainGameCanvas.player.posY = (self.posY + (self.animation.boxes[1] << 8));

        if ((self.timers[TIMER_MOVEMENT_MODE] == 2) || (self.timers[TIMER_MOVEMENT_MODE] == 3)) {
          MainGameCanvas.player.extraMoveX = self.velX;
        }
        // Horizontal motion is passed to the player through extraMoveX. While the platform waits
        // in action 0 it is zeroed, so a stopped platform does not push the player.
        if (self.lastAction == 0) {
          MainGameCanvas.player.extraMoveX = 0;
        }
      }
      break;
    }
    // Class 22 is a platform that is solid until the player has stood on it long enough. Then it
    // plays its animations, clears its tiles and keeps moving. timers[0] (prop 16) sets the wait.
    case 22:
    {
      final int STAT_POSX = 16400;
      final int STAT_POSY = 16401;
      StateActor self = this;

      if (self.hasFlag(SF_INIT_PENDING)) {
        self.clearFlags(SF_INIT_PENDING);
        self.timers[TIMER_AI_STATE] = self.getAttr(STAT_POSX);
        self.timers[TIMER_SCAN_COUNT] = self.getAttr(STAT_POSY);
        self.timers[TIMER_SCAN_RANGE] = 20;

        self.getBoxAt(1, Actor.tmpRectB);
        // Marks the tiles under box 1 with value 10. In raycastHit a tile of 10 or more stops
        // rays, so while marked the platform also blocks beams.
        MainGameCanvas.worldMap.tileSet.setRegion(Actor.tmpRectB, 10, true);
        self.setAction(0);
        break;
      }
      PlayerHero player = MainGameCanvas.player;

      switch (self.lastAction) {
      case 0:
        // Time only builds up while the player is on top. Leaving does not reset the count in
        // action 0.
        if (self.overlapsAbove(player)) {
          self.actionTimer += self.getSpeedLevel();
          if (self.actionTimer > self.timers[TIMER_AI_STATE] * self.getSpeedLevel()) {
            self.setAction(1);
            self.setAnim(1);
          }
        }
        break;
      case 1:
        // Once animation flag 4 is set, the player stepping off resets the count. The second wait
        // then starts over.
        if (self.animation.hasFlag(4)) {
          if (self.overlapsAbove(player)) {
            self.actionTimer += self.getSpeedLevel();
            if (self.actionTimer > self.timers[TIMER_AI_STATE] * self.getSpeedLevel()) {
              self.setAction(2);
              self.setAnim(1);
              self.animation.setFlag(8);
            }
          } else {
            self.actionTimer = 0;
          }
        }
        break;
      // After about 10 more ticks the tiles are set back to -1, so they stop blocking, and the
      // platform moves on its own in action 3.
      case 2:
        self.actionTimer += self.getSpeedLevel();
        if (self.actionTimer > 10 * self.getSpeedLevel()) {
          self.getBoxAt(1, Actor.tmpRectB);
          MainGameCanvas.worldMap.tileSet.setRegion(Actor.tmpRectB, -1, false);
          self.setAction(3);
          self.setAnim(2);
        }
        break;
      case 3:
        self.actionTimer += self.getSpeedLevel();
        self.move();
        if (self.animation.hasFlag(4)) {
          self.animation.setFlag(8);
        }
        break;
      default:
        break;
      }
      break;
    }
    // Class 23 launches the player upward when the player lands on it as partner.
    case 23:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        self.clearFlags(SF_INIT_PENDING);
        break;
      }
      PlayerHero player = MainGameCanvas.player;

      MainGameCanvas.player.onTouch(self);

      switch (self.lastAction) {
      case 0:
        if ((self.animId == 1) &&
          (self.animation.hasFlag(4))) {
          self.setAction(1);
        }
        // The launch puts the player in state 6 with velY -7936, which is 31 pixels per tick
        // upward. The spring's own animation 1 is what returns it to action 1 on a later tick.
        if ((self.overlapsAbove(player)) && (player.partner == self)) {
          self.setAnim(1);
          player.setState(6, -1, true);
          player.animation.setFlag(8);
          player.velY = -7936;
        }
        break;
      // The spring stays in action 1 until the player's animation sets flag 4. Then it re-arms
      // with animation 0.
      case 1:
        if (player.animation.hasFlag(4)) {
          self.setAction(0);
          self.setAnim(0);
        }
        break;
      default:
        break;
      }
      break;
    }
    // Class 24 casts rays. timers[0] picks the mode: 0 or 1 sweeps one ray, 2 spins a fan of rays,
    // and 3 or 4 fires a straight beam. Any other value does nothing after init.
    case 24:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        self.clearFlags(SF_INIT_PENDING);

        // Props 15 to 22 go into timers 0, 1, 2, 5, 7, 6, 8 and 9 in that order. timers[3] and
        // timers[4] are not loaded.
        self.timers[TIMER_AI_STATE] = self.getAttr(FIRST_TYPE_PROP);
        self.timers[TIMER_SCAN_COUNT] = self.getAttr(16400);
        self.timers[TIMER_SCAN_RANGE] = self.getAttr(16401);
        self.timers[TIMER_TARGET] = self.getAttr(16402);
        self.timers[TIMER_STAT_1] = self.getAttr(16403);
        self.timers[TIMER_STAT_0] = self.getAttr(16404);
        self.timers[TIMER_STAT_2] = self.getAttr(16405);
        self.timers[TIMER_STAT_3] = self.getAttr(16406);

        self.setAnim(1);
      }

      // Animation 0 is never kept, so the emitter always shows 1 or a later animation.
      if (self.animId == 0) {
        self.setAnim(1);
      }

      if ((self.timers[TIMER_AI_STATE] != 0) && (self.timers[TIMER_AI_STATE] != 1)) {
        if (self.timers[TIMER_AI_STATE] == 2) {
          if (self.timers[TIMER_TARGET] > 0) {
            // There are timers[5] rays spread evenly from angle timers[4]. With 3 rays the step is
            // 120, so rays go at a, a+120 and a+240. A count of 0 or less casts nothing.
            final int ANG_INC = 360 / self.timers[TIMER_TARGET];
            for (int i = 0; i < self.timers[TIMER_TARGET]; i++) {
              self.raycastActor(GameUtils.circleArc(1, self.timers[TIMER_ANGLE] + ANG_INC * i), -GameUtils.circleArc(0, self.timers[TIMER_ANGLE] + ANG_INC * i), true, 16737677);
            }

            self.timers[TIMER_ANGLE] += self.timers[TIMER_STAT_0];

            // After adding the spin step (timers[6]), these two tests bring the angle back into 0
            // to 359 for a step under 360 in size. For example, 350 + 15 = 365 becomes 5, and 0 -
            // 10 becomes 350.
            if (self.timers[TIMER_ANGLE] <= 0) self.timers[TIMER_ANGLE] += 360;
            if (self.timers[TIMER_ANGLE] >= 360) self.timers[TIMER_ANGLE] -= 360;
          }
          break;
        }
        if ((self.timers[TIMER_AI_STATE] != 3) && (self.timers[TIMER_AI_STATE] != 4)) {
          break;
        }
        self.actionTimer++;

        // With timers[2] at 0 the beam blinks. Animation 1 lasts until actionTimer passes
        // timers[8], then animation 2 plays, then animation 3 lasts timers[9] ticks. The breaks in
        // animations 1 and 2 mean a ray is cast only from animation 3 on. Any other timers[2]
        // value fires every tick.
        if (self.timers[TIMER_SCAN_RANGE] == 0) {
          if (self.animId == 1) {
            if (self.actionTimer > self.timers[TIMER_STAT_2])
              self.setAnim(2);
            break;
          }
          if (self.animId == 2) {
            if (self.animation.hasFlag(4)) {
              self.actionTimer = 0;
              self.setAnim(3);
            }
            break;
          }
          if ((self.animId == 3) && (self.actionTimer > self.timers[TIMER_STAT_3])) {
            self.actionTimer = 0;
            self.setAnim(1);
          }
        }

        int cx = 0;
        int cy = 0;

        // Mode 3 builds a horizontal step of 256 and mode 4 a vertical one. The sign of each is
        // set by flag -2147483647.
        if (self.timers[TIMER_AI_STATE] == 3) {
          if (self.hasFlag(-2147483647)) cx = -256;
          else cx = 256;
          cy = 0;
        }
        else if (self.timers[TIMER_AI_STATE] == 4) {
          cx = 0;
          if (self.hasFlag(-2147483647)) cy = -256;
          else cy = 256;
        }
        // A color of -1 draws nothing in raycastActor, so the beam line shows only on ticks where
        // actionTimer is odd. The ray is still cast every tick.
        self.raycastActor(self.hasFlag(-2147483647) ? -cx : cx, cy, true, (self.actionTimer & 0x1) == 0 ? -1 : 16711680);
        break;
      }

      // In modes 0 and 1, timers[4] moves one unit per tick between -timers[1] and +timers[1], and
      // the ray direction is (timers[4], timers[7]). No ray is cast while the sweep sits on an
      // end.
      if ((self.timers[TIMER_ANGLE] != -self.timers[TIMER_SCAN_COUNT]) && (self.timers[TIMER_ANGLE] != self.timers[TIMER_SCAN_COUNT])) {
        self.raycastActor(self.timers[TIMER_ANGLE], self.timers[TIMER_STAT_1], true, 65280);
      } else {
        // At an end the sweep waits timers[2] ticks showing animation 2. Then it shows animation 3
        // and picks a direction from the sign of timers[4]. That same tick already steps away from
        // the end.
        if (!self.tickCounter(self.timers[TIMER_SCAN_RANGE])) {
          if (self.animId != 2) self.setAnim(2);
          break;
        }
        if (self.animId != 3) self.setAnim(3);
        self.timers[TIMER_MOVEMENT_MODE] = (self.timers[TIMER_ANGLE] > 0 ? 1 : 0);
      }

      // For example, with timers[1] = 10 the sweep runs 0, 1 ... 10, pauses, then runs 9, 8 ...
      // -10, pauses, and turns back.
      if (self.timers[TIMER_MOVEMENT_MODE] == 1) {
        self.timers[TIMER_ANGLE]--;
        break;
      }
      self.timers[TIMER_ANGLE]++;
      break;
    }
    // Class 25 is a rail region. The whole case is skipped while the player is already on a rail,
    // so the first region the player enters holds the rail. No region here clears onRail once it
    // is set.
    case 25:
      if (!MainGameCanvas.player.onRail) {
        StateActor self = this;
        if (self.hasFlag(SF_INIT_PENDING)) {
          self.clearFlags(SF_INIT_PENDING);
        }

        PlayerHero player = MainGameCanvas.player;

        Actor.readBox(self.actorId, Actor.tmpRectA);
        player.getBoxAt(1, Actor.tmpRectB);
        if (GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB))
        {
          player.onRail = true;
          player.railY = self.posY;

          // The rail's X limits are the region's left and right edges, converted to 1/256 units.
          player.minX = (Actor.tmpRectA[0] << 8);
          player.maxX = (Actor.tmpRectA[2] << 8);
          break;
        }
        player.onRail = false;
      }
      break;
    // Class 26 takes hits and plays a death. On death it can shake the screen, emit effects, hurt
    // the player, despawn and spawn one actor. move() runs on every tick, init included, unless
    // the actor despawns.
    case 26:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        self.clearFlags(SF_INIT_PENDING);

        // stats[1] and stats[2] both start at prop 15. stats[1] is what the hit and death tests
        // read.
        self.stats[2] = (self.stats[1] = self.getAttr(FIRST_TYPE_PROP));
        self.stats[5] = self.getAttr(16401);
        self.timers[2] = self.getAttr(16403);
        self.timers[3] = self.getAttr(16404);
        self.timers[4] = self.getAttr(16405);

        // When prop 16 equals 1, both timers[0] (despawn when the death animation ends) and
        // timers[1] (resolve partner collision while dying) are switched on.
        if (self.getAttr(16400) == 1) self.timers[0] = 1;
        if (self.getAttr(16400) == 1) self.timers[1] = 1;
        if (self.hasTypeFlag(8)) self.applyGravityStep();
        self.setAction(0);
      } else {
        // Flag 1074790400 is handled once and then cleared. An actor still alive, and not already
        // in animation 2, goes to the hurt action 3. An actor with stats[1] at zero or below goes
        // to the death action 4. A hit during animation 2 on a living actor changes nothing.
        if (self.hasFlag(1074790400)) {
          if ((self.animId != stateTable[3][0]) && (self.stats[1] > 0)) {
            self.setAction(3);
            self.setAnim(stateTable[3][0]);
          } else if (self.stats[1] <= 0) {
            self.setAction(4);
            self.setAnim(stateTable[4][0]);
          }
          self.clearFlags(1074790400);
        }

        switch (self.lastAction) {
        case 3:
          if (self.animation.hasFlag(4)) {
            self.setAction(0);
            self.setAnim(stateTable[0][0]);
          }
          break;
        // The shake restarts only after the previous one has run out, so it lasts as long as
        // action 4 does.
        case 4:
          if (EffectManager.shakeTicks <= 0) {
            EffectManager.setShake(3, 500);
          }
          if ((self.animId == stateTable[4][0]) &&
            (!self.animation.hasFlag(4))) {
            int i = self.getFrameOffset() + 16;

            self.getAltBox(2, Actor.tmpRectA);
            // Effects are spawned only while the death animation is still playing. Box 2 must also
            // be more than a single point. They come from box 2's corner at indexes 2 and 3, using
            // effect index getFrameOffset() + 16.
            if ((Actor.tmpRectA[0] != Actor.tmpRectA[2]) || (Actor.tmpRectA[1] != Actor.tmpRectA[3])) {
              MainGameCanvas.bulletManager.spawnBullets(SpriteIds.effects[i], (self.posX >> 8) + Actor.tmpRectA[2], (self.posY >> 8) + Actor.tmpRectA[3], self.hasFlag(-2147483647), (short)2);
            }
          }

          // Breaking out of typeSwitch skips move() on the despawn tick. Without timers[0],
          // animation flag 8 is set on every tick instead, and the actor stays.
          if (self.timers[0] == 1) {
            if (self.animation.hasFlag(4)) {
              self.despawn(false);
              break typeSwitch;
            }
          }
          else self.animation.setFlag(8);

          self.attackPlayer();

          if (self.timers[1] == 1) self.resolvePartnerCollision();

          // The spawn happens once. timers[2] names the class to spawn, and setting it to -1 stops
          // repeats on later death ticks. The new actor appears 5 pixels (1280 units) above and
          // gets timers[1] from timers[3] and timers[0] from timers[4].
          if (self.timers[2] > 0)
          {
            int spawnType = self.timers[2];
            int angle = self.timers[4];
            int state = self.timers[3];

            Actor drop = Actor.spawn(spawnType, self.posX, self.posY - 1280, false);
            if (drop != null) {
              drop.timers[1] = state;
              drop.timers[0] = angle;

              drop.setAction(1);
            }
            self.timers[2] = -1;
          }
          break;
        default:
          break;
        }
      }

      self.move();
      break;
    }
    // Class 29 holds the player through a fixed animation sequence while moving a second actor,
    // whose id is found through prop 15, along with it.
    case 29:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        self.clearFlags(SF_INIT_PENDING);
        self.timers[TIMER_AI_STATE] = self.getAttr(FIRST_TYPE_PROP);
        linkActive = false;
        self.setAction(0);
        break;
      }
      PlayerHero player = MainGameCanvas.player;

      switch (self.lastAction)
      {
      case 0:
        if (self.animId == 0) {
          Actor linkerActor;
          if ((linkerActor = self.lookupActor(self.timers[TIMER_AI_STATE])) == null) {
            Debug.assertTrue(false, "linkerActor is null");
            break;
          }
          self.getBoxAt(2, Actor.tmpRectA);
          // Adding the two edges and shifting by 7 gives their midpoint in 1/256 units without
          // losing the half pixel. For example, edges 10 and 21 give 3968, which is 15.5 pixels.
          linkerActor.posX = (Actor.tmpRectA[2] + Actor.tmpRectA[0] << 7);
          // The linked actor sits at box 2's bottom edge when facing is -1 and at its top edge
          // otherwise.
          linkerActor.posY = (self.getFacing() == -1 ? Actor.tmpRectA[3] : Actor.tmpRectA[1]) << 8;
          linkActive = false;
        }

        self.setAction(1);
        break;
      case 1:
        // stepCount is advanced here on every tick of action 1. The animation 2 timing below
        // depends on it.
        self.animation.stepCount++;
        // When animation 4 ends, the player is released into action 6. Only then can a new link
        // start.
        if (linkActive) {
          if ((self.animation.hasFlag(4)) && (self.animId == 4)) {
            linkActive = false;
            self.setAnim(0);
            player.setAction(6);
            player.setAnim(StateIds.STATE_ANIMS[6][3]);
            player.animation.setFlag(8);
          }
        }
        else if (MainGameCanvas.player.isPartner(self)) {
          // The player is centred on box 1 and put in action 20. This one is driven by the same
          // animation steps as this actor.
          self.getBoxAt(1, Actor.tmpRectA);
          player.setX((Actor.tmpRectA[0] + Actor.tmpRectA[2]) / 2 << 8);
          self.animation.setFlag(8);
          self.setAnim(0);
          player.setAction(20);
          player.setAnim(StateIds.STATE_ANIMS[20][0]);
          linkActive = true;
        }

        if (linkActive) {
          // Animations step 0, 1, 2, 3, 4. Each ends on animation flag 4, except animation 2,
          // which ends once stepCount passes 5. The player switches to animations 1 and 2 of row
          // 20 as this actor reaches 2 and 3.
          if ((self.animation.hasFlag(4)) && (self.animId != 2) || ((self.animId == 2) && (self.animation.stepCount > 5)))
          {
            self.animation.setFlag(8);
            self.setAnim(self.animId + 1);

            if (self.animId == 2) player.setAnim(StateIds.STATE_ANIMS[20][1]);
            else if (self.animId == 3) player.setAnim(StateIds.STATE_ANIMS[20][2]);
          }
          // Each linked tick the player is pinned one pixel above the boxes[1] offset, with
          // velocity zeroed.
          player.posY = (self.posY + (self.animation.boxes[1] - 1 << 8));
          player.velX = 0;
          player.velY = 0;

          Actor linkerActor;
          if ((linkerActor = self.lookupActor(self.timers[TIMER_AI_STATE])) == null) {
            Debug.assertTrue(false, "linkerActor is null");
          } else {
            self.getBoxAt(2, Actor.tmpRectA);
            // During animation 2 the linked actor moves by (stepCount - 7) * 10 pixels per tick.
            // At stepCount 3, 4 and 5 that is -40, -30 and -20. At other times it snaps back to
            // box 2's edge.
            if ((self.animId == 2) && (self.animation.stepCount > 2)) {
              linkerActor.posY += (self.animation.stepCount - 7) * 10 << 8;
              linkerActor.animation.setY(linkerActor.posY >> 8);
            }
            else {
              linkerActor.posY = (self.getFacing() == -1 ? Actor.tmpRectA[3] : Actor.tmpRectA[1]) << 8;
              linkerActor.animation.setY(linkerActor.posY >> 8);
            }
          }
        }
        break;
      default:
        break;
      }
      break;
    }
    // Class 30 turns the player and plays animation 3 of state row 21 when the player becomes its
    // partner. This actor's idle animations are even ids, and each plays the next odd id once
    // before going back.
    case 30:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        self.clearFlags(SF_INIT_PENDING);
        // The starting animation sets timers[1]. Animation 0 gives -1, animation 2 gives 1, and 4
        // or 6 give 0. A zero means "turn left only when flag -2147483647 is set".
        if (self.animId == 0) { self.timers[TIMER_AI_STATE] = StateIds.STATE_ANIMS[21][1]; self.timers[TIMER_SCAN_COUNT] = -1;
        } else if (self.animId == 2) { self.timers[TIMER_AI_STATE] = StateIds.STATE_ANIMS[21][1]; self.timers[TIMER_SCAN_COUNT] = 1;
        } else if ((self.animId == 4) || (self.animId == 6)) { self.timers[TIMER_AI_STATE] = StateIds.STATE_ANIMS[21][0]; self.timers[TIMER_SCAN_COUNT] = 0; }

        self.setAction(0);
        break;
      }
      PlayerHero player = MainGameCanvas.player;

      switch (self.lastAction)
      {
      case 0:
        if (MainGameCanvas.player.isPartner(self))
        {
          player.setX(self.posX);
          player.turn(self.timers[TIMER_SCAN_COUNT]);

          if ((self.timers[TIMER_SCAN_COUNT] == 0) && (self.hasFlag(-2147483647))) {
            player.turn(-1);
          }

          player.setAction(21);
          player.animation.setFlag(8);
          player.setAnim(StateIds.STATE_ANIMS[21][3]);

          self.setAnim(self.animId + 1);
          self.setAction(1);
        }
        break;
      case 1:
        // When the odd animation ends, the actor drops back to the even idle id and can fire
        // again.
        if (self.animation.hasFlag(4)) {
          self.setAnim(self.animId - 1);
          self.setAction(0);
        }
        break;
      default:
        break;
      }
      break;
    }
    // Class 31 is a climbable wall region. On init its X is moved to the centre of its placed box,
    // and that centre becomes the player's climbX.
    case 31:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        Actor.readBox(self.actorId, Actor.tmpRectA);
        self.posX = ((Actor.tmpRectA[2] + Actor.tmpRectA[0]) / 2 << 8);
        self.clearFlags(SF_INIT_PENDING);
      }

      PlayerHero player = MainGameCanvas.player;
      player.getBoxAt(1, Actor.tmpRectA);
      Actor.readBox(self.actorId, Actor.tmpRectB);
      // wallHit latches, so only the first matching region records the climb top, bottom, x and
      // facing.
      if ((!player.wallHit) && (GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB))) {
        player.wallHit = true;
        player.climbTop = Actor.tmpRectB[1]; player.climbBottom = Actor.tmpRectB[3];

        player.climbX = self.posX; player.climbFacing = self.getFacing();
      }
      break;
    }
    // Class 32 is a rope anchor. timers[3] is one segment's height, timers[1] the segment count,
    // timers[0] the angle draw() uses, and timers[2] the number of segments that follow that
    // angle.
    case 32:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        self.getBoxAt(1, Actor.tmpRectA);
        self.timers[3] = (Actor.tmpRectA[3] - Actor.tmpRectA[1]);

        Actor.readBox(self.actorId, Actor.tmpRectA);
        int placedHeight = Actor.tmpRectA[3] - Actor.tmpRectA[1];

        // For example, a segment 8 pixels high in a region 60 pixels high gives 7 segments, since
        // the division drops the remainder.
        self.timers[1] = (placedHeight / self.timers[3]);
        self.timers[0] = 64;
        self.clearFlags(SF_INIT_PENDING);
      }

      PlayerHero player = MainGameCanvas.player;
      // Flag -2147483392 stays set while the player is in action 26 or the swing is not done.
      if ((player.lastAction != 26) && (player.swingDone)) {
        self.clearFlags(-2147483392);
      } else {
        self.setFlag(-2147483392);
      }

      // The player grabs the rope only when falling in action 6 onto it. touchingRope then stops
      // any other rope from taking over on the same contact.
      if ((!player.touchingRope) && (self.overlapsAbove(player)) && (player.lastAction == 6)) {
        player.touchingRope = true;
        player.ropeAnchorId = self.actorId;
        player.ropeClimbable = (self.getAttr(FIRST_TYPE_PROP) == 1);
        player.ropeLength = (self.timers[1] * self.timers[3]);
        player.anchorX = self.posX;
        player.anchorY = self.posY;

        // hangLength is not changed while the player is in action 26, or during the first 15 ticks
        // after leaving it. That keeps a rope just let go of from resetting the hang.
        if ((player.lastAction != 26) && ((player.prevAction != 26) || (player.actionTimer >= 15))) {
          if (self.getAttr(FIRST_TYPE_PROP) == 0) {
            player.hangLength = player.ropeLength;
            break;
          }
          player.getBoxAt(1, Actor.tmpRectA);
          // The hang depth is the distance from the anchor to the top of the player's box, rounded
          // down to whole segments. With 8-pixel segments, a depth of 30 gives 3 segments and a
          // hangLength of 24.
          int depth = Actor.tmpRectA[1] - (self.posY >> 8);
          self.timers[2] = (depth / self.timers[3]);
          player.hangLength = (self.timers[2] * self.timers[3]);
        }
      }
      break;
    }
    // Class 33 is a cursor moved with held directions. It marks the actor under it as Actor.focus
    // and ends itself when key 2048 is pressed.
    case 33:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        self.clearFlags(SF_INIT_PENDING);
        break;
      }
      // find the actor under the cursor
      int i = MainGameCanvas.firstActor;
      Actor actor;
      while (true) {
        if (i < 0) {
          actor = null;
          break;
        }
        Actor node;
        // Only actors with type flag 1 and flag -2147483640 are tested, excluding this cursor and
        // the player. Walking the list from firstActor, the first one whose box 1 contains the
        // cursor pixel wins.
        if (((node = MainGameCanvas.actors[i]).hasTypeFlag(1)) && (node != self) && (node != MainGameCanvas.player) && (node.hasFlag(-2147483640)))
        {
          node.getBoxAt(1, Actor.tmpRectB);
          if (GameUtils.rectContainsPoint(Actor.tmpRectB, self.posX >> 8, self.posY >> 8)) {
            actor = node;
            break;
          }
        }
        i = MainGameCanvas.actorNext[i];
      }
      Actor.focus = actor;

      boolean left = Input.isHeld(4);
      boolean right = Input.isHeld(8);
      boolean up = Input.isHeld(1);
      boolean down = Input.isHeld(2);

      int dirX = 0;
      int dirY = 0;

      // Each held direction moves 5 pixels (1280) plus the built-up aim. On the first tick that is
      // 6 pixels, and it rises by one pixel per tick up to 14.
      if (left) { dirX = -1280;
        if (aimX > -2304) aimX -= 256; }
      if (right) { dirX = 1280;
        if (aimX < 2304) aimX += 256; }
      if (up) { dirY = -1280;
        if (aimY > -2304) aimY -= 256; }
      if (down) { dirY = 1280;
        if (aimY < 2304) aimY += 256; }
      // An axis that is not held has its speed dropped back to zero, so speed builds again from 5
      // pixels on the next press.
      if (dirX == 0) aimX = 0; else dirX += aimX;
      if (dirY == 0) aimY = 0; else dirY += aimY;

      int x = dirX + self.posX;
      int y = dirY + self.posY;

      self.posX = x;
      self.posY = y;

      // The cursor is clamped to 0 through the map's pixel size on each axis, so it can sit
      // exactly on the far edge.
      if (self.posX >> 8 >= MainGameCanvas.worldMap.tileSet.pixelWidth) self.posX = (MainGameCanvas.worldMap.tileSet.pixelWidth << 8);
      if (self.posX >> 8 < 0) self.posX = 0;
      if (self.posY >> 8 >= MainGameCanvas.worldMap.tileSet.pixelHeight) self.posY = (MainGameCanvas.worldMap.tileSet.pixelHeight << 8);
      if (self.posY >> 8 < 0) self.posY = 0;

      // Leaving the cursor puts the player back in state 0, frees the camera target and clears
      // input. Then the cursor despawns and Actor.cursorActor is cleared.
      if (Input.isPressed(2048)) {
        MainGameCanvas.player.setState(0, -1, true);
        MainGameCanvas.player.clearFlags(-2147483616);

        Camera.target = null;

        Input.clear();

        self.despawn(false);

        Actor.cursorActor = null;
      }

      self.applyVelocity();
      break;
    }
    // Class 34 is a pickup. Its kind k is in timers[0], and its collect check needs timers[2],
    // loaded from prop 15, to equal -1.
    case 34:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        self.timers[TIMER_SCAN_RANGE] = self.getAttr(FIRST_TYPE_PROP);
        self.clearFlags(SF_INIT_PENDING);
        break;
      }
      switch (self.lastAction) {
      case 0:
        if (self.animation.hasFlag(4)) {
          self.setAction(1);
          // Kinds 0 to 4 map to animations 10, 13, 16, 19 and 22. The collect switch below maps
          // each of these to its reward and the next animation.
          self.setAnim(self.stepTable[1][0] + self.timers[0] * 3);
        }
        break;
      case 1:
        // Any other animation still moves to action 2 but gives nothing.
        if ((self.overlaps(MainGameCanvas.player)) && (self.timers[2] == -1)) {
          switch (self.animId) {
          case 10:
            PlayerHero.score += 500;
            self.addPopup(0, "\u0110i\u00ea\u0309m +500", (byte)1);
            self.setAnim(11); break;
          case 19:
            PlayerHero.score += 1000;
            self.addPopup(0, "\u0110i\u00ea\u0309m +1000", (byte)1);
            self.setAnim(20); break;
          case 22:
            PlayerHero.score += 2000;
            self.addPopup(0, "\u0110i\u00ea\u0309m +2000", (byte)1);
            self.setAnim(23); break;
          case 13:
            MainGameCanvas.player.stats[37] += 10;
            self.addPopup(0, "L\u01b0\u0323u \u0111a\u0323n +10", (byte)1);
            self.setAnim(14); break;
          case 16:
            PlayerHero.inventory[3]++;
            self.setAnim(17); break;
          default:
            break;
          }

          self.setAction(2);
        }
        break;
      case 2:
        // Despawning waits for both the animation flag and an empty popup list, so the reward text
        // finishes showing first.
        if ((self.animation.hasFlag(4)) && (self.floatingTexts.size() == 0))
          self.despawn(false);
        break;
      default:
        break;
      }
      break;
    }
    // Class 68 is bouncing debris. It moves in animation 76 for 15 ticks, then shows animation 77
    // for 10 ticks and despawns.
    case 68:
    {
      StateActor self = this;
      if (self.hasFlag(SF_INIT_PENDING)) {
        self.clearFlags(SF_INIT_PENDING);
        break;
      }
      if (self.animId == 76) {
        if (self.blockedFront) {
          self.mirror();
          self.velX /= 2;
        }

        // A bounce needs downward speed, solid contact and sideways speed. It reverses and cuts
        // velY to a third or a quarter at random, so 1200 becomes -400 or -300, and halves velX.
        if ((self.velY > 0) && (self.touchingSolid) && (self.velX != 0))
        {
          if (GameUtils.randomInt(0, 1) == 1) {
            self.velY /= -3;
            self.velX /= 2;
          } else {
            self.velY /= -4;
            self.velX /= 2;
          }
        }

        // The shared tick counter resets when it fires. The 10-tick wait in animation 77 therefore
        // starts from zero.
        if (self.tickCounter(15)) {
          self.setAnim(77);
        }
        self.move();
        break;
      }
      if ((self.animId == 77) && (self.tickCounter(10))) {
        self.despawn(false);
      }
      break;
    }
    default:
      break;
    }
    return true;
  }

  // returns true once every count calls
  public final boolean tickCounter(int count)
  {
    // The counter adds one per call and returns true on the count-th call, then starts over. With
    // count 3 the calls give false, false, true, false, false, true. A count of 1 or less is true
    // on every call.
    if (idleTicks < 0) idleTicks = 0;
    if (++idleTicks < count) {
      return false;
    }
    idleTicks = 0;
    return true;
  }

  /**
   * The ray starts at the centre of box 1. It returns the first actor it meets, or null if it hits
   * a wall or nothing. A zero direction returns null at once.
   */
  public final Actor raycastActor(int dirX, int dirY, boolean findActor, int color)
  {
    if ((dirX == 0) && (dirY == 0)) {
      return null;
    }
    getBoxAt(1, Actor.tmpRectA);
    int x0 = (Actor.tmpRectA[0] + Actor.tmpRectA[2] << 7);
    int y0 = (Actor.tmpRectA[1] + Actor.tmpRectA[3] << 7);
    int length = GameUtils.distance(dirX, dirY);
    // (dirX << 8) / length scales the component to 256 per unit of the GameUtils.distance length.
    // The << 9 then stretches the end point to 512 pixels from the start.
    int x1 = (dirX << 8) / length << 9;
    int y1 = (dirY << 8) / length << 9;
    int hit;
    // Beam lines are drawn only when the ray was stopped by a tile, the view edge or an actor, and
    // only for a non-negative color. A ray that runs its full length draws nothing.
    if (((hit = raycastHit(x0, y0, x0 + x1, y0 + y1, true)) != -2) && (color >= 0)) {
      EffectManager.addLine(color, x0 >> 8, y0 >> 8, this.hitX >> 8, this.hitY >> 8);

      // A second line is drawn from coordinates one unit lower on the axis across the ray: X for a
      // vertical ray, Y for a horizontal one, both for a diagonal.
      if (x1 == 0)
        EffectManager.addLine(color, x0 - 1 >> 8, y0 >> 8, this.hitX - 1 >> 8, this.hitY >> 8);
      else if (y1 == 0)
        EffectManager.addLine(color, x0 >> 8, y0 - 1 >> 8, this.hitX >> 8, this.hitY - 1 >> 8);
      else {
        EffectManager.addLine(color, x0 - 1 >> 8, y0 - 1 >> 8, this.hitX - 1 >> 8, this.hitY - 1 >> 8);
      }
    }

    if (hit >= 0) {
      // The hit value is an actor id. actorSlots maps it to the index in MainGameCanvas.actors.
      return MainGameCanvas.actors[MainGameCanvas.actorSlots[hit]];
    }
    return null;
  }

  // returns the id of the actor hit, -1 when a wall or the screen edge stops the ray, -2 when nothing was hit
  public final int raycastHit(int x0, int y0, int x1, int y1, boolean findActor)
  {
    int dirX = 0;
    int dirY = 0;
    int tX = -1;
    int tY = -1;
    int result = -2;
    // The sample count is half the longer axis span in pixels, so samples fall about 2 pixels
    // apart. For example, a 512-pixel horizontal ray gives 256 samples of 512 units. A span under
    // 2 pixels gives no samples and returns -2 with the start point as the hit.
    int step = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 2;
    if ((step >>= 8) > 0) {
      dirX = (x1 - x0) / step;
      dirY = (y1 - y0) / step;
    }

    int cameraTop = Camera.cameraY;

    for (int s = 0; s < step; s++) {
      // Tiles are 16 pixels square. The tile and view test runs only when a sample enters a new
      // cell, and a point on or past any camera edge counts as outside.
      int x = (x0 >> 8) / 16;
      int y = (y0 >> 8) / 16;
      if ((x != tX) || (y != tY)) {
        if ((MainGameCanvas.worldMap.tileSet.getTile(x, y) >= 10) || (x0 >> 8 <= Camera.cameraX) || (x0 >> 8 >= Camera.cameraX + Screen.width) || (y0 >> 8 <= cameraTop) || (y0 >> 8 >= Camera.cameraY + Screen.height))
        {
          result = -1;
          break;
        }
        tX = x;
        tY = y;
      }

      if (findActor) {
        int i = MainGameCanvas.firstActor;
        while (i >= 0) {
          Actor other;
          if ((other = MainGameCanvas.actors[i]) != this) {
            // The point is tested against each other actor's animation boxes, with the bottom edge
            // extended by one pixel. This actor is skipped, but the player is not. The first
            // sample inside any actor ends the ray, and at that sample list order decides.
            if ((x0 >= other.posX + (other.animation.boxes[0] << 8)) && (x0 <= other.posX + (other.animation.boxes[2] << 8)) && (y0 >= other.posY + (other.animation.boxes[1] << 8)) && (y0 <= other.posY + (other.animation.boxes[3] + 1 << 8)))
            {
              result = other.actorId;

              this.hitX = x0;
              this.hitY = y0;

              return result;
            }
          }
          i = MainGameCanvas.actorNext[i];
        }
      }
      x0 += dirX;
      y0 += dirY;
    }

    // On a wall stop, this is the sample that failed the test. On a full run, it is the point
    // after the last step.
    this.hitX = x0;
    this.hitY = y0;

    return result;
  }

  /**
   * Class 32 draws its rope as a chain of its own animation frame. Any other class uses the
   * superclass draw.
   */
  public final void draw(Graphics graphics)
  {
    short type = ActorData.typeClasses[this.typeId];
    if (type == 32) {
      StateActor self = this;
      if (self.animation != null)
      {
        // ropeAnchorId holds the attached anchor's actor id, so only that rope follows the
        // player's angle.
        if ((MainGameCanvas.player.lastAction == 26) && (MainGameCanvas.player.ropeAnchorId == self.actorId))
        {
          // While the player swings on this rope, the angle and the number of angled segments
          // follow the player's angle and hangLength.
          self.timers[0] = MainGameCanvas.player.angle;
          self.timers[2] = (MainGameCanvas.player.hangLength / self.timers[3]);
        }
        else if ((MainGameCanvas.player.swingDone) || (MainGameCanvas.player.lastAction == 26)) {
          // After a swing, or while the player swings on another rope, the angle goes back to 64.
          self.timers[0] = 64;
        } else if (MainGameCanvas.player.ropeAnchorId == self.actorId) {
          // When the player is attached to this rope but not in action 26, draw() advances the
          // player's swing itself before reading the angle.
          MainGameCanvas.player.updateSwing();
          self.timers[0] = MainGameCanvas.player.angle;
        }

        graphics.setColor(65280);
        int x = self.posX;
        int y = self.posY;

        // This paints timers[1] + 1 frames: one at the anchor, then timers[2] steps along angle
        // timers[0], then the rest straight down, each one segment apart. For example, 7 segments
        // with 3 angled gives 8 frames, with the last 4 hanging below the third.
        for (int i = 0; i <= self.timers[1]; i++) {
          int nextX = 0;
          int nextY = 0;
          if (i == 0) {
            nextX = x;
            nextY = y;
          } else if (i <= self.timers[2]) {
            nextX = x + GameUtils.scaledCos(self.timers[3] << 8, self.timers[0]);
            nextY = y + GameUtils.scaledSin(self.timers[3] << 8, self.timers[0]);
          } else {
            nextX = x;
            nextY = y + (self.timers[3] << 8);
          }
          self.animation.setPosition(nextX >> 8, nextY >> 8);
          self.animation.paint(graphics, null);

          x = nextX;
          y = nextY;
        }
      }
    } else {
      super.draw(graphics);
    }
  }

  /**
   * Row 0 is the shared Actor.stateProps array itself, not a copy. Row 1 is empty.
   */
  public final byte[][] getStateKeys() { byte[][] keys = new byte[2][]; keys[0] = Actor.stateProps; keys[1] = new byte[0]; return keys;
  }
}
