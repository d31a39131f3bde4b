/*
 * Models one game object: a fixed-point position and speed with 8 fraction bits, a flag word, a
 * stats array and an Animation whose boxes give the body and attack areas. An actor binds to a
 * slot and its entry in ActorData.actorTable through spawn. Then reset loads motion from the
 * animation, registers the actor with Battle and runs update once; despawn writes selected flags
 * back to the table and frees the slot. Each frame, update applies a recorded hit, advances any
 * path and applies keyframe moves, while move sweeps the body box through the tile map and
 * updateContacts fills the contact flags that callers read afterwards. Actor-versus-actor tests
 * share the static scratch boxes tmpRectA and tmpRectB, so their contents last only until the next
 * such call; scripted scenes drive actors through runScriptStep, and focusCamera turns the static
 * cameraMode word into a camera target.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameUtils;
import game.MainGameCanvas;

public class Actor
implements TileGrid {
    /**
     * When false, takeDamage sets flag bit 0x100000 after every change it applies; when true only
     * a kill sets it.
     */
    public boolean immortal = false;
    int homingBullet;
    public static Actor cursorActor;
    public static Actor focus;
    /**
     * Created by reset only while it is still null and spriteId is not -1; the box, mirror and
     * collision methods read animation.boxes and so need it present.
     */
    public Animation animation;
    /**
     * Pool slot index, -1 while unbound: spawn refuses a bound actor, and tryDeactivate and
     * despawn do nothing for an unbound one.
     */
    public int slot;
    /**
     * Index into ActorData.actorOffsets; negative for linked copies made by the static spawn,
     * which read attributes through linkId and never write the table.
     */
    public int actorId;
    public int typeId;
    public int eventId;
    /**
     * Actor id whose table entry a linked copy reads in getAttr; reset sets it back to -1, so the
     * static spawn assigns it after reset.
     */
    public int linkId = -1;
    // positions and speeds are fixed point values with 8 fraction bits
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    public int velX;
    public int velY;
    /**
     * Added to velX on each move step; setAnim and mirror negate it together with velX when the
     * actor faces left or turns.
     */
    private int accX;
    public int accY;
    public int drawLayer;
    /**
     * Current action, also written to table entry 3 by setAction, which spawn reads back into this
     * field.
     */
    public int lastAction;
    public int spriteId;
    public int animId;
    /**
     * Counts down by one per update through tickInvincible and never goes below 0; takeDamage
     * ignores hits while it is positive.
     */
    public int invincibleTimer;
    public boolean airborne;
    /**
     * Scratch boxes {left, top, right, bottom} in pixels shared by all actors; getBoxAt and
     * readBox overwrite them, so a box read into them is only valid until the next such call.
     */
    public static short[] tmpRectA = new short[4];
    public static short[] tmpRectB = new short[4];
    /**
     * Flag word. setFlag, clearFlags and hasFlag drop the top two bits of their argument, so
     * -2147483647 (0x80000001) acts on bit 0x1, which holds the facing, and 1077936128
     * (0x40400000) on bit 0x400000. Only flags & 0x300000FF is stored back into table entry 2.
     */
    public int flags;
    public int actionTimer;
    public boolean pushed;
    public int pushDistX;
    public int pushDistY;
    public boolean shaking;
    public int shakeEndAction;
    public int shakeAction;
    public int shakeDelay;
    public int shakeCount;
    public boolean useShakeEndAction;
    public boolean movingDown;
    /**
     * Numbered stats. Uses in this class: 1 and 2 hp and its cap, 3 and 4 another clamped pair, 5
     * added to hit damage and score, 7 and 15 level progress and its need, 19 level, 25 and 26
     * current and previous action, 27 to 32 path state.
     */
    public short[] stats = new short[39];
    public int[] timers = new int[23];
    /**
     * While false, update stops early on frames where a path moves the actor, and performAttack
     * skips the actor as a target.
     */
    boolean updateOnPath;
    public int prevAction;
    /**
     * Index of this actor's track in the current script group, -1 when it follows none;
     * runScriptStep needs it valid.
     */
    public int trackIndex;
    /**
     * Index of the current 9-byte step in the track; runScriptStep walks it back and forth to
     * match scriptStep.
     */
    public int trackStep = 0;
    public byte[][] rawData;
    public byte[][] auxData;
    public short lastCode;
    public short code = 0;
    public byte[] payload;
    public boolean triggered;
    /**
     * Camera request word read by focusCamera: low byte vertical offset, second byte horizontal
     * offset, bits 0x2000000 to 0x40000000 locks and holds. A zero in either offset byte falls
     * back to defaultCameraMode.
     */
    public static int cameraMode;
    public int defaultCameraMode;
    /**
     * Pixel camera targets used when cameraMode carries one of its lock bits.
     */
    public static int cameraLockX;
    public static int cameraLockY;
    /**
     * Kept between calls, so a focusCamera call that leaves it untouched reuses the previous
     * vertical target.
     */
    private int cameraTargetY;
    private int moveX;
    private int moveY;
    /**
     * Body box in world pixels taken at the start of move.
     */
    private short[] bounds = new short[4];
    /**
     * Optional clamp for the leading edges in move, ordered like a box; clearLimits sets it to
     * ±32767 with limited false, which turns it off.
     */
    private short[] limits = new short[4];
    private boolean limited;
    /**
     * Movement options read by move: 0x1000000 enables tile collision, 1 adds a ground probe while
     * standing, 0x20 freezes position and speed.
     */
    public int moveFlags;
    /**
     * One-shot extra horizontal speed added in the next move and cleared there; hit recoil and
     * keyframe moves use it for types with type flag 8, so those shifts go through tile collision.
     */
    public int extraMoveX;
    private int extraMoveY;
    /**
     * Bits reported by move: 1 probe used, 4 wall hit, 8 floor hit or slope snap, 0x40 or 0x80
     * slope orientation, 0x100 for the tiles that take the halving formula.
     */
    private int collisionResult;
    private int[] newBounds = new int[4];
    private int[] oldBounds = new int[4];
    private short[] targetBounds = new short[4];
    /**
     * Contact flags written by updateContacts, which resets them first through clearContacts;
     * resolvePartnerCollision can add blockedAbove and touchingSolid afterwards.
     */
    public boolean outOfMap;
    public boolean blockedFront;
    public boolean blockedBack;
    public boolean blockedAbove;
    public boolean touchingSolid;
    public boolean groundFront;
    public boolean groundBack;
    boolean ledgeFound;
    /**
     * Fixed point grab point set together with ledgeFound, ladderAbove or ladderBelow in
     * updateContacts; a later match in the same call overwrites an earlier one.
     */
    int grabX;
    int grabY;
    public boolean ladderAbove;
    public boolean ladderBelow;
    private int slopeDirection;
    /**
     * Bit sets over tile ids, tested as 1 << tileId; a tile may be in more than one.
     */
    private static int platformMask = 131072;
    private static int floorMask = 101504;
    private static int wallMask = 101376;
    /**
     * Per box side (left, top, right, bottom) these place an edge against a blocking tile: moving
     * toward side 0 or 1 the edge goes to (tile + 1) * 16, toward side 2 or 3 to tile * 16 - 1.
     * Tile 5 gives 96 or 79.
     */
    private static final short[] EDGE_OFFSET = new short[]{1, 1, 0, 0};
    private static final short[] EDGE_ADJUST = new short[]{0, 0, -1, -1};
    /**
     * Five entries written by recordHit on the target and read back by its update.
     */
    private int[] hitInfo = new int[5];
    /**
     * Direction for keyframe moves after a hit; 0 means use the facing. setAnim resets it to 0.
     */
    private int moveDirection;
    boolean wasHit;
    /**
     * -1 for no contact and 10 for contact, set afresh on each call of resolvePartnerCollision.
     */
    private byte contactLeft;
    private byte contactTop;
    private byte contactRight;
    private byte contactBottom;
    /**
     * Bits allowing partner contact in resolvePartnerCollision: 1 from below while rising, 2
     * landing on top while falling, 4 and 8 the sides.
     */
    public int grabMask;
    public Actor partner;
    public boolean followPath = true;
    /**
     * Per path segment: point set, repeat count, repeats done, next point index, action; built by
     * startPath.
     */
    private short[][] pathState;
    /**
     * Full path loops completed so far, compared with stats[30] in update.
     */
    private int pathLoops = 0;
    /**
     * Returned as the first array of getStateKeys; these are the same table indices spawn reads
     * for flags, action, x, y and animation.
     */
    public static final byte[] stateProps = new byte[]{2, 3, 8, 9, 7};
    /**
     * Entries are String[3] {text, age, style}; drawPopups ages them and drops them.
     */
    Vector floatingTexts = new Vector();
    /**
     * -1 when no bubble is wanted; playDialogAction compares against it so a bubble starts only on
     * a change of id.
     */
    private int bubbleId = -1;
    private Animation bubble;
    private static byte dropSlots = 5;
    /**
     * Actor ids to spawn; only index 0 is read, by checkHpSpawn, which sets it to -1 once used.
     */
    public int[] deathSpawns = new int[dropSlots];
    /**
     * Hp at or below which checkHpSpawn fires, shared by all actors.
     */
    public static short spawnHpThreshold;
    public short waveId;
    public short wakeCondition;
    public short wakeHp;
    public short wakeActorId;
    public boolean awake = false;
    public boolean removed;
    /**
     * Call counter for tickCounter.
     */
    private int tickCounter = 0;
    /**
     * Fixed point end of the last ray, set by raycastHit and read by raycastActor for the drawn
     * line.
     */
    private int rayEndX;
    private int rayEndY;

    /**
     * Prepares a bound actor for play. posX and posY must already hold the spawn point, since
     * prevX/prevY copy them and a new Animation is placed at their pixel value; an existing
     * animation is kept rather than rebuilt.
     */
    public void reset() {
        this.velX = 0;
        this.velY = 0;
        this.accX = 0;
        this.accY = 0;
        this.invincibleTimer = 0;
        this.drawLayer = ActorData.typeDrawLayers[this.typeId];
        this.actionTimer = 0;
        // Setting bit 0x400000 before setAnim makes it load velX, velY, accX and accY from the
        // animation's motion bytes.
        this.setFlag(1077936128);
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.airborne = false;
        this.linkId = -1;
        this.pushed = false;
        this.shaking = false;
        this.movingDown = false;
        this.wasHit = false;
        if (this.animation == null && this.spriteId != -1) {
            this.animation = new Animation(ActorData.animSets[this.spriteId], this.posX >> 8, this.posY >> 8);
        }
        for (int i = 0; i < this.timers.length; ++i) {
            this.timers[i] = 0;
        }
        // trackIndex -1 detaches the actor from any script track.
        this.trackIndex = -1;
        this.partner = null;
        this.floatingTexts.removeAllElements();
        this.setAnim(this.animId);
        // Registration with Battle comes before the first update, which can call Battle.trigger
        // through tryStartEvent.
        Battle.register(this);
        this.setFlag(1074266112);
        this.updateOnPath = true;
        // One update runs at once, so an event can start or a keyframe move apply during reset
        // itself.
        this.update();
    }

    /**
     * Frees the slot without touching the table or the animation. It refuses an unbound actor, one
     * on a track while a script group runs, and one with flag bit 0x100 set, which despawn clears.
     */
    public final boolean tryDeactivate() {
        if (this.slot < 0) {
            return false;
        }
        if (MainGameCanvas.scriptGroup >= 0 && this.trackIndex >= 0) {
            return false;
        }
        if (this.hasFlag(-2147483392)) {
            return false;
        }
        this.slot = -1;
        this.removed = true;
        return true;
    }

    /**
     * Binds this actor to a slot and loads its type, position, event, action and state from the
     * prop table. A negative actor id makes a linked actor with no entry. Returns false when the
     * slot is taken, or the entry is already done and force is false.
     */
    public final boolean spawn(int slot, int actorId, boolean force) {
        // A bound actor is left as it is and keeps its current entry.
        if (this.slot >= 0) {
            return false;
        }
        this.actorId = actorId;
        if (this.actorId >= 0) {
            // Flags come from table entry 2 before the done check, so the check sees the stored
            // state.
            this.flags = this.getAttr(2);
            // Bit 2 is what despawn and startScript set and store in entry 2, so such an entry
            // does not spawn again unless force is true.
            if (!force && this.hasFlag(-2147483646)) {
                return false;
            }
            this.typeId = this.getAttr(0);
            // Entries 8 and 9 are pixel coordinates, shifted into fixed point.
            this.posX = this.getAttr(8) << 8;
            this.posY = this.getAttr(9) << 8;
            this.eventId = this.getAttr(5);
            this.spriteId = ActorData.typeAnimations[this.typeId];
            this.animId = this.getAttr(7);
            this.lastAction = this.getAttr(3);
        } else {
            // Linked actors start from the raw word 0x8000000C; hasFlag masks the top bits, so
            // bits 4 and 8 are the ones that test as set.
            this.flags = -2147483636;
        }
        this.slot = slot;
        this.removed = false;
        return true;
    }

    /**
     * Clears partner links to this actor and releases its animation; a later reset builds a new
     * one from spriteId.
     */
    public final void dispose() {
        if (this.partner != null) {
            this.partner = null;
        }
        // The player's partner is cleared only when it points at this actor; other actors' partner
        // fields are not scanned.
        if (MainGameCanvas.player.partner == this) {
            MainGameCanvas.player.partner = null;
        }
        if (this.animation != null) {
            this.animation.release();
            this.animation = null;
        }
    }

    /**
     * Marks the actor done, saves its flags to the table and frees its pool slot; the argument is
     * not read.
     */
    public final void despawn(boolean unused) {
        if (this.slot < 0) {
            return;
        }
        // Bit 0x80 is what isFlagged reads from the stored entry; clearing 0x100 removes the bit
        // that makes tryDeactivate refuse.
        this.setFlag(-2147483520);
        this.clearFlags(-2147483392);
        this.setFlag(-2147483646);
        this.velX = 0;
        if (this.actorId >= 0) {
            // Only flags & 0x300000FF is persisted, so bits 8 to 27 do not survive a respawn.
            this.setProp((short)2, this.flags & 0x300000FF);
        }
        int oldSlot = this.slot;
        // The successor is read before deactivateActor so sortedHead can move past this actor when
        // it was the head.
        int nextSlot = MainGameCanvas.actorNext[oldSlot];
        if (MainGameCanvas.deactivateActor(this.slot) != null) {
            this.dispose();
            if (MainGameCanvas.sortedHead == oldSlot) {
                MainGameCanvas.sortedHead = nextSlot;
            }
        }
        // Written again after deactivation; for a linked actor setProp returns without writing.
        this.setProp((short)2, this.flags & 0x300000FF);
    }

    /**
     * Writes a table entry truncated to a short; the index is masked to 0..255 and added to the
     * actor's offset. Linked actors are ignored.
     */
    public final void setProp(short index, int value) {
        if (this.actorId < 0) {
            return;
        }
        if (this.actorId >= 0) {
            ActorData.actorTable[(index & 0xFF) + ActorData.actorOffsets[this.actorId]] = (short)value;
        }
    }

    /**
     * Same write as setProp for any actor id, so entries of inactive actors can be changed too.
     */
    public static void storeField(int actorId, short index, int value) {
        if (actorId < 0) {
            return;
        }
        ActorData.actorTable[(index & 0xFF) + ActorData.actorOffsets[actorId]] = (short)value;
    }

    /**
     * True only when every bit of the masked flag is set; a flag that masks to 0, such as
     * 0x40000000 alone, is always true.
     */
    public final boolean hasFlag(int flag) {
        int mask = flag & 0x3FFFFFFF;
        if ((this.flags & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * Reads bit 0x80 of the stored entry 2, which despawn sets before saving; the flag argument
     * does not change which bit is read, and negative ids give false.
     */
    public static boolean isFlagged(int actorId, int flag) {
        if (actorId >= 0 && (ActorData.actorTable[2 + ActorData.actorOffsets[actorId]] & 0x80) == 128) {
            return true;
        }
        return false;
    }

    /**
     * A negative direction sets the facing bit (left), a positive one clears it (right) and 0
     * leaves it; the animation is turned too when present.
     */
    public final void turn(int direction) {
        if (direction < 0) {
            this.setFlag(-2147483647);
            if (this.animation != null) {
                this.animation.setDirection(-1);
                return;
            }
        } else if (direction > 0) {
            this.clearFlags(-2147483647);
            if (this.animation != null) {
                this.animation.setDirection(1);
            }
        }
    }

    public final int getFacing() {
        if (this.hasFlag(-2147483647)) {
            return -1;
        }
        return 1;
    }

    /**
     * Only 1 maps to 1; 0 and every other value map to -1.
     */
    public static int directionFor(int value) {
        if (value == 1) {
            return 1;
        }
        return -1;
    }

    /**
     * Takes pixels and stores fixed point, unlike setX which takes fixed point.
     */
    public final void setPosition(int x, int y) {
        this.posX = x << 8;
        this.posY = y << 8;
    }

    public final boolean isFacing(Actor actor) {
        // XOR with -1 flips the sign of the offset and XOR with 1 keeps it, so the result is
        // negative when the other actor lies on the facing side. At x 100 facing right, an actor
        // at 150 gives -50 ^ 1 = -49, true; facing left gives 49, false. At equal x only a
        // left-facing actor counts.
        if ((this.posX - actor.posX ^ this.getFacing()) < 0) {
            return true;
        }
        return false;
    }

    public final void setFlag(int flag) {
        this.flags |= flag & 0x3FFFFFFF;
    }

    public final void clearFlags(int flag) {
        this.flags &= ~(flag & 0x3FFFFFFF);
    }

    /**
     * True when any bit of mask is set in the type's flags, unlike hasFlag which needs all of
     * them.
     */
    public final boolean hasTypeFlag(int mask) {
        if ((ActorData.typeFlags[this.typeId] & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Body box against body box in world pixels; overwrites tmpRectA and tmpRectB.
     */
    public final boolean overlaps(Actor actor) {
        this.getBoxAt(1, Actor.tmpRectA);
        actor.getBoxAt(1, Actor.tmpRectB);
        return GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB);
    }

    /**
     * Copies table entries 10 to 13, the world pixel area that lookupActor can widen and
     * isInTriggerArea tests, into box and returns it.
     */
    public static short[] readBox(int actorId, short[] box) {
        System.arraycopy(ActorData.actorTable, ActorData.actorOffsets[actorId] + 10, box, 0, 4);
        return box;
    }

    /**
     * A linked copy reads the entry of its linkId; with no link every attribute reads as 0.
     */
    public final short getAttr(int index) {
        if (this.actorId < 0) {
            int link = this.linkId;
            if (link < 0) {
                return 0;
            }
            return ActorData.actorTable[(index & 0xFF) + ActorData.actorOffsets[link]];
        }
        return ActorData.actorTable[(index & 0xFF) + ActorData.actorOffsets[this.actorId]];
    }

    /**
     * Kind 1 copies the body box (boxes 0 to 3), any other kind the attack box (boxes 4 to 7),
     * then offsets it by the pixel position: boxes -8..8 at x 100 give 92..108.
     */
    public final void getBoxAt(int kind, short[] box) {
        int offset = kind == 1 ? 0 : 4;
        System.arraycopy(this.animation.boxes, offset, box, 0, 4);
        GameUtils.offsetRect(box, this.posX >> 8, this.posY >> 8);
    }

    /**
     * Copies the attack box relative to the origin, not offset by position; kind is not read.
     */
    final void getAltBox(int kind, short[] box) {
        System.arraycopy(this.animation.boxes, 4, box, 0, 4);
    }

    /**
     * Sets posX in fixed point directly, with no collision, clamping or animation update.
     */
    public final void setX(int x) {
        this.posX = x;
    }

    /**
     * Body box relative to the origin; kind is not read.
     */
    public final void getBoxMain(int kind, short[] box) {
        System.arraycopy(this.animation.boxes, 0, box, 0, 4);
    }

    /**
     * Changes the logical action, not the animation. The action is saved in table entry 3, the
     * previous one kept, both mirrored into stats[25] and stats[26], and actionTimer restarts; -1
     * is rejected. Action 4 also sets flag bit 0x200000.
     */
    public boolean setAction(int action) {
        if (action == -1) {
            return false;
        }
        this.setProp((short)3, action);
        this.prevAction = this.lastAction;
        this.lastAction = action;
        this.animation.clearFlag(15);
        this.stats[25] = (short)this.lastAction;
        this.stats[26] = (short)this.prevAction;
        this.actionTimer = 0;
        if (action == 4) {
            this.setFlag(1075838976);
        }
        return true;
    }

    public final void setAnim(int anim) {
        // A negative id (the -1 entries of the state tables) keeps the animation that plays, as
        // Animation.setAction does; animId stays a valid action for the frame lookups.
        if (anim < 0) {
            return;
        }
        this.animId = anim;
        if (this.animation == null) {
            System.out.println("actorID>>>" + this.actorId + ">>>>的动画数据为null");
            return;
        }
        // Direction and position are pushed to the animation before setAction, so the new action
        // starts at the actor's place and facing.
        this.animation.setDirection(this.getFacing());
        this.animation.setPosition(this.posX >> 8, this.posY >> 8);
        this.animation.setAction(anim);
        // With bit 0x400000 set, the motion bytes of the new action become speeds in whole pixels:
        // a byte of 3 gives velX 768. Facing left negates the horizontal pair.
        if (this.hasFlag(1077936128)) {
            byte[] byArray = this.animation.getMotion();
            this.velX = byArray[0] << 8;
            this.velY = byArray[1] << 8;
            this.accX = byArray[2] << 8;
            this.accY = byArray[3] << 8;
            if (this.hasFlag(-2147483647)) {
                this.velX = -this.velX;
                this.accX = -this.accX;
            }
        }
        // The bit is set again here, so every later setAnim reloads motion unless other code
        // clears it in between.
        this.setFlag(1077936128);
        // Dropping moveDirection makes keyframe moves follow the facing again after a hit.
        this.moveDirection = 0;
    }

    /**
     * Sets animation flag 1 before switching action and then forces sequence to 1; n2 and n3 are
     * not read.
     */
    public final void startAnim(int anim, int n2, int n3) {
        if (this.animation == null) {
            return;
        }
        this.animation.setFlag(1);
        this.setAnim(anim);
        this.animation.sequence = 1;
    }

    /**
     * Advances the animation by one update; does nothing without one.
     */
    public final void tick() {
        if (this.animation == null) {
            return;
        }
        this.animation.update();
    }

    /**
     * Starts this actor's script only in scene 4, with no push or shake in progress and the
     * player's body overlapping the area in this actor's table entries 10 to 13.
     */
    public final void tryStartScript() {
        if (MainGameCanvas.currentScene == 4 && Battle.pushingCount == 0 && Battle.shakingCount == 0 && this.isInTriggerArea(MainGameCanvas.player)) {
            this.startScript();
        }
    }

    /**
     * Does nothing while the player's stats[1] is 0 or less. Otherwise it ends any other leader's
     * track, marks this entry done in the table and points the script globals at this actor's
     * group, with scriptStep starting at -1.
     */
    public final void startScript() {
        if (MainGameCanvas.player.stats[1] > 0) {
            if (MainGameCanvas.scriptLeader != null && MainGameCanvas.scriptLeader != this) {
                // The previous leader leaves its track and is despawned before this actor takes
                // over.
                MainGameCanvas.scriptLeader.trackIndex = -1;
                MainGameCanvas.scriptLeader.despawn(false);
            }
            // Bit 2 stored in entry 2 stops spawn from bringing this entry back without force.
            this.setFlag(-2147483646);
            if (this.actorId >= 0) {
                this.setProp((short)2, this.flags & 0x300000FF);
            }
            MainGameCanvas.scriptGroup = MainGameCanvas.findGroup(this.actorId);
            MainGameCanvas.scriptFocus = this.actorId;
            MainGameCanvas.scriptLeader = this;
            MainGameCanvas.scriptStep = -1;
        }
    }

    /**
     * Sets whether the actor keeps updating while it follows a path (see update).
     */
    public final void setScripted(boolean scripted) {
        this.updateOnPath = scripted;
    }

    /**
     * Each step is 9 bytes: step number (bytes 0 and 1), action (2), x (4 and 5), y (6 and 7),
     * flags (8); byte 3 is not read. Steps must be in rising step order and consecutive numbers
     * must differ, since their gap is the interpolation divisor.
     */
    public final void runScriptStep() {
        byte[] steps = ActorData.scriptData[MainGameCanvas.scriptGroup][this.trackIndex];
        int stepCount = steps.length / 9;
        int offset;
        // Moves trackStep until its step number equals scriptStep or scriptStep lies strictly
        // between it and the next step; stepping back below the first step clears bit 8 and
        // returns.
        while (true) {
            offset = this.trackStep * 9;
            byte stepFlags = steps[offset + 8];
            // Step data is applied only on ticks divisible by 3, since scriptStep moves once every
            // three scriptTick counts.
            if (MainGameCanvas.scriptStep == GameUtils.toShort(steps[offset], steps[offset + 1])) {
                if (MainGameCanvas.scriptTick % 3 == 0) {
                    // Step flag 2 clears actor bit 8 and its absence sets it; step flag 1 faces
                    // the actor left and its absence right.
                    if ((stepFlags & 2) == 2) {
                        this.clearFlags(-2147483640);
                    } else {
                        this.setFlag(-2147483640);
                    }
                    if ((stepFlags & 1) == 1) {
                        this.setFlag(-2147483647);
                    } else {
                        this.clearFlags(-2147483647);
                    }
                    // Step flag 8 ends the track; flag 4 ends it and despawns the actor, except
                    // the one the script focuses on.
                    if ((stepFlags & 8) == 8) {
                        this.trackIndex = -1;
                        return;
                    }
                    if ((stepFlags & 4) == 4 && this.actorId != MainGameCanvas.scriptFocus) {
                        this.trackIndex = -1;
                        this.despawn(false);
                        return;
                    }
                    int newAction = steps[offset + 2] & 0xFF;
                    this.posX = GameUtils.toShort(steps[offset + 4], steps[offset + 4 + 1]) << 8;
                    this.posY = GameUtils.toShort(steps[offset + 6], steps[offset + 6 + 1]) << 8;
                    // For type class 2 the action number also drives effects: 1 and 2 switch slow
                    // motion, 9 to 11 pick an effect mode, and other actions except 12 and 13 fire
                    // triggerEvent when spriteId is 3. setAnim still plays the action.
                    if (ActorData.typeClasses[this.typeId] == 2) {
                        if (newAction == 1) {
                            EffectManager.setSlowMotion(true);
                        } else if (newAction == 2) {
                            EffectManager.setSlowMotion(false);
                        }
                        if (newAction == 9) {
                            EffectManager.setMode(1);
                        } else if (newAction == 10) {
                            EffectManager.setMode(2);
                        } else if (newAction == 11) {
                            EffectManager.setMode(0);
                        } else if (newAction != 12 && newAction != 13 && this.spriteId == 3) {
                            MainGameCanvas.triggerEvent();
                        }
                    }
                    this.setAnim(newAction);
                }
                break;
            }
            // For the last step every case leaves before an offset + 9 read: a later scriptStep
            // breaks here, an equal one matched above, an earlier one steps back below.
            if (MainGameCanvas.scriptStep > (GameUtils.toShort(steps[steps.length - 9], steps[steps.length - 9 + 1]) & 0xFFFF) || MainGameCanvas.scriptStep > GameUtils.toShort(steps[offset], steps[offset + 1]) && MainGameCanvas.scriptStep < GameUtils.toShort(steps[offset + 9], steps[offset + 1 + 9])) {
                break;
            }
            if (MainGameCanvas.scriptStep < GameUtils.toShort(steps[offset], steps[offset + 1])) {
                --this.trackStep;
                if (this.trackStep < 0) {
                    this.clearFlags(-2147483640);
                    this.trackStep = 0;
                    return;
                }
                continue;
            }
            if (MainGameCanvas.scriptStep >= GameUtils.toShort(steps[offset + 9], steps[offset + 1 + 9])) {
                ++this.trackStep;
            }
        }
        // With no speed or acceleration the position is interpolated between steps; otherwise the
        // actor integrates its own velocity, slowed by scaleSpeed.
        if (this.velX == 0 && this.velY == 0 && this.accX == 0 && this.accY == 0) {
            if (this.trackStep < stepCount - 1) {
                // interpolate between this step and the next one
                short fromX = GameUtils.toShort(steps[offset + 4], steps[offset + 4 + 1]);
                short fromY = GameUtils.toShort(steps[offset + 6], steps[offset + 6 + 1]);
                short toX = GameUtils.toShort(steps[offset + 4 + 9], steps[offset + 4 + 9 + 1]);
                short toY = GameUtils.toShort(steps[offset + 6 + 9], steps[offset + 6 + 9 + 1]);
                // Steps are three scriptTick counts apart. Step 4 at x 100 and step 6 at x 160
                // give duration 6; at scriptTick 15 elapsed is 3 and x becomes 100 + 60 * 3 / 6 =
                // 130 pixels.
                int duration = (GameUtils.toShort(steps[offset + 9], steps[offset + 1 + 9]) - GameUtils.toShort(steps[offset], steps[offset + 1])) * 3;
                int elapsed = MainGameCanvas.scriptTick - GameUtils.toShort(steps[offset], steps[offset + 1]) * 3;
                this.posX = fromX + (toX - fromX) * elapsed / duration << 8;
                this.posY = fromY + (toY - fromY) * elapsed / duration << 8;
            }
            return;
        }
        this.velX += Actor.scaleSpeed(this.accX);
        this.velY += Actor.scaleSpeed(this.accY);
        this.posX += Actor.scaleSpeed(this.velX);
        this.posY += Actor.scaleSpeed(this.velY);
    }

    /**
     * Integer division by 3 in slow motion, truncating toward zero: 256 becomes 85 and -256
     * becomes -85.
     */
    private static int scaleSpeed(int speed) {
        if (EffectManager.slowMotion) {
            return speed / 3;
        }
        return speed;
    }

    /**
     * Asks Battle to start this actor's event when it has one, it has not fired and Battle is
     * idle. stats[25] and stats[26] become -1 on every attempt; the result is true only when
     * Battle.trigger set triggered.
     */
    public final boolean tryStartEvent() {
        if (this.eventId >= 0 && !this.triggered && !Battle.busy) {
            Battle.trigger(this);
            this.stats[25] = -1;
            this.stats[26] = -1;
            if (this.triggered) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bits 16 to 23 of cameraMode are dropped; the top byte always comes from cameraMode, and each
     * low byte from cameraMode when nonzero, else from defaultCameraMode.
     */
    public final void focusCamera() {
        int mode = Actor.cameraMode & ~0xFFFFFF
                | ((Actor.cameraMode & 0xFF) != 0 ? Actor.cameraMode : this.defaultCameraMode) & 0xFF
                | ((Actor.cameraMode & 0xFF00) != 0 ? Actor.cameraMode : this.defaultCameraMode) & 0xFF00;
        if ((mode & 0x10000000) == 0 && (mode & 0x40000000) == 0) {
            // Low byte 8 targets the actor's own y; each step above 8 raises the target by STEP_Y
            // pixels. Bits 0x10000000 or 0x40000000 skip this, and then 0x20000000 pins the target
            // to the current camera centre, else the old target stays.
            this.cameraTargetY = (this.posY >> 8) - ((mode & 0xFF) - 8) * TileGrid.STEP_Y;
        } else if ((mode & 0x20000000) != 0) {
            this.cameraTargetY = Camera.centerY;
        }
        // The second byte works the same way for x around 8, scaled by STEP_X; the offset follows
        // the facing only when it came from defaultCameraMode.
        int offsetX = ((mode & 0xFF00) - 2048 >> 8) * TileGrid.STEP_X;
        if (this.getFacing() == -1 && (Actor.cameraMode & 0xFF00) == 0) {
            offsetX = -offsetX;
        }
        int targetX = (this.posX >> 8) - offsetX;
        // Only the first lock bit present applies: 0x2000000 locks x, 0x4000000 locks y, 0x8000000
        // both; locking x also keeps the actor inside the view.
        if ((mode & 0x2000000) != 0) {
            targetX = Actor.cameraLockX;
            this.clampToCamera();
        } else if ((mode & 0x4000000) != 0) {
            this.cameraTargetY = Actor.cameraLockY;
        } else if ((mode & 0x8000000) != 0) {
            targetX = Actor.cameraLockX;
            this.cameraTargetY = Actor.cameraLockY;
            this.clampToCamera();
        }
        // 0x40000000 holds the camera where it is, overriding the locks.
        if ((mode & 0x40000000) != 0) {
            targetX = Camera.centerX;
            this.cameraTargetY = Camera.centerY;
        }
        Camera.centerOn(targetX, this.cameraTargetY);
        // Without any of these six bits the request is spent: cameraMode returns to 0, so a bare
        // offset request lasts one call.
        if ((mode & 0x2000000) == 0 && (mode & 0x4000000) == 0 && (mode & 0x8000000) == 0 && (mode & 0x10000000) == 0 && (mode & 0x40000000) == 0 && (mode & 0x20000000) == 0) {
            Actor.cameraMode = 0;
        }
    }

    /**
     * Keeps the actor's origin within 120 pixels of Camera.centerX, inset by the size of box edge
     * 0 when facing right or 2 when facing left, and stops horizontal motion there; only motion
     * toward that limit is stopped. centerX 300 and an edge of -10 give a left limit of 190
     * pixels.
     */
    private void clampToCamera() {
        short edge = this.getFacing() == 1 ? this.animation.boxes[0] : this.animation.boxes[2];
        if (this.posX <= Camera.centerX - 120 + Math.abs(edge) << 8 && this.velX <= 0) {
            this.posX = Camera.centerX - 120 + Math.abs(edge) << 8;
            this.accX = 0;
            this.velX = 0;
            return;
        }
        if (this.posX >= Camera.centerX + 120 - Math.abs(edge) << 8 && this.velX >= 0) {
            this.posX = Camera.centerX + 120 - Math.abs(edge) << 8;
            this.accX = 0;
            this.velX = 0;
        }
    }

    /**
     * Same limits against rect[0] and rect[2] in pixels, but only the position is set; speeds
     * stay.
     */
    public final void clampToRect(short[] rect) {
        short edge = this.getFacing() == 1 ? this.animation.boxes[0] : this.animation.boxes[2];
        if (this.posX <= rect[0] + Math.abs(edge) << 8 && this.velX <= 0) {
            this.posX = rect[0] + Math.abs(edge) << 8;
            return;
        }
        if (this.posX >= rect[2] - Math.abs(edge) << 8 && this.velX >= 0) {
            this.posX = rect[2] - Math.abs(edge) << 8;
        }
    }

    /**
     * Called once per update; the timer stops at 0.
     */
    public final void tickInvincible() {
        --this.invincibleTimer;
        if (this.invincibleTimer <= 0) {
            this.invincibleTimer = 0;
        }
    }

    /**
     * Changes action while keeping the given box coordinate (index into animation.boxes, -1 for
     * none) fixed in the world, so the new frame lines up with the old at that edge.
     */
    public final void moveBy(int anim, int boxX, int boxY) {
        // Example: bottom edge index 3 reads 20 in the old frame and 24 in the new; posY gains 20
        // pixels, setAnim runs, then loses 24, so the bottom stays on the same world row.
        if (boxX != -1) {
            this.posX += this.animation.boxes[boxX] << 8;
        }
        if (boxY != -1) {
            this.posY += this.animation.boxes[boxY] << 8;
        }
        this.setAnim(anim);
        if (boxX != -1) {
            this.posX -= this.animation.boxes[boxX] << 8;
        }
        if (boxY != -1) {
            this.posY -= this.animation.boxes[boxY] << 8;
        }
    }

    /**
     * Clears one-shot movement inputs and any edge limit before a new frame of motion.
     */
    public final void resetMotion() {
        this.extraMoveX = 0;
        this.extraMoveY = 0;
        this.collisionResult = 0;
        this.clearLimits(null);
    }

    /**
     * Turns the edge limits off; the argument is not read.
     */
    private void clearLimits(short[] sArray) {
        this.limits[0] = -32767;
        this.limits[1] = -32767;
        this.limits[2] = 32767;
        this.limits[3] = 32767;
        this.limited = false;
    }

    /**
     * Moves the actor by velX plus extraMoveX and velY, clipping the body box against wall, floor
     * and platform tiles, following slopes, then refreshing contact flags. Bit 0x1000000 of
     * moveFlags turns tile collision on; without it the speeds apply unclipped.
     */
    public final void move() {
        if ((this.moveFlags & 0x1000000) != 0) {
            this.collisionResult = 0;
            this.getBoxAt(1, this.bounds);
            // With a zero-width or zero-height body box the sweep is skipped and moveX/moveY keep
            // the values they had, which the end of every move sets to 0.
            if (this.bounds[0] != this.bounds[2] && this.bounds[1] != this.bounds[3]) {
                int dx = this.velX + this.extraMoveX;
                int dy = this.velY;
                if (this.velY == 0 && (this.moveFlags & 1) != 0) {
                    this.collisionResult |= 1;
                    // With no vertical speed and bit 1 of moveFlags set, a probe of 20 pixels
                    // downward (5120 in 8.8 fixed point) is swept, so ground below is still found
                    // while standing.
                    dy = 5120;
                }
                // sideX and sideY index the leading edges in a box: right (2) or left (0), bottom
                // (3) or top (1); zero speed counts as positive.
                int sideX = dx >= 0 ? 2 : 0;
                int sideY = dy >= 0 ? 3 : 1;
                System.arraycopy(this.bounds, 0, this.targetBounds, 0, 4);
                // Only the leading edges are pushed, in whole pixels: dx 640 (2.5 pixels) moves
                // the edge by 2.
                this.targetBounds[sideX] += dx >> 8;
                this.targetBounds[sideY] += dy >> 8;
                short[] from = this.bounds;
                short[] to = this.targetBounds;
                int hits = 0;
                int sweepResult;
                // A move that changes no leading edge pixel skips the sweep and reports no hit.
                if (to[sideX] != from[sideX] || to[sideY] != from[sideY]) {
                    // Limits clip the leading edge once and are then cleared, reporting a wall (4)
                    // or floor (8) hit.
                    if (this.limited) {
                        if (to[sideX] < this.limits[0] || to[sideX] > this.limits[2]) {
                            to[sideX] = this.limits[sideX];
                            hits = 4;
                        }
                        if (to[sideY] < this.limits[1] || to[sideY] > this.limits[3]) {
                            to[sideY] = this.limits[sideY];
                            hits |= 8;
                        }
                        this.clearLimits(null);
                    }
                    // sweep the tiles between the old and the new box, column by column
                    int half = sideY >> 1;
                    short fromEdgeX = from[sideX];
                    // For downward motion (sideY 3) half is 1, so the edge pixel one below the box
                    // bottom is tested; upward motion (sideY 1) adds nothing.
                    int fromEdgeY = from[sideY] + half;
                    short fromBackX = from[2 - sideX];
                    short fromBackY = from[4 - sideY];
                    short toEdgeX = to[sideX];
                    short toEdgeY = to[sideY];
                    // Pixel to tile index, tiles being 16 pixels.
                    int frontCol = fromEdgeX >> 4;
                    int backCol = fromBackX >> 4;
                    int toCol = toEdgeX >> 4;
                    int frontRow = fromEdgeY >> 4;
                    int backRow = fromBackY >> 4;
                    int toRow = toEdgeY >> 4;
                    // -1 or +1 along each axis.
                    int stepX = sideX - 1;
                    int stepY = sideY - 2;
                    int checkWalls;
                    // When the leading row stays the same, the sweep starts at the front column
                    // with wall checks on; otherwise it starts at the back column and only floor
                    // rows are tested until the front column is reached.
                    int col = (checkWalls = frontRow == toRow ? 1 : 0) != 0 ? frontCol : backCol;
                    // End markers lie one past the target, so the target column and row are swept
                    // too.
                    int endCol = toCol + stepX;
                    int endRow = toRow + stepY;
                    this.movingDown = stepY == 1;
                    // Wall checks cover rows from the back row, floor checks only rows from the
                    // front row on. A wall hit clamps the horizontal edge and ends the whole
                    // sweep; a floor hit clamps the vertical edge, ends this column and shortens
                    // the rows of later columns.
                    columns: while (col != endCol) {
                        if (checkWalls == 0) {
                            checkWalls = col == frontCol ? 1 : 0;
                        }
                        int checkFloor = checkWalls == 0 ? 1 : 0;
                        int row = checkWalls != 0 ? backRow : frontRow;
                        while (true) {
                            if (row != endRow) {
                                if (checkFloor == 0) {
                                    checkFloor = row == frontRow ? 1 : 0;
                                }
                                int tile = Actor.getTileCollision(col, row);
                                // Platform tiles (0x200) block only while moving down; floor tiles
                                // (8) block in either direction.
                                if (checkFloor == 0 || (tile & 8) == 0 && ((tile & 0x200) == 0 || stepY != 1)) {
                                    if (checkWalls != 0 && (tile & 4) != 0) {
                                        hits |= 4;
                                        // Example: moving right into a wall in column 5 sets the
                                        // right edge to 79; moving left into it sets the left edge
                                        // to 96.
                                        to[sideX] = (short)((col + EDGE_OFFSET[sideX] << 4) + EDGE_ADJUST[sideX]);
                                        break;
                                    }
                                    row = row + stepY;
                                    continue;
                                }
                                hits |= 8;
                                to[sideY] = (short)((row + EDGE_OFFSET[sideY] << 4) + EDGE_ADJUST[sideY]);
                                endRow = row + stepY;
                            }
                            col += stepX;
                            continue columns;
                        }
                        break;
                    }
                    sweepResult = hits;
                } else {
                    sweepResult = 0;
                }
                this.collisionResult |= sweepResult;
                this.newBounds[0] = this.targetBounds[0];
                this.newBounds[1] = this.targetBounds[1];
                this.newBounds[2] = this.targetBounds[2];
                this.newBounds[3] = this.targetBounds[3];
                if ((this.moveFlags & 4) != 0) {
                    this.collisionResult |= sweepResult;
                }
                this.oldBounds[0] = this.bounds[0];
                this.oldBounds[1] = this.bounds[1];
                this.oldBounds[2] = this.bounds[2];
                this.oldBounds[3] = this.bounds[3];
                this.newBounds[0] = this.targetBounds[0];
                this.newBounds[1] = this.targetBounds[1];
                this.newBounds[2] = this.targetBounds[2];
                this.newBounds[3] = this.targetBounds[3];
                // Pixels the leading edges really moved after clipping.
                int movedX = this.newBounds[sideX] - this.oldBounds[sideX];
                int movedY = this.newBounds[sideY] - this.oldBounds[sideY];
                if (this.velY >= 0) {
                    // follow the surface of slopes below the actor
                    int footX = (this.posX >> 8) + movedX;
                    int footY = (this.posY >> 8) + movedY;
                    int tileCol = footX >> 4;
                    int tileRow = footY >> 4;
                    int tile = MainGameCanvas.worldMap.tileSet.getTile(tileCol, tileRow);
                    int groundY;
                    slope: {
                        int tileBit;
                        // When the foot tile is not in the 0x13F0 set, the tile one pixel lower is
                        // tried, and when neither is there is no ground. A foot tile in the 0x80
                        // part of the set is swapped for the tile above when that one is also in
                        // the set.
                        if (((tileBit = 1 << tile) & 0x13F0) == 0) {
                            tileRow = footY + 1 >> 4;
                            tile = MainGameCanvas.worldMap.tileSet.getTile(tileCol, tileRow);
                            if (((tileBit = 1 << tile) & 0x13F0) == 0) {
                                groundY = -1;
                                break slope;
                            }
                        } else if ((tileBit & 0x80) != 0) {
                            tile = MainGameCanvas.worldMap.tileSet.getTile(tileCol, --tileRow);
                            if (((tileBit = 1 << tile) & 0x13F0) == 0) {
                                ++tileRow;
                                tile = MainGameCanvas.worldMap.tileSet.getTile(tileCol, tileRow);
                                tileBit = 1 << tile;
                            }
                        }
                        int surfaceY;
                        if ((tileBit & 0x1370) != 0) {
                            int inTile = footX & 0xF;
                            // The map byte's 0x80 bit picks the slope orientation: without it the
                            // offset inside the tile is mirrored and 0x40 reported, with it 0x80.
                            if ((MainGameCanvas.worldMap.tileSet.tiles[tileRow * MainGameCanvas.worldMap.tileSet.columns + tileCol] & 0x80) == 0) {
                                inTile = 16 - inTile;
                                this.collisionResult |= 0x40;
                            } else {
                                this.collisionResult |= 0x80;
                            }
                            if ((tileBit & 0x70) != 0) {
                                // Surface height from the tile id and the offset inside the tile:
                                // tile 5 in row 10 at offset 6 gives 176 - (16 + 6) / 3 = 169.
                                surfaceY = (tileRow + 1 << 4) - ((6 - tile << 4) + inTile) / 3;
                            } else if ((tileBit & 0x300) != 0) {
                                surfaceY = (tileRow + 1 << 4) - ((9 - tile << 4) + inTile) / 2;
                                this.collisionResult |= 0x100;
                            } else {
                                surfaceY = (tileRow + 1 << 4) - inTile;
                            }
                        } else {
                            // Other tiles of the set give the tile's top edge.
                            surfaceY = tileRow << 4;
                        }
                        groundY = surfaceY;
                    }
                    if (groundY >= 0) {
                        // The vertical move is changed so the feet end one pixel above the
                        // surface, which also pulls the actor down onto ground just below it.
                        movedY += groundY - footY - 1;
                        this.collisionResult |= 8;
                    }
                }
                // When clipping left the pixel move unchanged, the full fixed point request is
                // kept with its fraction; otherwise the clipped pixels are used. dx 640 unclipped
                // stays 640; clipped to 1 pixel it becomes 256.
                if (dx >> 8 == movedX) {
                    this.moveX = dx;
                } else {
                    this.moveX = movedX << 8;
                }
                if (dy >> 8 == movedY) {
                    this.moveY = dy;
                } else {
                    this.moveY = movedY << 8;
                }
            }
            // Contacts are computed on the body box shifted by the move about to be applied.
            this.getBoxAt(1, Actor.tmpRectA);
            if (this.moveX != 0) {
                Actor.tmpRectA[0] += Actor.scaleSpeed(this.moveX) >> 8;
                Actor.tmpRectA[2] += Actor.scaleSpeed(this.moveX) >> 8;
            }
            if (this.moveY != 0) {
                Actor.tmpRectA[1] += Actor.scaleSpeed(this.moveY) >> 8;
                Actor.tmpRectA[3] += Actor.scaleSpeed(this.moveY) >> 8;
            }
            this.updateContacts(Actor.tmpRectA, this.getFacing());
        } else {
            this.collisionResult = 0;
            this.moveX = Actor.scaleSpeed(this.velX);
            this.moveY = Actor.scaleSpeed(this.velY);
        }
        // Bit 0x20 of moveFlags freezes the actor: collision is still computed but neither
        // position nor speed changes.
        if ((this.moveFlags & 0x20) == 0) {
            this.posX += Actor.scaleSpeed(this.moveX);
            this.posY += Actor.scaleSpeed(this.moveY);
            this.velX += Actor.scaleSpeed(this.accX);
            this.velY += Actor.scaleSpeed(this.accY);
        }
        // moveX and moveY are cleared for the next call; onMoved then runs with the final
        // position, and the one-shot extra move is dropped.
        this.moveY = 0;
        this.moveX = 0;
        this.onMoved();
        this.extraMoveX = 0;
        this.extraMoveY = 0;
    }

    /**
     * Moves and accelerates with no tile collision or contact update, slowed like move.
     */
    public final void applyVelocity() {
        this.posX += Actor.scaleSpeed(this.velX);
        this.posY += Actor.scaleSpeed(this.velY);
        this.velX += Actor.scaleSpeed(this.accX);
        this.velY += Actor.scaleSpeed(this.accY);
    }

    /**
     * Moves with a velY of 100 pixels for one step, so with collision on the sweep drops the actor
     * onto the first floor within that range; velY is 0 afterwards.
     */
    public final void applyGravityStep() {
        this.velY = 25600;
        this.move();
        this.velY = 0;
    }

    /**
     * Mirrors the body box, the attack box and the body's front and back edges (box entries 8 and
     * 9) across the origin. posX shifts by boxes[0]+boxes[2] so the body stays in place: a box from
     * -4 to 12 becomes -12 to 4 and posX moves 8 pixels right.
     */
    public final void mirror() {
        short left = this.animation.boxes[0];
        short right = this.animation.boxes[2];
        this.posX += left + right << 8;
        this.animation.setPart(0, -right);
        this.animation.setPart(2, -left);
        short frontEdge = this.animation.boxes[8];
        short backEdge = this.animation.boxes[9];
        this.animation.setPart(8, -frontEdge);
        this.animation.setPart(9, -backEdge);
        short attackLeft = this.animation.boxes[4];
        short attackRight = this.animation.boxes[6];
        this.animation.setPart(4, -attackLeft);
        this.animation.setPart(6, -attackRight);
        // turn flips the facing bit; velX and accX are negated so the motion follows the new
        // facing.
        this.turn(-this.getFacing());
        this.animation.setDirection(this.getFacing());
        this.velX = -this.velX;
        this.accX = -this.accX;
    }

    /**
     * Resets every contact flag that updateContacts can set; grabX, grabY and slopeDirection keep
     * their values.
     */
    public final void clearContacts() {
        this.outOfMap = false;
        this.blockedFront = false;
        this.blockedBack = false;
        this.blockedAbove = false;
        this.touchingSolid = false;
        this.groundFront = false;
        this.groundBack = false;
        this.ledgeFound = false;
        this.ladderAbove = false;
        this.ladderBelow = false;
    }

    /**
     * Fills the contact flags from the tile map for the box in pixels; facing is +1 right and -1
     * left. A box whose bottom is off the map's vertical range only sets outOfMap.
     */
    public final void updateContacts(short[] box, int facing) {
        this.clearContacts();
        // The bottom must lie strictly between 0 and the map's last pixel row, else only outOfMap
        // is set.
        if (box[3] < MainGameCanvas.worldMap.tileSet.pixelHeight - 1 && box[3] > 0) {
            // The top is clamped to 1 in the caller's box, so the row one pixel above is at least
            // row 0.
            if (box[1] <= 0) {
                box[1] = 1;
            }
            // Map edges block like walls, on the front or back side depending on facing.
            if (box[0] <= 1) {
                if (facing > 0) {
                    this.blockedBack = true;
                } else {
                    this.blockedFront = true;
                }
            }
            if (box[2] >= MainGameCanvas.worldMap.tileSet.pixelWidth - 1) {
                if (facing < 0) {
                    this.blockedBack = true;
                } else {
                    this.blockedFront = true;
                }
            }
            int left = box[0] / 16;
            int right = box[2] / 16;
            int top = box[1] / 16;
            int bottom = box[3] / 16;
            // Centre column and row: the sum over 32 is the average over 16.
            int centerCol = (box[0] + box[2]) / 32;
            int centerRow = (box[1] + box[3]) / 32;
            // Outer values are the tiles one pixel beyond each side.
            int outerLeft = (box[0] - 1) / 16;
            int outerRight = (box[2] + 1) / 16;
            int outerTop = (box[1] - 1) / 16;
            int outerBottom = (box[3] + 1) / 16;
            int front;
            int back;
            int frontOuter;
            int backOuter;
            int edgeOffset;
            if (facing > 0) {
                front = right;
                back = left;
                frontOuter = outerRight;
                backOuter = outerLeft;
                // A ledge's grabX uses the front tile's far pixel: 15 facing right and 0 facing
                // left.
                edgeOffset = 15;
            } else {
                front = left;
                back = right;
                frontOuter = outerLeft;
                backOuter = outerRight;
                edgeOffset = 0;
            }
            int topIndex = top * MainGameCanvas.worldMap.tileSet.columns;
            int bottomIndex = bottom * MainGameCanvas.worldMap.tileSet.columns;
            int index = bottomIndex + centerCol;
            // Tile id 14 (low six bits) under the bottom centre returns at once with outOfMap as
            // the only flag set.
            if ((MainGameCanvas.worldMap.tileSet.tiles[index] & 0x3F) == 14) {
                this.outOfMap = true;
                return;
            }
            int frontIndex = topIndex + frontOuter;
            int row = top - 1;
            // Front column one pixel out, rows top to bottom: any tile of 10 or more (low seven
            // bits) blocks the front.
            while (row != bottom) {
                ++row;
                if ((MainGameCanvas.worldMap.tileSet.tiles[frontIndex] & 0x7F) >= 10) {
                    this.blockedFront = true;
                }
                frontIndex += MainGameCanvas.worldMap.tileSet.columns;
            }
            int ledgeIndex = topIndex + frontOuter;
            int ledgeRow = top - 1;
            // Rows from top to centre in the front outer column: id 11 with a tile under 10 above
            // it is a ledge, grabbed one pixel above its top, so row 7 gives grabY 111 pixels. Id
            // 16 sets the grab point without ledgeFound.
            while (ledgeRow != centerRow) {
                ++ledgeRow;
                byte tile;
                if (((tile = MainGameCanvas.worldMap.tileSet.tiles[ledgeIndex]) & 0x3F) == 11) {
                    if ((MainGameCanvas.worldMap.tileSet.tiles[ledgeIndex - MainGameCanvas.worldMap.tileSet.columns] & 0x7F) < 10) {
                        this.ledgeFound = true;
                        this.grabX = (front << 4) + edgeOffset << 8;
                        this.grabY = (ledgeRow << 4) - 1 << 8;
                    }
                } else if ((tile & 0x3F) == 16 && (MainGameCanvas.worldMap.tileSet.tiles[ledgeIndex - MainGameCanvas.worldMap.tileSet.columns] & 0x7F) < 10) {
                    this.grabX = (front << 4) + edgeOffset << 8;
                    this.grabY = (ledgeRow << 4) - 1 << 8;
                }
                ledgeIndex += MainGameCanvas.worldMap.tileSet.columns;
            }
            int groundIndex = bottomIndex + front;
            // The ground row is the bottom row, or the row below when the pixel under the box
            // crosses into it.
            if (outerBottom > bottom) {
                groundIndex += MainGameCanvas.worldMap.tileSet.columns;
            }
            // Columns run from front to back inclusive, groundIndex following them.
            int col = front + facing;
            while (col != back) {
                col -= facing;
                byte tile;
                if (((tile = MainGameCanvas.worldMap.tileSet.tiles[groundIndex]) & 0x3F) == 11) {
                    // On a tile 11, slopeDirection points toward the open side: if the next tile
                    // along facing is passable it is -facing, otherwise facing.
                    this.slopeDirection = (MainGameCanvas.worldMap.tileSet.tiles[groundIndex + facing] & 0x3F) < 10 ? -facing : facing;
                }
                // Id 2 on the ground row gives ladderBelow, grabbed at the tile's centre column
                // and the bottom row's last pixel.
                if ((tile & 0x3F) == 2) {
                    this.ladderBelow = true;
                    this.grabX = (col << 4) + 8 << 8;
                    this.grabY = (bottom << 4) + 16 - 1 << 8;
                }
                // Solid ground: ids of 10 or more except 17, slope ids 4 to 9, or 17 only while
                // moving down. Any solid tile sets touchingSolid, and the front and back columns
                // also set groundFront and groundBack.
                if ((tile & 0x7F) >= 10 && (tile & 0x7F) != 17 || Actor.isSlopeTile(tile) || this.movingDown && (tile & 0x7F) == 17) {
                    this.touchingSolid = true;
                    if (col == front) {
                        this.groundFront = true;
                    }
                    if (col == back) {
                        this.groundBack = true;
                    }
                    if ((tile & 0x3F) == 14) {
                        this.outOfMap = true;
                    }
                }
                groundIndex -= facing;
            }
            int backIndex = topIndex + backOuter;
            int backRow = top - 1;
            while (backRow != bottom) {
                ++backRow;
                if ((MainGameCanvas.worldMap.tileSet.tiles[backIndex] & 0x7F) >= 10) {
                    this.blockedBack = true;
                }
                backIndex += MainGameCanvas.worldMap.tileSet.columns;
            }
            int lastRow;
            // The empty loop leaves lastRow equal to bottom.
            for (lastRow = top - 1; lastRow != bottom; ++lastRow) {
            }
            int ceilingIndex = topIndex + front;
            int ladderIndex = topIndex + front;
            // The ceiling row is the top row, or the row above when the pixel over the box crosses
            // into it; ladders are read on the top row itself.
            if (outerTop < top) {
                ceilingIndex -= MainGameCanvas.worldMap.tileSet.columns;
            }
            int ceilingCol = front + facing;
            while (ceilingCol != back) {
                ceilingCol -= facing;
                byte tile = MainGameCanvas.worldMap.tileSet.tiles[ceilingIndex];
                byte ladder = MainGameCanvas.worldMap.tileSet.tiles[ladderIndex];
                // Id 11 in the ceiling row with a blocking neighbour along facing, outside the
                // back column, is a ledge overhead: grabY one pixel above that row, grabX just
                // outside the tile side, -1 facing right and 16 facing left.
                if ((tile & 0x3F) == 11 && (MainGameCanvas.worldMap.tileSet.tiles[ceilingIndex + facing] & 0x3F) >= 10 && ceilingCol != back) {
                    this.ledgeFound = true;
                    this.grabY = (outerTop << 4) - 1 << 8;
                    this.grabX = (ceilingCol << 4) + (facing > 0 ? -1 : 16) << 8;
                }
                if ((ladder & 0x3F) == 2) {
                    this.ladderAbove = true;
                    this.grabX = (ceilingCol << 4) + 8 << 8;
                    // ladderAbove grabs at the tile's centre column and the last pixel of the
                    // bottom row; bottom row 7 gives 127.
                    this.grabY = (lastRow + 1 << 4) - 1 << 8;
                }
                if ((tile & 0x7F) >= 10 && (tile & 0x7F) != 17) {
                    this.blockedAbove = true;
                }
                ceilingIndex -= facing;
                ladderIndex -= facing;
            }
            // After the loop ceilingIndex + facing is the back column's ceiling tile; a blocking
            // tile there, with a blocked ceiling, cancels the ledge.
            if (this.blockedAbove && this.ledgeFound && (MainGameCanvas.worldMap.tileSet.tiles[ceilingIndex + facing] & 0x7F) >= 10) {
                this.ledgeFound = false;
            }
            return;
        }
        this.outOfMap = true;
    }

    /**
     * Tile ids 4 to 9 in the low six bits; updateContacts and isBlockingType treat them as solid.
     */
    private static boolean isSlopeTile(int tile) {
        if ((tile & 0x3F) >= 4 && (tile & 0x3F) <= 9) {
            return true;
        }
        return false;
    }

    /**
     * Pushes the actor out of walls overlapping box (the first box is not read). If only the left
     * corner is in a wall the search starts from the right edge, and the other way round; if both
     * or neither are, it starts from the centre. The box edge is moved in place and posX is
     * shifted by the same pixels.
     */
    protected final boolean pushOutOfWalls(short[] unused, short[] box) {
        short[] original = new short[4];
        System.arraycopy(box, 0, original, 0, 4);
        short[] start = new short[4];
        // Only the two top corners are tested against wallMask.
        int leftWall = (1 << MainGameCanvas.worldMap.tileSet.getTile(box[0] / 16, box[1] / 16) & wallMask) != 0 ? 1 : 0;
        int rightWall = (1 << MainGameCanvas.worldMap.tileSet.getTile(box[2] / 16, box[1] / 16) & wallMask) != 0 ? 1 : 0;
        // Neither or both corners walled starts from the box centre; one walled corner starts from
        // the other corner.
        if (leftWall == rightWall) {
            start[0] = start[2] = (short)((box[0] + box[2]) / 2);
            start[1] = start[3] = (short)((box[1] + box[3]) / 2);
        } else if (leftWall != 0) {
            start[0] = start[2] = box[2];
            start[1] = start[3] = box[1];
        } else {
            start[0] = start[2] = box[0];
            start[1] = start[3] = box[1];
        }
        int side = 0;
        int startCol = start[0] / 16;
        int endCol = box[2] / 16;
        int startRow = start[1] / 16;
        int endRow = box[3] / 16;
        int step = 1;
        // Left wall: scan leftward and move the left edge (0). Right wall: scan rightward and move
        // the right edge (2); it wins when both are walled. Neither: scan rightward from the
        // centre and move the left edge.
        if (leftWall != 0) {
            step = -1;
            side = 0;
        }
        if (rightWall != 0) {
            step = 1;
            side = 2;
        }
        // A step of -1 scans from the right edge back to the left edge's column.
        for (int col = startCol; col != (step < 0 ? original[0] / 16 - 1 : endCol + 1); col += step) {
            // Each column keeps the first wall row found, and later columns overwrite box[side],
            // so the last walled column scanned sets the edge. Left-wall case with a wall in
            // column 3: box[0] becomes 64, and from 60 posX shifts 4 pixels right.
            for (int row = startRow; row != endRow + 1; ++row) {
                if ((Actor.getTileCollision(col, row) & 4) != 0) {
                    box[side] = (short)((col + EDGE_OFFSET[side] << 4) + EDGE_ADJUST[side]);
                    break;
                }
            }
        }
        int shift;
        if ((shift = box[side] - original[side]) != 0) {
            this.posX += shift << 8;
            return true;
        }
        return false;
    }

    /**
     * Maps a tile id to collision bits through the three masks: 4 wall, 8 floor, 0x200 platform;
     * the bits combine when a tile is in several masks.
     */
    private static int getTileCollision(int col, int row) {
        int tileBit = 1 << MainGameCanvas.worldMap.tileSet.getTile(col, row);
        int result = 0;
        if ((tileBit & wallMask) != 0) {
            result = 4;
        }
        if ((tileBit & floorMask) != 0) {
            result |= 8;
        }
        if ((tileBit & platformMask) != 0) {
            result |= 0x200;
        }
        return result;
    }

    /**
     * Own attack box (kind 2) against the other's body box; null gives false.
     */
    public final boolean attackHits(Actor actor) {
        if (actor != null) {
            this.getBoxAt(2, Actor.tmpRectA);
            actor.getBoxAt(1, Actor.tmpRectB);
            return GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB);
        }
        return false;
    }

    /**
     * Same test as overlaps, body against body, with a null check.
     */
    public final boolean overlapsAbove(Actor actor) {
        if (actor != null) {
            this.getBoxAt(1, Actor.tmpRectA);
            actor.getBoxAt(1, Actor.tmpRectB);
            return GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB);
        }
        return false;
    }

    /**
     * Copies what the attacker's current frame carries so update can apply it later: next action,
     * frame delay, recoil pixels signed by the attacker's facing, frame type plus attacker
     * stats[5] as damage, and the attacker's facing.
     */
    private void recordHit(Actor actor) {
        for (int i = 0; i < this.hitInfo.length; ++i) {
            this.hitInfo[i] = 255;
        }
        this.hitInfo[0] = actor.animation.getNextAction(actor.animId, actor.animation.sequence);
        this.hitInfo[1] = actor.getFrameParam();
        this.hitInfo[2] = actor.getFrameOffset() * actor.getFacing();
        this.hitInfo[3] = actor.getFrameType() + actor.stats[5];
        this.hitInfo[4] = actor.getFacing();
    }

    private int getFrameParam() {
        return this.animation.getFrameParam(this.animId, this.animation.sequence);
    }

    public final int getFrameOffset() {
        return this.animation.getFrameOffset(this.animId, this.animation.sequence);
    }

    public final int getFrameType() {
        return this.animation.getFrameType(this.animId, this.animation.sequence);
    }

    /**
     * Sets the animation delay to the current frame's parameter; the attack methods call it on the
     * attacker when a hit lands.
     */
    private void syncFrameParam() {
        this.animation.delay = this.getFrameParam();
    }

    /**
     * True on the first tick of a frame that has a segment, so keyframe effects fire once per
     * frame rather than on every tick.
     */
    public final boolean isKeyFrame() {
        if (this.animation == null) {
            return false;
        }
        if (this.animation.hasSegment(this.animId, this.animation.sequence) && this.animation.tick == 0) {
            return true;
        }
        return false;
    }

    /**
     * Hook for subclasses; returns false here.
     */
    public boolean onTouch(Actor actor) {
        return false;
    }

    /**
     * Hook run near the end of every move, after the position and speed update.
     */
    public void onMoved() {
    }

    public final boolean isPartner(Actor actor) {
        if (this.partner == null) {
            return false;
        }
        if (this.partner.equals(actor)) {
            return true;
        }
        return false;
    }

    /**
     * This actor must have a table entry, since its area is read from entries 10 to 13 by actorId.
     */
    public final boolean isInTriggerArea(Actor actor) {
        actor.getBoxAt(1, Actor.tmpRectA);
        Actor.readBox(this.actorId, Actor.tmpRectB);
        return GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB);
    }

    /**
     * Tests on which sides actor touches this one. The sides mask selects them: 1 bottom of actor
     * on top of this, 2 top, 4 and 8 the two horizontal sides relative to this actor's facing. Bit
     * 0x10 tests overlap even when neither closes in; otherwise each box is extended by its speed
     * only while they move toward each other. Returns the matching bits.
     */
    public final int collideWith(Actor actor, int sides) {
        int result = 0;
        if ((sides & 0xF) == 0) {
            return 0;
        }
        actor.getBoxAt(1, Actor.tmpRectA);
        this.getBoxAt(1, Actor.tmpRectB);
        // Bit 0x10 tests plain overlap even when neither actor closes in.
        int always = (sides & 0x10) != 0 ? 1 : 0;
        if ((sides & 4) == 4) {
            int moving;
            int otherSide;
            int ownSide;
            if (!this.hasFlag(-2147483647)) {
                // Facing right, side 4 counts as closing when the other actor is at or right of
                // this one and is moving left or this one right; its left edge and this actor's
                // right edge are then stretched. This actor at 100 facing right and another at 120
                // with velX -768 stretch the other's left edge 3 pixels left.
                moving = actor.velX >= 0 && this.velX <= 0 || actor.posX < this.posX ? 0 : 1;
                otherSide = 0;
                ownSide = 2;
            } else {
                moving = actor.velX <= 0 && this.velX >= 0 || actor.posX > this.posX ? 0 : 1;
                otherSide = 2;
                ownSide = 0;
            }
            if (always != 0 || moving != 0) {
                if (moving != 0) {
                    // The boxes are grown by one frame of speed for the test and shrunk back after
                    // it, since tmpRectA and tmpRectB are shared static buffers.
                    Actor.tmpRectA[otherSide] += actor.velX >> 8;
                    Actor.tmpRectB[ownSide] += this.velX >> 8;
                }
                if (GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB)) {
                    result = 4;
                }
                if (moving != 0) {
                    Actor.tmpRectA[otherSide] -= actor.velX >> 8;
                    Actor.tmpRectB[ownSide] -= this.velX >> 8;
                }
            }
        }
        if ((sides & 8) == 8) {
            int moving;
            int otherSide;
            int ownSide;
            if (!this.hasFlag(-2147483647)) {
                // Side 8 is side 4 mirrored: facing right it looks at an actor at or left of this
                // one closing in.
                moving = actor.velX <= 0 && this.velX >= 0 || actor.posX > this.posX ? 0 : 1;
                otherSide = 2;
                ownSide = 0;
            } else {
                moving = actor.velX >= 0 && this.velX <= 0 || actor.posX < this.posX ? 0 : 1;
                otherSide = 0;
                ownSide = 2;
            }
            if (always != 0 || moving != 0) {
                if (moving != 0) {
                    Actor.tmpRectA[otherSide] += actor.velX >> 8;
                    Actor.tmpRectB[ownSide] += this.velX >> 8;
                }
                if (GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB)) {
                    result |= 8;
                }
                if (moving != 0) {
                    Actor.tmpRectA[otherSide] -= actor.velX >> 8;
                    Actor.tmpRectB[ownSide] -= this.velX >> 8;
                }
            }
        }
        if ((sides & 1) == 1) {
            // Side 1 closes in when this actor's box centre is at or below the other's bottom and
            // the other is falling or this one rising; the other's bottom and this one's top are
            // then stretched.
            int moving = actor.velY <= 0 && this.velY >= 0 || (this.posY >> 8) + (this.animation.boxes[1] + this.animation.boxes[3]) / 2 < (actor.posY >> 8) + actor.animation.boxes[3] ? 0 : 1;
            if (always != 0 || moving != 0) {
                if (moving != 0) {
                    Actor.tmpRectA[3] += actor.velY >> 8;
                    Actor.tmpRectB[1] += this.velY >> 8;
                }
                if (GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB)) {
                    result |= 1;
                }
                if (moving != 0) {
                    Actor.tmpRectA[3] -= actor.velY >> 8;
                    Actor.tmpRectB[1] -= this.velY >> 8;
                }
            }
        }
        if ((sides & 2) == 2) {
            // Side 2 mirrors side 1 for an actor below this one.
            int moving = actor.velY >= 0 && this.velY <= 0 || (this.posY >> 8) + (this.animation.boxes[3] + this.animation.boxes[1]) / 2 > (actor.posY >> 8) + actor.animation.boxes[1] ? 0 : 1;
            if (always != 0 || moving != 0) {
                if (moving != 0) {
                    Actor.tmpRectA[1] += actor.velY >> 8;
                    Actor.tmpRectB[3] += this.velY >> 8;
                }
                if (GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB)) {
                    result |= 2;
                }
                if (moving != 0) {
                    Actor.tmpRectA[1] -= actor.velY >> 8;
                    Actor.tmpRectB[3] -= this.velY >> 8;
                }
            }
        }
        return result;
    }

    /**
     * Snaps this actor against its partner's body box according to grabMask and records the
     * contact side. Run it after move, since move's updateContacts clears the blockedAbove and
     * touchingSolid flags set at the end.
     */
    public final void resolvePartnerCollision() {
        if (this.partner != null) {
            Actor other = this.partner;
            int resolved;
            if (other == null) {
                resolved = 0;
            } else {
                this.contactLeft = -1;
                this.contactRight = -1;
                this.contactTop = -1;
                this.contactBottom = -1;
                // Vertical offset to the partner in pixels, used only while this actor has no
                // vertical speed.
                int relY = this.posY - other.posY >> 8;
                other.getBoxMain(1, Actor.tmpRectA);
                short[] box = Actor.tmpRectA;
                resolve: {
                    if (this.velY > 0) {
                        if ((this.grabMask & 2) != 0) {
                            // Falling onto the top: the origin goes to the partner's box top and
                            // all motion stops.
                            this.posY = other.posY + (box[1] << 8);
                            this.contactBottom = 10;
                            this.moveX = 0;
                            this.velX = 0;
                            this.moveY = 0;
                            this.velY = 0;
                            this.accY = 0;
                            break resolve;
                        }
                    } else if (this.velY < 0) {
                        if ((this.grabMask & 1) != 0) {
                            // Rising into the bottom: the origin goes to the partner's box bottom
                            // and the vertical speed reverses.
                            this.posY = other.posY + (box[3] << 8);
                            this.velY = this.moveY = -this.velY;
                            this.contactTop = 10;
                            break resolve;
                        }
                    } else {
                        // Without vertical speed, contact means exact pixel touching, bottom to
                        // top or top to bottom.
                        if (relY + this.animation.boxes[3] == box[1]) {
                            this.contactBottom = 10;
                            break resolve;
                        }
                        if (relY + this.animation.boxes[1] == box[3]) {
                            this.contactTop = 10;
                            break resolve;
                        }
                    }
                    // With grabMask 4 the contact side follows the facing, left facing touching on
                    // the left; 8 reverses it. The actor is placed one pixel clear and stops
                    // unless the partner has type flag 16. Partner at 200 with right edge 10 and
                    // own left edge -8 gives 200 + 18 + 1 = 219, leaving the left edge at 211
                    // beside the partner's 210.
                    if ((this.grabMask & 4) != 0) {
                        if (this.hasFlag(-2147483647)) {
                            this.contactLeft = 10;
                        } else {
                            this.contactRight = 10;
                        }
                        if (this.contactLeft == 10) {
                            this.posX = other.posX + (other.animation.boxes[2] - this.animation.boxes[0] << 8);
                            this.posX += 256;
                            if (this.partner != null && !this.partner.hasTypeFlag(16)) {
                                this.moveX = 0;
                                this.velX = 0;
                            }
                        } else if (this.contactRight == 10) {
                            this.posX = other.posX + (other.animation.boxes[0] - this.animation.boxes[2] << 8);
                            this.posX -= 256;
                            if (this.partner != null && !this.partner.hasTypeFlag(16)) {
                                this.moveX = 0;
                                this.velX = 0;
                            }
                        }
                    } else if ((this.grabMask & 8) != 0) {
                        if (!this.hasFlag(-2147483647)) {
                            this.contactLeft = 10;
                        } else {
                            this.contactRight = 10;
                        }
                        if (this.contactLeft == 10) {
                            this.posX = other.posX + (other.animation.boxes[2] - this.animation.boxes[0] << 8);
                            this.posX += 256;
                            if (this.partner != null && !this.partner.hasTypeFlag(16)) {
                                this.moveX = 0;
                                this.velX = 0;
                            }
                        } else if (this.contactRight == 10) {
                            this.posX = other.posX + (other.animation.boxes[0] - this.animation.boxes[2] << 8);
                            this.posX -= 256;
                            if (this.partner != null && !this.partner.hasTypeFlag(16)) {
                                this.moveX = 0;
                                this.velX = 0;
                            }
                        }
                    }
                }
                resolved = 1;
            }
            if (resolved != 0) {
                // Partner contacts feed the same flags the tile checks use.
                if (this.contactTop == 10) {
                    this.blockedAbove = true;
                }
                if (this.contactBottom == 10) {
                    this.touchingSolid = true;
                }
            }
        }
    }

    /**
     * Activates actor actorId when needed and stretches its trigger area to also cover this actor's
     * area.
     */
    public final Actor lookupActor(int actorId) {
        if (MainGameCanvas.actorSlots[actorId] < 0) {
            Actor actor = MainGameCanvas.activateActor(actorId, true);
            Actor.readBox(actorId, Actor.tmpRectA);
            Actor.readBox(this.actorId, Actor.tmpRectB);
            GameUtils.mergeRect(Actor.tmpRectA, Actor.tmpRectB);
            actor.setProp((short)10, Actor.tmpRectA[0]);
            actor.setProp((short)11, Actor.tmpRectA[1]);
            actor.setProp((short)12, Actor.tmpRectA[2]);
            actor.setProp((short)13, Actor.tmpRectA[3]);
            // The visible cell mask is recomputed from the widened area.
            MainGameCanvas.actorCellMasks[actor.actorId] = MainGameCanvas.computeVisibleMask(Actor.tmpRectA);
        }
        return MainGameCanvas.actors[MainGameCanvas.actorSlots[actorId]];
    }

    /**
     * Returns the active actor for actorId, activating and resetting it when needed; null when
     * activation fails. The second argument is not read.
     */
    public static Actor acquire(int actorId, boolean unused) {
        if (MainGameCanvas.actorSlots[actorId] < 0) {
            Actor actor;
            if ((actor = MainGameCanvas.activateActor(actorId, false)) == null) {
                return null;
            }
            actor.reset();
        }
        return MainGameCanvas.actors[MainGameCanvas.actorSlots[actorId]];
    }

    /**
     * Runs one frame of logic and returns false when it stops early: scene 2 skips everything, an
     * event start in other scenes ends the frame, and flag bit 0x20 pauses the actor.
     */
    public boolean update() {
        if (MainGameCanvas.currentScene == 2) {
            return false;
        }
        if (MainGameCanvas.currentScene != 16 && MainGameCanvas.currentScene != 19 && MainGameCanvas.currentScene != 15 && MainGameCanvas.currentScene != 17 && MainGameCanvas.currentScene != 18 && Battle.shakingCount == 0 && Battle.pushingCount == 0 && this.tryStartEvent()) {
            return false;
        }
        if (this.hasFlag(-2147483616)) {
            return false;
        }
        this.tickInvincible();
        // Bit 0x800000 is a pending hit set by attackPlayer or performAttack; it is cleared first
        // and applied only if takeDamage accepts it.
        if (this.hasFlag(1082130432)) {
            this.clearFlags(1082130432);
            if (this.takeDamage(this.hitInfo[3])) {
                this.setAnim(this.hitInfo[0]);
                this.moveDirection = this.hitInfo[4];
                this.animation.delay = this.hitInfo[1];
                // Types with type flag 8 recoil through extraMoveX so the next move clips it
                // against tiles; others jump directly.
                if (this.hasTypeFlag(8)) {
                    this.extraMoveX = this.hitInfo[2] << 8;
                } else {
                    this.posX += this.hitInfo[2] << 8;
                }
                this.wasHit = true;
            }
        }
        if (this.followPath) {
            int moving;
            // stats[27] selects the path, stats[31] 1 means finished and stats[29] is the current
            // segment.
            if (this.stats[27] != -1 && MotionData.paths != null && this.pathState != null) {
                if (this.stats[31] == 1) {
                    moving = 0;
                } else {
                    short[][] points = MotionData.points;
                    short pointSet = this.pathState[this.stats[29]][0];
                    short pointIndex = this.pathState[this.stats[29]][3];
                    // Points are offsets added to the current position, not absolute places, and
                    // the result is kept 8 pixels inside the map.
                    int px = (this.posX >> 8) + points[pointSet][pointIndex << 1];
                    int py = (this.posY >> 8) + points[pointSet][(pointIndex << 1) + 1];
                    if (px <= 0) {
                        px = 8;
                    } else if (px >= MainGameCanvas.worldMap.tileSet.pixelWidth) {
                        px = MainGameCanvas.worldMap.tileSet.pixelWidth - 8;
                    }
                    if (py <= 0) {
                        py = 8;
                    } else if (py >= MainGameCanvas.worldMap.tileSet.pixelHeight) {
                        py = MainGameCanvas.worldMap.tileSet.pixelHeight - 8;
                    }
                    this.setPosition((short)px, (short)py);
                    this.pathState[this.stats[29]][3]++;
                    // pathState rows hold point set, repeat count, repeats done, next point and
                    // action. When the points run out the segment repeats, then the next segment
                    // starts; after the last one stats[30] decides: -1 loops for ever, otherwise
                    // the path ends after that many loops and state stats[28] is entered.
                    if (this.pathState[this.stats[29]][3] >= points[this.pathState[this.stats[29]][0]].length / 2) {
                        this.pathState[this.stats[29]][2]++;
                        if (this.pathState[this.stats[29]][2] < this.pathState[this.stats[29]][1]) {
                            this.pathState[this.stats[29]][3] = 1;
                            moving = 1;
                        } else {
                            this.stats[29]++;
                            if (this.stats[29] < this.pathState.length) {
                                this.pathState[this.stats[29]][2] = 0;
                                this.setAnim(this.pathState[this.stats[29]][4]);
                                moving = 1;
                            } else if (this.stats[30] == -1) {
                                this.stats[29] = 0;
                                for (int i = 0; i < this.pathState.length; ++i) {
                                    for (int j = 0; j < this.pathState[0].length; ++j) {
                                        this.pathState[i][2] = 0;
                                        this.pathState[i][3] = 1;
                                    }
                                }
                                moving = 1;
                            } else if (this.stats[30] <= this.pathLoops + 1) {
                                this.stats[31] = 1;
                                this.setAction(this.stats[28]);
                                moving = 0;
                            } else {
                                this.stats[29] = 0;
                                for (int i = 0; i < this.pathState.length; ++i) {
                                    for (int j = 0; j < this.pathState[0].length; ++j) {
                                        this.pathState[i][2] = 0;
                                        this.pathState[i][3] = 1;
                                    }
                                }
                                ++this.pathLoops;
                                moving = 1;
                            }
                        }
                    } else {
                        moving = 1;
                    }
                }
            } else {
                moving = 0;
            }
            // While the path moves the actor and updateOnPath is false, keyframe moves are skipped
            // this frame.
            if (moving != 0 && !this.updateOnPath) {
                return false;
            }
        }
        // Keyframe displacement: frame type 11 moves against the facing, others along
        // moveDirection or the facing. A frame offset of 3 facing right moves 3 pixels right, or
        // sets extraMoveX 768 for type flag 8.
        if (this.isKeyFrame()) {
            if (this.getFrameOffset() != 0) {
                if (this.getFrameType() == 11) {
                    if (this.hasTypeFlag(8)) {
                        this.extraMoveX = (this.getFrameOffset() << 8) * -this.getFacing();
                    } else {
                        this.posX += (this.getFrameOffset() << 8) * -this.getFacing();
                    }
                } else {
                    int dir = this.moveDirection == 0 ? this.getFacing() : this.moveDirection;
                    if (this.hasTypeFlag(8)) {
                        this.extraMoveX = (this.getFrameOffset() << 8) * dir;
                    } else {
                        this.posX += (this.getFrameOffset() << 8) * dir;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the per-segment path state from MotionData.paths[stats[27]] and enters state 8;
     * without a path it enters state stats[32] and marks the path finished in stats[31].
     */
    public final void startPath() {
        if (this.stats[27] != -1 && MotionData.paths != null) {
            short[][][] paths = MotionData.paths;
            // One row per segment: point set, repeat count, repeats done (0), next point index
            // (1), action.
            this.pathState = new short[paths[this.stats[27]].length][5];
            for (int i = 0; i < this.pathState.length; ++i) {
                for (int j = 0; j < this.pathState[0].length; ++j) {
                    this.pathState[i][0] = paths[this.stats[27]][i][0];
                    this.pathState[i][1] = paths[this.stats[27]][i][1];
                    this.pathState[i][2] = 0;
                    this.pathState[i][3] = 1;
                    this.pathState[i][4] = paths[this.stats[27]][i][2];
                }
            }
            // setAction also saves action 8 to the table before the first segment's animation
            // starts.
            this.setAction(8);
            this.setAnim(this.pathState[0][4]);
            this.stats[31] = 0;
            return;
        }
        this.stats[31] = 1;
        this.setAction(this.stats[32]);
    }

    /**
     * Once per keyframe, when the attack box is not empty and touches the player's body, hands the
     * hit over: flag 0x800000 and hitInfo from this frame, applied in the player's next update. A
     * player not facing the attacker is mirrored to face it.
     */
    public final void attackPlayer() {
        this.getBoxAt(2, Actor.tmpRectA);
        if (Actor.tmpRectA[0] != Actor.tmpRectA[2] && Actor.tmpRectA[1] != Actor.tmpRectA[3]) {
            if (!this.isKeyFrame()) {
                return;
            }
            if (this.attackHits(MainGameCanvas.player)) {
                this.syncFrameParam();
                MainGameCanvas.player.setFlag(1082130432);
                ((Actor)MainGameCanvas.player).recordHit(this);
                if (!MainGameCanvas.player.isFacing(this)) {
                    MainGameCanvas.player.mirror();
                }
            }
        }
    }

    /**
     * Syncs the animation to the pixel position and paints it, then draws popups at screen
     * coordinates relative to Camera and the dialog bubble on top.
     */
    public void draw(Graphics graphics) {
        if (this.animation == null) {
            return;
        }
        this.animation.setPosition(this.posX >> 8, this.posY >> 8);
        this.animation.paint(graphics, null);
        this.drawPopups(graphics, (this.posX >> 8) - Camera.cameraX, (this.posY >> 8) - Camera.cameraY);
        this.paintBubble(graphics);
    }

    /**
     * True when box placed at (x, y) is within 10 pixels of this actor's body box; a
     * zero-width box is never near.
     */
    public final boolean isNear(int x, int y, short[] box, int unused) {
        if (box[0] == box[2]) {
            return false;
        }
        this.getBoxMain(1, Actor.tmpRectA);
        short[] own = Actor.tmpRectA;
        // Offset of (x, y) from this actor in pixels; x and y are fixed point, both boxes origin
        // relative.
        int dx = x - this.posX >> 8;
        int dy = y - this.posY >> 8;
        // Margins of 10 on each side: with own right edge 8 and box left edge -4, dx up to 22
        // still counts.
        if (dx + box[0] <= own[2] + 10 && dy + box[1] <= own[3] + 10) {
            if (dx + box[2] >= own[0] - 10 && dy + box[3] >= own[1] - 10) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Overridable list of table indices for saved state, plus an empty second array.
     */
    public byte[][] getStateKeys() {
        return new byte[][]{stateProps, new byte[0]};
    }

    /**
     * With null text the value itself is shown, so a negative amount starts with '-' and
     * drawPopups draws it with the number images. Age starts at 0.
     */
    public final void addPopup(int value, String text, byte style) {
        if (text == null) {
            text = String.valueOf(value);
        }
        this.floatingTexts.addElement(new String[]{text, String.valueOf(0), String.valueOf(style)});
    }

    /**
     * Draws and ages floating texts at screen point (x, y). Each entry is {text, age, style} as
     * strings; it rises 2 pixels per frame and is removed once its age reaches 20. Texts starting
     * with '-' use the number images, small or big by style; others are kept inside a 240 pixel
     * width.
     */
    public final void drawPopups(Graphics graphics, int x, int y) {
        if (this.floatingTexts.size() == 0) {
            return;
        }
        int smallWidth = 0;
        int smallHeight = 0;
        int bigHeight = 0;
        int bigWidth = 0;
        if (MainGameCanvas.numberImages[0] != null) {
            // Glyph size is taken as a tenth of each image's width and height; a missing image
            // leaves 0.
            smallWidth = MainGameCanvas.numberImages[0].getWidth() / 10;
            smallHeight = MainGameCanvas.numberImages[0].getHeight() / 10;
        }
        if (MainGameCanvas.numberImages[1] != null) {
            bigWidth = MainGameCanvas.numberImages[1].getWidth() / 10;
            bigHeight = MainGameCanvas.numberImages[1].getHeight() / 10;
        }
        for (int i = 0; i < this.floatingTexts.size(); ++i) {
            String[] entry = (String[])this.floatingTexts.elementAt(i);
            int age = Integer.parseInt(entry[1]);
            int style = Integer.parseInt(entry[2]);
            // Number popups are centred on x and rise from 55 pixels above y by 2 pixels per age
            // step.
            if (entry[0].startsWith("-")) {
                ++age;
                if (style == 0) {
                    int halfWidth = String.valueOf(entry[0]).length() * smallWidth >> 1;
                    GameUtils.drawDigits(graphics, MainGameCanvas.numberImages[0], String.valueOf(entry[0]), new int[]{0, x - halfWidth, y - 55 - age * 2 - smallHeight, halfWidth << 1, smallHeight});
                } else {
                    int halfWidth = String.valueOf(entry[0]).length() * bigWidth >> 1;
                    GameUtils.drawDigits(graphics, MainGameCanvas.numberImages[1], String.valueOf(entry[0]), new int[]{0, x - halfWidth, y - 55 - age * 2 - bigHeight, halfWidth << 1, 10});
                }
            } else if (++age > 0) {
                // Plain text is kept inside 0..240 by moving x; the changed x carries over to
                // later entries in this call.
                if (x - Screen.charWidth * entry[0].length() / 2 < 0) {
                    x = Screen.charWidth * entry[0].length() / 2;
                }
                if (x + Screen.charWidth * entry[0].length() / 2 > 240) {
                    x = 240 - Screen.charWidth * entry[0].length() / 2;
                }
                GameUtils.drawOutlinedString(graphics, entry[0], x, y - 55 - (age << 1), 33, 15979870, 0);
            }
            // The entry is removed and reinserted with its new age; at age 20 it stays removed and
            // i steps back so the next entry, now at i, is not skipped. Each entry is thus drawn
            // 20 times.
            this.floatingTexts.removeElementAt(i);
            if (age < 20) {
                entry[1] = String.valueOf(age);
                entry[2] = String.valueOf(style);
                this.floatingTexts.insertElementAt(entry, i);
            } else {
                --i;
            }
        }
    }

    /**
     * Keeps stats[3] in 0..stats[4] and stats[1] in 0..stats[2].
     */
    public final void clampStats() {
        if (this.stats[3] < 0) {
            this.stats[3] = 0;
        } else if (this.stats[3] > this.stats[4]) {
            this.stats[3] = this.stats[4];
        }
        if (this.stats[1] < 0) {
            this.stats[1] = 0;
            return;
        }
        if (this.stats[1] > this.stats[2]) {
            this.stats[1] = this.stats[2];
        }
    }

    /**
     * Starts a dialog bubble only when bubbleId changes and no bubble exists; -1 records the id
     * without creating one. The bubble sits at the body box's horizontal centre, 20 pixels above
     * its top; an out-of-range animation set id is only logged.
     */
    public final void playDialogAction(int bubbleId) {
        if (this.bubbleId != bubbleId) {
            this.bubbleId = bubbleId;
            if (this.bubbleId != -1) {
                short animId;
                if ((animId = ActorData.dialogAnimSet) < 0 || animId >= ActorData.animSets.length) {
                    System.out.println(">>公共动画绘制(): Public AnimationID=" + animId + ", 请检测公共动画的设置是否正确！！！！！");
                }
                if (this.bubble == null) {
                    int bx = (this.posX >> 8) + (this.animation.boxes[0] + this.animation.boxes[2]) / 2;
                    int by = (this.posY >> 8) + this.animation.boxes[1] - 20;
                    this.bubble = new Animation(ActorData.animSets[animId], bx, by, this.bubbleId);
                }
            }
        }
    }

    /**
     * Clears the bubble and its id once paintAnimation reports it done, so the same id can start a
     * new bubble.
     */
    public final void paintBubble(Graphics graphics) {
        if (this.bubble == null) {
            return;
        }
        if (MainGameCanvas.paintAnimation(graphics, this.bubble)) {
            this.bubble = null;
            this.bubbleId = -1;
        }
    }

    /**
     * Counts pushDistX and pushDistY down by the speed magnitudes; a zero speed on an axis ends
     * that axis at once. When both reach 0 the push ends and Battle.pushingCount drops, and each
     * further call with both at 0 lowers it again. While pushed, the camera follows its target or
     * the player and the actor moves.
     */
    public final void updatePush() {
        if (this.velX == 0) {
            this.pushDistX = 0;
        } else {
            this.pushDistX -= Math.abs(this.velX);
        }
        if (this.pushDistX <= 0) {
            this.pushDistX = 0;
        }
        if (this.velY == 0) {
            this.pushDistY = 0;
        } else {
            this.pushDistY -= Math.abs(this.velY);
        }
        if (this.pushDistY <= 0) {
            this.pushDistY = 0;
        }
        if (this.pushDistX <= 0 && this.pushDistY <= 0) {
            this.pushed = false;
            --Battle.pushingCount;
        }
        if (!this.pushed) {
            return;
        }
        if (Camera.target != null) {
            Camera.target.focusCamera();
        } else {
            MainGameCanvas.player.focusCamera();
        }
        this.move();
    }

    /**
     * After shakeDelay calls, starts shakeAction once (shakeDelay -1 marks it started), then
     * counts animation loops through animation flag 4, clearing the flag between loops. At
     * shakeCount 0 the shake ends, Battle.shakingCount drops and shakeEndAction or the current
     * action plays; the camera is refocused on every call past the delay.
     */
    public final void updateShake() {
        if (!this.shaking) {
            return;
        }
        if (this.shakeDelay > 0) {
            --this.shakeDelay;
            return;
        }
        if (this.shakeAction > 0 && this.shakeDelay == 0) {
            this.shakeDelay = -1;
            this.animation.clearFlag(15);
            this.setAnim(this.shakeAction);
        }
        this.tick();
        if (this.shakeCount > 0 && this.animation.hasFlag(4)) {
            --this.shakeCount;
            if (this.shakeCount > 0) {
                this.animation.clearFlag(4);
            }
        }
        if (this.shakeCount == 0) {
            this.shaking = false;
            --Battle.shakingCount;
            if (this.useShakeEndAction) {
                this.setAnim(this.shakeEndAction);
            } else {
                this.animation.playAction(this.animId, 1);
            }
        }
        if (Camera.target != null) {
            Camera.target.focusCamera();
            return;
        }
        MainGameCanvas.player.focusCamera();
    }

    /**
     * 1 for type 0 or during slow motion, otherwise 3.
     */
    public final int getSpeedLevel() {
        if (this.typeId == 0) {
            return 1;
        }
        if (EffectManager.slowMotion) {
            return 1;
        }
        return 3;
    }

    /**
     * Makes a linked copy of actor linkId at (x, y) fixed point, with its type and action.
     * Returns null when no actor is free or the source is not active.
     */
    public static Actor spawn(int linkId, int x, int y, boolean unused) {
        MainGameCanvas.setPendingClass(linkId);
        Actor actor;
        if ((actor = MainGameCanvas.activateActor(-1, true)) == null) {
            System.out.println("****创建对象为null******");
            return null;
        }
        if (MainGameCanvas.actorSlots[linkId] != -1) {
            Actor source = MainGameCanvas.actors[MainGameCanvas.actorSlots[linkId]];
            actor.posX = x;
            actor.posY = y;
            actor.typeId = source.typeId;
            actor.animId = source.animId;
            actor.eventId = -1;
            actor.spriteId = actor.typeId < 0 ? -1 : ActorData.typeAnimations[actor.typeId];
            actor.turn(1);
            actor.reset();
            // linkId is set after reset because reset sets it to -1; getAttr then reads the
            // source's table entry.
            actor.linkId = linkId;
            if (actor.animId != -1) {
                actor.setAnim(actor.animId);
            }
            actor.setFlag(-2147483640);
            actor.setFlag(-2147483644);
            return actor;
        }
        // With an inactive source the new actor is released again.
        actor.despawn(false);
        System.out.println("******关联对象的LinkID为null 或者 未被激活*******");
        return null;
    }

    /**
     * Applies amount as damage, or healing when negative. Ignored while invincible or at zero hp;
     * returns true when applied. A loss of 12 or more uses the big number style.
     */
    public boolean takeDamage(int amount) {
        if (this.invincibleTimer <= 0 && this.stats[1] > 0) {
            // An amount of 0 changes nothing but still returns true and, unless immortal, sets
            // flag bit 0x100000.
            int change = -amount;
            if (change < 0) {
                if (this.stats[1] > 0 && this.invincibleTimer <= 0) {
                    if (Math.abs(change) >= 12) {
                        this.addPopup(change, null, (byte)1);
                    } else if (change != 0) {
                        this.addPopup(change, null, (byte)0);
                    }
                    this.stats[1] += change;
                    if (this.stats[1] <= 0) {
                        // Only a kill scores: kinds 52 and 201, not already flagged, add 10 points
                        // per stats[5].
                        if (this.hasTypeFlag(1) && !Actor.isFlagged(this.actorId, -2147483520)) {
                            int actorType = this.typeId;
                            short kind;
                            if ((kind = ActorData.typeClasses[actorType]) == 52 || kind == 201) {
                                PlayerHero.score += this.stats[5] * 10;
                            }
                        }
                        // A kill sets bit 0x100000 even when immortal.
                        this.setFlag(1074790400);
                    }
                    this.clampHp();
                }
            } else if (change > 0) {
                // Healing shows a text popup in style 1 and is capped at stats[2] by clampHp.
                this.addPopup(change, "生命+" + change, (byte)1);
                this.stats[1] += change;
                this.clampHp();
            }
            if (!this.immortal) {
                this.setFlag(1074790400);
            }
            return true;
        }
        return false;
    }

    private void clampHp() {
        if (this.stats[1] < 0) {
            this.stats[1] = 0;
            return;
        }
        if (this.stats[1] > this.stats[2]) {
            this.stats[1] = this.stats[2];
        }
    }

    /**
     * Sets stats for the level: hp 400, stats[3] 100+10*(level-1), stats[6] 10+4*(level-1),
     * level-up need 10+30*level. Level 3 gives 120, 18 and 100.
     */
    public final void setLevel(int level) {
        this.stats[1] = this.stats[2] = Actor.getLevelStat(0, level);
        this.stats[3] = this.stats[4] = Actor.getLevelStat(1, level);
        this.stats[5] = Actor.getLevelStat(2, level);
        this.stats[6] = Actor.getLevelStat(3, level);
        this.stats[19] = (short)level;
        this.stats[15] = Actor.getLevelStat(4, level);
    }

    /**
     * Stat 0 is a fixed 400, 1 grows 10 per level from 100, 2 is a fixed 15, 3 grows 4 per level
     * from 10, 4 is the level-up need 10 + 30 * level, so level 1 needs 40; other stats give -1.
     */
    private static short getLevelStat(int stat, int level) {
        switch (stat) {
            case 0: {
                return 400;
            }
            case 1: {
                return (short)(100 + (level - 1) * 10);
            }
            case 2: {
                return 15;
            }
            case 3: {
                return (short)(10 + (level - 1 << 2));
            }
            case 4: {
                return (short)(10 + level * 30);
            }
        }
        return -1;
    }

    /**
     * Levels up once stats[7] reaches the need in stats[15]; stats[7] restarts at 0 and the level
     * stops at 99.
     */
    public final boolean checkLevelUp() {
        // stats[7] must be positive, so a need of 0 does not level at 0. Any excess over the need
        // is lost, and setLevel refills hp and sets the new need.
        if (this.stats[7] >= this.stats[15] && this.stats[7] > 0) {
            this.stats[7] = 0;
            this.stats[19]++;
            if (this.stats[19] >= 99) {
                this.stats[19] = 99;
            }
            this.setLevel(this.stats[19]);
            return true;
        }
        return false;
    }

    /**
     * Nearest other actor within 240 pixels with typeId -1 or type flag 1; the typeId -1 test
     * comes first, so typeFlags is never indexed with -1. The int parameters are not read.
     */
    final Actor findNearest(int n, int n2, int n3, int n4, int n5) {
        Actor nearest = null;
        int best = 240;
        for (int index = MainGameCanvas.firstActor; index >= 0; index = MainGameCanvas.actorNext[index]) {
            Actor candidate;
            if (((candidate = MainGameCanvas.actors[index]).typeId == -1 || (1 & ActorData.typeFlags[candidate.typeId]) != 0) && candidate.slot != this.slot) {
                int dx = candidate.posX - this.posX;
                int dy = candidate.posY - this.posY;
                int dist;
                if (dx > Integer.MIN_VALUE && dx < Integer.MAX_VALUE && dy > Integer.MIN_VALUE && dy < Integer.MAX_VALUE && (dist = GameUtils.distance(dx >> 8, dy >> 8)) < best) {
                    nearest = candidate;
                    best = dist;
                }
            }
        }
        return nearest;
    }

    /**
     * Returns the nearest living actor of type flag 1 within 200 pixels of the pixel point (x,
     * y).
     */
    protected static Actor findNearestEnemy(int unused, int x, int y) {
        Actor nearest = null;
        int best = 200;
        for (int index = MainGameCanvas.firstActor; index >= 0; index = MainGameCanvas.actorNext[index]) {
            Actor candidate = MainGameCanvas.actors[index];
            int dist;
            // x and y are pixels, shifted to fixed point for the offset; living means stats[1]
            // above 0.
            if ((1 & ActorData.typeFlags[candidate.typeId]) != 0 && candidate.stats[1] > 0 && (dist = GameUtils.distance(candidate.posX - (x << 8) >> 8, candidate.posY - (y << 8) >> 8)) < best) {
                nearest = candidate;
                best = dist;
            }
        }
        return nearest;
    }

    /**
     * Spawns deathSpawns[0] as a linked copy once stats[1] falls to spawnHpThreshold or below,
     * then clears it so it fires once. The copy is placed at fixed point (-1, -1); the argument is
     * not read.
     */
    public final void checkHpSpawn(int unused) {
        if (this.deathSpawns[0] < 0) {
            return;
        }
        if (this.stats[1] <= Actor.spawnHpThreshold) {
            Actor.spawn(this.deathSpawns[0], -1, -1, false);
            this.deathSpawns[0] = -1;
        }
    }

    /**
     * Steps toward (targetX, targetY) by at most |speed|, all values fixed point. Returns true when
     * the target pixel is reached. An axis whose step rounds to zero snaps to the target, and
     * crossing the target on an axis clamps to it.
     */
    public final boolean moveTowards(int targetX, int targetY, int speed) {
        int dist = GameUtils.distance(targetX - this.posX, targetY - this.posY);
        int step;
        if ((step = Math.abs(speed)) > dist) {
            step = dist;
        }
        if (step == 0) {
            if (this.posX == targetX && this.posY == targetY) {
                return true;
            }
            return false;
        }
        // Less than a pixel away counts as reached, without moving.
        if (dist >> 8 == 0) {
            return true;
        }
        // Example: offset (30, 40) pixels with dist 12800 and speed 1280 gives stepX 1280 * 30 /
        // 50 = 768 and stepY 1024.
        int stepX = step * (targetX - this.posX >> 8) / (dist >> 8);
        int stepY = step * (targetY - this.posY >> 8) / (dist >> 8);
        // An axis with a zero step snaps straight to the target.
        if (stepX == 0) {
            this.posX = targetX;
        }
        if (stepY == 0) {
            this.posY = targetY;
        }
        int nextX = stepX + this.posX;
        int nextY = stepY + this.posY;
        // Crossing the target on an axis stops at it.
        if ((this.posX <= targetX) != (nextX <= targetX)) {
            nextX = targetX;
        }
        if ((this.posY <= targetY) != (nextY <= targetY)) {
            nextY = targetY;
        }
        this.posX = nextX;
        this.posY = nextY;
        if (nextX >> 8 == targetX >> 8 && nextY >> 8 == targetY >> 8) {
            return true;
        }
        return false;
    }

    /**
     * True for tile id 10 and slope ids 4 to 9 in the low six bits.
     */
    public static boolean isBlockingType(int tile) {
        if ((tile & 0x3F) != 10 && !Actor.isSlopeTile(tile)) {
            return false;
        }
        return true;
    }

    /**
     * True once every period calls; a negative counter restarts at 0.
     */
    public boolean tickCounter(int period) {
        if (this.tickCounter < 0) {
            this.tickCounter = 0;
        }
        // With period 3 the 3rd, 6th and 9th calls return true.
        if (++this.tickCounter < period) {
            return false;
        }
        this.tickCounter = 0;
        return true;
    }

    /**
     * Fires a ray from the body centre along (dirX, dirY), normalised to 512 pixels. Returns the
     * hit actor or null; a line of the given color is drawn when the ray ended somewhere.
     */
    public Actor raycastActor(int dirX, int dirY, boolean findActor, int color) {
        if (dirX == 0 && dirY == 0) {
            return null;
        }
        this.getBoxAt(1, Actor.tmpRectA);
        // Body box centre in fixed point: the sum shifted by 7 is the average shifted by 8.
        int originX = Actor.tmpRectA[0] + Actor.tmpRectA[2] << 7;
        int originY = Actor.tmpRectA[1] + Actor.tmpRectA[3] << 7;
        int length = GameUtils.distance(dirX, dirY);
        int hit;
        // The direction is scaled to 512 pixels: (dirX << 8) / length is a 1/256 fraction, shifted
        // by 9 more. Direction (3, 4) with length 5 gives 153 << 9, about 306 pixels across.
        if ((hit = this.raycastHit(originX, originY, originX + ((dirX << 8) / length << 9), originY + ((dirY << 8) / length << 9), true)) != -2 && color >= 0) {
            EffectManager.addLine(color, originX >> 8, originY >> 8, this.rayEndX >> 8, this.rayEndY >> 8);
        }
        // A nonnegative result is an actorId, mapped to the actor through actorSlots.
        if (hit >= 0) {
            return MainGameCanvas.actors[MainGameCanvas.actorSlots[hit]];
        }
        return null;
    }

    /**
     * Walks the ray in two pixel steps in fixed point, stopping at solid tiles (id 10 or more) or
     * at the screen edges (-1). With findActor set, returns the actorId of the first actor other
     * than itself and the player under the ray. The end point is kept in rayEndX/rayEndY.
     */
    public int raycastHit(int x, int y, int endX, int endY, boolean findActor) {
        int stepX = 0;
        int stepY = 0;
        int lastCol = -1;
        int lastRow = -1;
        int result = -2;
        // Step count is the longer axis in pixels over 2, so each step covers 2 pixels on that
        // axis; a ray shorter than 2 pixels takes no steps and returns -2.
        int steps = Math.max(Math.abs(endX - x), Math.abs(endY - y)) / 2 >> 8;
        int viewY = Camera.cameraY;
        if (steps > 0) {
            stepX = (endX - x) / steps;
            stepY = (endY - y) / steps;
        }
        for (int i = 0; i < steps; ++i) {
            int col = (x >> 8) / 16;
            int row = (y >> 8) / 16;
            // Tile and screen tests run only on entering a new tile cell; screen edges count as
            // outside.
            if (col != lastCol || row != lastRow) {
                if (MainGameCanvas.worldMap.tileSet.getTile(col, row) >= 10 || x >> 8 <= Camera.cameraX || x >> 8 >= Camera.cameraX + Screen.width || y >> 8 <= viewY || y >> 8 >= Camera.cameraY + Screen.height) {
                    result = -1;
                    break;
                }
                lastCol = col;
                lastRow = row;
            }
            // Every active actor is tested on every step; the player and this actor are passed
            // over.
            if (findActor) {
                int index = MainGameCanvas.firstActor;
                while (index >= 0) {
                    Actor other;
                    if ((other = MainGameCanvas.actors[index]) != this && x >= other.posX + (other.animation.boxes[0] << 8) && x <= other.posX + (other.animation.boxes[2] << 8) && y >= other.posY + (other.animation.boxes[1] << 8) && y <= other.posY + (other.animation.boxes[3] + 1 << 8)) {
                        if (other != MainGameCanvas.player) {
                            result = other.actorId;
                            this.rayEndX = x;
                            this.rayEndY = y;
                            return result;
                        }
                    }
                    index = MainGameCanvas.actorNext[index];
                }
            }
            x += stepX;
            y += stepY;
        }
        // A ray that runs its full length keeps -2 and ends at its last step point.
        this.rayEndX = x;
        this.rayEndY = y;
        return result;
    }

    /**
     * Like attackPlayer, but for every living, non-invincible actor with type flag 1 and
     * updateOnPath set; several can be hit on one keyframe, and each hit sets this actor's bit
     * 0x10000.
     */
    public void performAttack() {
        this.getBoxAt(2, Actor.tmpRectA);
        if (Actor.tmpRectA[0] != Actor.tmpRectA[2] && Actor.tmpRectA[1] != Actor.tmpRectA[3]) {
            if (!this.isKeyFrame()) {
                return;
            }
            for (int index = MainGameCanvas.firstActor; index != -1; index = MainGameCanvas.actorNext[index]) {
                Actor target = MainGameCanvas.actors[index];
                if ((ActorData.typeFlags[target.typeId] & 1) != 0 && target.stats[1] > 0 && target.invincibleTimer <= 0 && target.updateOnPath && this.attackHits(target)) {
                    this.setFlag(1073807360);
                    this.syncFrameParam();
                    target.setFlag(1082130432);
                    target.recordHit(this);
                }
            }
        }
    }

    /**
     * Fires bullets from the right-bottom corner (boxes 6 and 7) of the attack box, with the
     * effect chosen by frame type + 16 in SpriteIds.effects and the facing bit as direction. A box
     * with both width and height 0 fires nothing; the argument is not read.
     */
    public final void spawnEffect(short unused) {
        this.getAltBox(2, Actor.tmpRectA);
        if (Actor.tmpRectA[0] == Actor.tmpRectA[2] && Actor.tmpRectA[1] == Actor.tmpRectA[3]) {
            return;
        }
        int frameType = this.getFrameType();
        MainGameCanvas.bulletManager.spawnBullets(SpriteIds.effects[frameType + 16], (this.posX >> 8) + Actor.tmpRectA[2], (this.posY >> 8) + Actor.tmpRectA[3], this.hasFlag(-2147483647), (short)0);
    }
}
