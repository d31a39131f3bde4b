/*
 * Defines the behaviour of several actor kinds, selected each frame by the type code that
 * ActorData.typeClasses holds for this actor's typeId. The kinds are codes 27, 28, 52, 53, 54, 55
 * and 201. Each kind that has a setup block runs it once, when flag 1074266112 is set, and clears
 * the flag so later frames fall through to the per-frame logic. The ground boss (52) picks actions
 * with chooseAction and animates through playStateAnim and stateAnimTable. The flyer (53) picks
 * with chooseFlyingAction and animates through playAnim and attackAnimTable, steering toward
 * targetX and targetY. Sleeping 52 and 201 actors poll checkWakeCondition until it passes, and
 * onTouch records a partner actor whose overlap later frames re-check.
 */
package unnamed;

import game.GameUtils;
import game.MainGameCanvas;

public final class Boss extends Actor {
	/**
	 * Cumulative upper limits for the roll in chooseAction, checked in order A to H after a fixed
	 * limit of 25; D to G are also reused by chooseFlyingAction.
	 */
	private short stateChanceA;
	private short stateChanceB;
	private short stateChanceC;
	private short stateChanceD;
	private short stateChanceE;
	private short stateChanceF;
	private short stateChanceG;
	private short stateChanceH;
	/**
	 * Roll limit used after the recovery animation stateAnimTable[5][4] ends: passing picks action
	 * 8, failing picks action 0.
	 */
	private short aggroChance;
	/**
	 * Starts at 40 and is overwritten during type 52 setup; type 53 never reads it.
	 */
	private short turnChance = 40;
	private short escapeChance;
	private short escapeHp;
	/**
	 * Percent limit for switching from a hit animation to action 3 with invincibleTimer set to 10.
	 */
	private short rollChance;
	/**
	 * Durations compared against actionTimer scaled by getSpeedLevel, so each lasts the same
	 * number of frames at any speed level.
	 */
	private short chaseTime;
	private short attackTime;
	private short retreatTime;
	private short waitTime;
	/**
	 * Written by chooseAction and reset to 0 when the player is seen; playStateAnim case 3 picks
	 * its animation from it, and update action 3 spawns an effect for values 1, 2 and 3.
	 */
	private short lastSide;
	/**
	 * Horizontal reach, in whole units, for the side-checked sight test that picks the action 3
	 * animation.
	 */
	private short sightRange;
	private short hitTimer2;
	private short rollRange;
	/**
	 * Horizontal reach for the sight tests that decide turning and choosing actions 2 and 10.
	 */
	private short stepRange;
	/**
	 * Remembers which hit animation, stateAnimTable[5][2] or [5][5], led into the recovery
	 * animation, so death can play the matching stateAnimTable[4][1] or [4][2].
	 */
	private short lastHitAnim;
	public boolean waveRequired;
	/**
	 * playStateAnim reads row i when the action is i; update also scans row 5 for hit animations
	 * and row 4 for death variants.
	 */
	private static int[][] stateAnimTable = new int[][] { new int[] { 4, 4 }, new int[] { 6 }, new int[] { -1 },
			new int[] { 5, 7, 8 }, new int[] { 23, 23, 23 }, new int[] { 0, 1, 2, 21, 20, 3 }, new int[0],
			new int[] { -1 }, new int[] { -1 }, new int[] { 19 }, new int[] { 6 }, new int[] { -1 }, new int[0],
			new int[0] };
	/**
	 * Type 201 animations: rows 1 to 4 are the idle cycle, row 5 the death animation, and row 0 is
	 * used only at setup.
	 */
	private static final byte[][] idleAnimTable = new byte[][] { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 } };
	private short idleIndex = 0;
	/**
	 * Shared by every type 201 actor, and each one that updates decrements it. Example: set to 4,
	 * one actor moves up on the frames that see 4 and 3 and down on the frames that see 2 and 1,
	 * ending at 0 with no net shift.
	 */
	public static short pendingShift = 0;
	/**
	 * Allows one rollChance roll per hit animation; set back to true when any action-5 animation
	 * finishes.
	 */
	private boolean rollReady = true;
	/**
	 * Type 27 uses row 0 as the resting animation and row 1 as the attack animation.
	 */
	private static final byte[][] moveAnimTable = new byte[][] { { 0 }, { 1 }, { -1 }, { -1 } };
	/**
	 * Type 28 moves through rows 0, 1 and 3 in that order; row 2 is never read.
	 */
	private static final byte[][] phaseTable = new byte[][] { { 0 }, { 1 }, { -1 }, { 2 } };
	/**
	 * Offsets from the player's position in the same units as posX; with 8 fractional bits, 20480
	 * is 80 whole units and 30720 is 120.
	 */
	private short offsetX = 20480;
	private short offsetY = 30720;
	/**
	 * Offset for the flyer's action 2 target; 7680 is 30 whole units.
	 */
	private short spreadX = 7680;
	private short spreadY = 7680;
	/**
	 * Destination passed to moveTowards, kept in unshifted position units like posX.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Last side roll of chooseFlyingAction action 1; values up to 50 put the target on the
	 * player's left.
	 */
	private int randRoll;
	/**
	 * playAnim reads row i when the action is i.
	 */
	private static int[][] attackAnimTable = new int[][] { { 0 }, { 1 }, { 1 }, { 4 }, { 6 }, { 6 }, new int[0],
			{ -1 }, { -1 }, { 1 }, { -1 }, new int[0], { 1 }, { 5 } };

	@Override
	public final byte[][] getStateKeys() {
		return new byte[][] { Actor.stateProps, new byte[0] };
	}

	/**
	 * Clears motion and contact state for actors with type flag 8, then runs the
	 * generic actor reset.
	 */
	@Override
	public final void reset() {
		if (hasTypeFlag(8)) {
			this.resetMotion();
			this.clearContacts();
			this.moveFlags |= 0x1000001;
		}
		super.reset();
	}

	/**
	 * Switches this actor to an action and, if requested, selects the matching
	 * animation from the state animation table.
	 *
	 * @param actionSlot the action to switch to
	 * @param pickAnim whether to select the animation for the new action
	 * @return always {@code true}
	 */
	private boolean playStateAnim(int actionSlot, boolean pickAnim) {
		super.setAction(actionSlot);
		if (pickAnim) {
			// Actions without a case here, such as 5 and 6, keep their current animation.
			switch (this.lastAction) {
			case 0:
				this.setAnim(stateAnimTable[0][0]);
				break;
			case 1:
				this.setAnim(stateAnimTable[1][0]);
				break;
			case 2:
				this.setAnim(stateAnimTable[2][0]);
				break;
			case 3:
				// The animation depends on whether the player is in sight, and
				// otherwise on the stored side.
				short fallbackSide = this.lastSide;

				// The side check rejects a player standing behind the boss even if they are within
				// sightRange.
				boolean playerVisible = this.canSeeTarget(this.sightRange, true);
				if (playerVisible) {
					this.lastSide = 0;
					this.setAnim(stateAnimTable[3][0]);
				} else if (fallbackSide == 1) {
					this.setAnim(stateAnimTable[3][1]);
				} else if (fallbackSide == 2) {
					this.setAnim(stateAnimTable[3][2]);
				} else if (fallbackSide == 3) {
					this.setAnim(11);
				}
				break;
			case 4:
				this.setAnim(stateAnimTable[4][0]);
				break;
			case 7:
				this.setAnim(stateAnimTable[7][0]);
				break;
			case 8:
				this.setAnim(stateAnimTable[8][0]);
				break;
			case 9:
				this.setAnim(stateAnimTable[9][0]);
				break;
			case 10:
				this.setAnim(stateAnimTable[10][0]);
				// This state reverses the horizontal velocity.
				this.velX = -this.velX;
				break;
			case 11:
				this.setAnim(stateAnimTable[11][0]);
				break;
			case 12:
				this.setAnim(stateAnimTable[12][0]);
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Runs the shared actor update, then the per-frame logic for this actor's
	 * type code.
	 *
	 * @return {@code false} when the shared update fails, otherwise {@code true}
	 */
	@Override
	public final boolean update() {
		short typeCode = ActorData.typeClasses[this.typeId];
		// Set before super.update so the shared update sees this frame's awake value for these two
		// kinds.
		if (typeCode == 52 || typeCode == 201) {
			this.updateOnPath = this.awake;
		}
		// When the shared update fails, the kind logic is skipped and wasHit is left as it was.
		if (!super.update()) {
			return false;
		}
		switch (typeCode) {
		case 27: {
			Actor actor = this;
			// On the setup frame the flag is only cleared; the attack logic starts on the next
			// frame.
			if (actor.hasFlag(1074266112)) {
				actor.clearFlags(1074266112);
				break;
			}
			actor.getBoxAt(1, tmpRectA);
			// Skip logic when the actor's box has no width or height.
			if ((tmpRectA[0] != tmpRectA[2]) && (tmpRectA[1] != tmpRectA[3])) {
				MainGameCanvas.player.getBoxAt(1, tmpRectB);
				// Swap to the attack animation once the actor's box overlaps the
				// player's.
				if ((actor.animId == moveAnimTable[0][0]) && GameUtils.rectsIntersect(tmpRectA, tmpRectB)) {
					actor.setAnim(moveAnimTable[1][0]);
				}
				// Return to the idle animation after the attack animation completes.
				if ((actor.animId == moveAnimTable[1][0]) && actor.animation.hasFlag(4)) {
					actor.setAnim(moveAnimTable[0][0]);
					break;
				}
				// The player takes 10 damage on each key frame where the hit test passes, not only
				// once per attack animation.
				if (actor.isKeyFrame() && actor.attackHits(MainGameCanvas.player)) {
					MainGameCanvas.player.takeDamage(10);
				}
			}
			break;
		}
		case 28: {
			Actor actor = this;
			if (actor.hasFlag(1074266112)) {
				actor.clearFlags(1074266112);
				// timers[1] is later the moveTowards step (shifted by 8) and timers[2] the number
				// of frames to hold the player.
				actor.timers[0] = actor.getAttr(16399);
				actor.timers[1] = actor.getAttr(16400);
				actor.timers[2] = actor.getAttr(16401);
				break;
			}
			if (phaseTable[0][0] == actor.animId) {
				// Snap onto the player once when it stands on top.
				if (actor.overlapsAbove(MainGameCanvas.player) && actor.timers[3] == 0) {
					Actor.readBox(actor.actorId, tmpRectB);
					actor.timers[4] = MainGameCanvas.player.posX >> 8;
					actor.timers[5] = MainGameCanvas.player.posY >> 8;
					actor.timers[3] = 1;
					actor.timers[6] = actor.posX >> 8;
					actor.timers[7] = actor.posY >> 8;
					actor.posX = actor.timers[4] << 8;
					// Centers vertically on the box from readBox; for example, top 100 and bottom
					// 140 gives y 120, shifted back into position units.
					actor.posY = (tmpRectB[1] + tmpRectB[3]) / 2 << 8;
				}
				if (actor.timers[3] == 1) {
					actor.setFlag(-2147483640);
					actor.actionTimer++;
					// Once actionTimer reaches timers[2], the saved position is restored and the
					// next phase heads back toward the saved player position.
					if (actor.actionTimer >= actor.timers[2]) {
						actor.posX = actor.timers[6] << 8;
						actor.posY = actor.timers[7] << 8;
						actor.setAnim(phaseTable[1][0]);
					}
				}
				break;
			}
			if (phaseTable[1][0] == actor.animId) {
				// moveTowards returns true on arrival, which starts the final phase; when that
				// animation ends, the actor despawns.
				if (actor.moveTowards(actor.timers[4] << 8, actor.timers[5] << 8, actor.timers[1] << 8)) {
					actor.setAnim(phaseTable[3][0]);
				}
				actor.resolvePartnerCollision();
				break;
			}
			if (phaseTable[3][0] == actor.animId) {
				actor.resolvePartnerCollision();
				if (actor.animation.hasFlag(4)) {
					// Despawn when the final animation ends.
					actor.despawn(false);
				}
			}
			break;
		}
		case 52: {
			Boss boss = this;
			if (boss.hasFlag(1074266112)) {
				// Load the tuning values of this boss before the first action.
				boss.clearFlags(1074266112);
				boss.applyGravityStep();
				boss.stats[1] = boss.stats[2] = boss.getAttr(16399);
				boss.stats[5] = boss.getAttr(16400);
				boss.stateChanceA = boss.getAttr(16401);
				boss.stateChanceB = boss.getAttr(16402);
				boss.stateChanceC = boss.getAttr(16403);
				boss.stateChanceD = boss.getAttr(16404);
				boss.stateChanceE = boss.getAttr(16405);
				boss.stateChanceF = boss.getAttr(16406);
				boss.stateChanceG = boss.getAttr(16407);
				boss.stateChanceH = boss.getAttr(16408);
				boss.escapeChance = boss.getAttr(16412);
				boss.turnChance = boss.getAttr(16413);
				boss.aggroChance = boss.getAttr(16411);
				boss.rollChance = boss.getAttr(16410);
				boss.chaseTime = boss.getAttr(16415);
				boss.attackTime = boss.getAttr(16416);
				boss.retreatTime = boss.getAttr(16417);
				boss.waitTime = boss.getAttr(16418);
				boss.escapeHp = boss.getAttr(16414);
				boss.stepRange = boss.getAttr(16419);
				boss.sightRange = boss.getAttr(16420);
				boss.hitTimer2 = boss.getAttr(16421);
				boss.rollRange = boss.getAttr(16422);
				boss.stats[27] = boss.getAttr(16426);
				boss.deathSpawns[0] = boss.getAttr(16425);
				// Static, so every actor shares it and the most recent boss setup sets its value.
				Actor.spawnHpThreshold = boss.getAttr(16424);
				boss.waveId = boss.getAttr(16428);
				boss.wakeCondition = boss.getAttr(16429);
				boss.wakeHp = boss.getAttr(16430);
				boss.wakeActorId = boss.getAttr(16431);
				// Only an attribute value of exactly 1 turns these on; any other value leaves them
				// false.
				boss.waveRequired = boss.getAttr(16433) == 1;
				boss.immortal = boss.getAttr(16434) == 1;
				// Must follow the loads above, since chooseAction reads the chance limits,
				// stepRange and turnChance.
				boss.chooseAction();
				boss.startPath();
				break;
			}
			// Stays asleep until checkWakeCondition reports its wake condition, then keeps awake
			// set.
			if (!boss.awake) {
				boss.awake = boss.checkWakeCondition();
				break;
			}
			// While this flag test passes, none of the behaviour below runs, including hit
			// handling.
			if (!Actor.isFlagged(boss.actorId, -2147483520)) {
				// When hit, switch to action 5 and face the player.
				if (boss.hasFlag(1074790400)) {
					boss.setAction(5);
					boss.clearFlags(1074790400);
					if (!boss.isFacing(MainGameCanvas.player)) {
						boss.mirror();
					}
				}
				boss.checkHpSpawn(0);
				boss.move();
				switch (boss.lastAction) {
				case 0:
					boss.actionTimer += boss.getSpeedLevel();
					// Turns toward the player only when the player can be seen within stepRange.
					if (!boss.isFacing(MainGameCanvas.player) && boss.canSeeTarget(boss.stepRange, false)) {
						boss.mirror();
					}
					// Example: waitTime 12 at speed level 2 gives a limit of 24 reached by steps
					// of 2, so 12 frames; the same holds at any positive level.
					if (boss.actionTimer >= boss.waitTime * boss.getSpeedLevel()) {
						boss.chooseAction();
					}
					// Leaving solid ground switches to action 9, which returns to action 0 once
					// touchingSolid is set again.
					if (!boss.touchingSolid) {
						boss.playStateAnim(9, true);
					}
					break;
				case 1:
					boss.actionTimer += boss.getSpeedLevel();
					if (boss.shouldTurn()) {
						boss.mirror();
					}
					if (boss.actionTimer >= boss.chaseTime * boss.getSpeedLevel()) {
						boss.chooseAction();
					}
					break;
				case 2:
					boss.actionTimer += boss.getSpeedLevel();
					if (boss.shouldTurn()) {
						boss.mirror();
					}
					if (boss.actionTimer >= boss.retreatTime * boss.getSpeedLevel()) {
						boss.chooseAction();
					}
					break;
				case 3:
					// Both branches spawn the same effect, so it fires each frame for lastSide 1,
					// 2 or 3 and never for 0.
					if (boss.lastSide != 1 && boss.lastSide != 3) {
						if (boss.lastSide == 2) {
							boss.spawnEffect((short) 0);
						}
					} else {
						boss.spawnEffect((short) 0);
					}
					if (boss.animation.hasFlag(4)) {
						boss.chooseAction();
					}
					boss.resolvePartnerCollision();
					break;
				case 4:
					if (boss.animation.hasFlag(4)) {
						boss.despawn(false);
					}
					break;
				case 5:
					if (boss.animId == stateAnimTable[5][0] || boss.animId == stateAnimTable[5][1]) {
						boolean shouldResetRollReady = false;
						// Roll once per hit animation for a switch to action 3.
						if (boss.rollReady) {
							boss.rollReady = false;
							// Example: rollChance 30 and a roll of 12 give 10 frames of
							// invincibility and an action 3 switch; a roll of 45 lets the hit
							// animation play on.
							int roll = GameUtils.randomInt(0, 100);
							if (roll < boss.rollChance) {
								boss.invincibleTimer = 10;
								shouldResetRollReady = true;
							}
						}
						if (shouldResetRollReady) {
							// playStateAnim(3) picks its animation from lastSide, which still
							// holds the value from the last chooseAction.
							boss.playStateAnim(3, true);
							break;
						}
					}
					if (boss.animation.hasFlag(4)) {
						boss.rollReady = true;
						// After an ending hit animation, [5][0] or [5][1] returns to action 0,
						// [5][2] or [5][5] chains into the recovery animation [5][4], and [5][4]
						// rolls aggroChance; [5][3] changes nothing.
						if (boss.animId != stateAnimTable[5][0] && boss.animId != stateAnimTable[5][1]) {
							if (boss.animId != stateAnimTable[5][2] && boss.animId != stateAnimTable[5][5]) {
								if (boss.animId == stateAnimTable[5][4]) {
									if (randomChance(boss.aggroChance)) {
										boss.playStateAnim(8, true);
									} else {
										boss.playStateAnim(0, true);
									}
								}
							} else {
								boss.lastHitAnim = (short) boss.animId;
								boss.setAnim(stateAnimTable[5][4]);
							}
						} else {
							boss.playStateAnim(0, true);
							boss.animation.clearFlag(8);
						}
						// Death is checked only when an action-5 animation ends, and it overrides
						// the choice just made above.
						if (boss.stats[1] <= 0) {
							boss.playStateAnim(4, false);
							if (boss.lastHitAnim == stateAnimTable[5][2]) {
								boss.setAnim(stateAnimTable[4][1]);
							} else if (boss.lastHitAnim == stateAnimTable[5][5]) {
								boss.setAnim(stateAnimTable[4][2]);
							} else {
								boss.setAnim(stateAnimTable[4][0]);
							}
							boss.lastHitAnim = 0;
							break;
						}
						// Only consumes a random roll; nothing follows from it.
						if (randomChance(boss.escapeChance) && boss.stats[1] <= boss.escapeHp) {
						}
					}
					break;
				case 7:
					if (boss.animation.hasFlag(4)) {
						boss.chooseAction();
					}
					break;
				case 8:
					boss.actionTimer++;
					if (boss.actionTimer >= 0) {
						boss.chooseAction();
					}
					break;
				case 9:
					if (boss.touchingSolid) {
						boss.playStateAnim(0, true);
						break;
					}
					boss.setAnim(stateAnimTable[9][0]);
					break;
				case 10:
					boss.actionTimer += boss.getSpeedLevel();
					// Non-zero unless the back side is free and still has ground.
					int backBlocked = (!boss.blockedBack && boss.groundBack ? 0 : 1);
					// The action ends early when the back is blocked or has no ground behind it.
					if (boss.actionTimer >= boss.attackTime * boss.getSpeedLevel() || backBlocked != 0) {
						boss.chooseAction();
					}
					break;
				case 12:
					// Action 12 ends by despawning once the boss's box leaves the camera view.
					if (!GameUtils.rectsIntersect(Camera.viewRect, Actor.readBox(boss.actorId, tmpRectA))) {
						boss.despawn(false);
					}
					break;
				default:
					break;
				}
			}
			break;
		}
		case 53: {
			Boss boss = this;
			if (boss.hasFlag(1074266112)) {
				boss.clearFlags(1074266112);
				// Fixed cumulative limits for chooseFlyingAction, with stats[1] and stats[2] both
				// set to 1000; stats[1] is the value tested against zero for death.
				boss.stateChanceG = 30;
				boss.stateChanceD = 60;
				boss.stateChanceE = 80;
				boss.stateChanceF = 100;
				boss.waitTime = 12;
				boss.attackTime = 6;
				boss.stats[1] = (boss.stats[2] = 1000);
				boss.chooseFlyingAction();
				break;
			}
			// Every hit resets the flyer's action at once: action 4 when stats[1] is zero or less,
			// otherwise action 5 with invincibleTimer 10.
			if (boss.hasFlag(1074790400)) {
				if (boss.stats[1] <= 0) {
					boss.playAnim(4, true);
				} else {
					boss.invincibleTimer = 10;
					boss.playAnim(5, true);
				}
				boss.clearFlags(1074790400);
				boss.animation.clearFlag(4);
				boss.animation.setFlag(8);
				if (!boss.isFacing(MainGameCanvas.player)) {
					boss.mirror();
				}
			}
			switch (boss.lastAction) {
			case 0:
				boss.actionTimer += boss.getSpeedLevel();
				if (!boss.isFacing(MainGameCanvas.player)) {
					boss.mirror();
				}
				if (boss.actionTimer >= boss.waitTime * boss.getSpeedLevel()) {
					boss.chooseFlyingAction();
				}
				break;
			case 1:
				if (!boss.isFacing(MainGameCanvas.player)) {
					boss.mirror();
				}
				// Each moving action uses its own step size, and arrival ends the action.
				if (boss.moveTowards(boss.targetX, boss.targetY, 1536)) {
					boss.chooseFlyingAction();
				}
				break;
			case 2:
				if (!boss.isFacing(MainGameCanvas.player)) {
					boss.mirror();
				}
				if (boss.moveTowards(boss.targetX, boss.targetY, 2560)) {
					// After action 2 arrives, action 3 plays; when it ends, the target moves to
					// the player's upper left and action 13 flies there before action 0 resumes.
					boss.playAnim(3, true);
				}
				break;
			case 3:
				if (boss.animation.hasFlag(4)) {
					// offsetX is always subtracted here, so the retreat point is on the player's
					// left whichever side the flyer is on.
					boss.targetX = MainGameCanvas.player.posX - boss.offsetX;
					boss.targetY = MainGameCanvas.player.posY - boss.offsetY;
					boss.playAnim(13, true);
				}
				boss.resolvePartnerCollision();
				break;
			case 4:
				if (boss.animation.hasFlag(4)) {
					boss.despawn(false);
				}
				break;
			case 5:
				if (boss.animation.hasFlag(4)) {
					boss.targetX = MainGameCanvas.player.posX - boss.offsetX;
					boss.targetY = MainGameCanvas.player.posY - boss.offsetY;
					boss.playAnim(13, true);
				}
				break;
			case 10:
				if (boss.moveTowards(boss.targetX, boss.targetY, 2048)) {
					boss.chooseFlyingAction();
				}
				break;
			case 13:
				if (boss.moveTowards(boss.targetX, boss.targetY, 2048)) {
					boss.playAnim(0, true);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 54: {
			Actor actor = this;
			// Each frame it moves and refreshes contacts from its own box, then despawns if
			// blocked in front or out of view.
			actor.move();
			actor.getBoxAt(1, tmpRectA);
			actor.updateContacts(tmpRectA, actor.getFacing());
			boolean inView = GameUtils.rectsIntersect(Camera.viewRect, tmpRectA);
			// Despawn on terrain or when leaving the view.
			if (actor.blockedFront || !inView) {
				actor.despawn(false);
			}
			// Called on every frame, including the frame the actor despawns.
			MainGameCanvas.player.attackPlayer();
			break;
		}
		case 55: {
			Actor actor = this;
			if (actor.hasFlag(1074266112)) {
				actor.clearFlags(1074266112);
				break;
			}
			// The setup frame only clears the flag, so actionTimer starts counting on the next
			// frame.
			actor.actionTimer++;
			actor.move();
			switch (actor.lastAction) {
			case 0:
				if (actor.blockedFront) {
					actor.mirror();
					actor.velX /= 2;
				}
				// Bounce on the ground, losing speed until it comes to rest.
				if (actor.velY > 0 && actor.touchingSolid) {
					// Horizontal speed under 128 in either direction counts as stopped. Example:
					// velX 400 and velY 300 become 200 and -100; with velX 100, velX becomes 0 and
					// velY becomes -accY.
					if (actor.velX < 128 && actor.velX > -128) {
						actor.velX = 0;
						actor.animation.tick = -1;
					}
					if (actor.velX != 0) {
						actor.velY /= -3;
						actor.velX /= 2;
					} else {
						actor.velY = -actor.accY;
					}
				}
				actor.tickCounter(30);
				actor.getBoxAt(1, tmpRectA);

				Actor target = null;
				// Walks the live-actor list from firstActor through actorNext until -1, testing
				// each actor other than this one.
				for (int actorIndex = MainGameCanvas.firstActor; actorIndex != -1; actorIndex = MainGameCanvas.actorNext[actorIndex]) {
					target = MainGameCanvas.actors[actorIndex];
					// Only actors with typeFlags bit 1, positive stats[1], no invincibility and
					// flag -2147483640 are tested for a hit.
					if (target != actor && (ActorData.typeFlags[target.typeId] & 1) != 0 && target.stats[1] > 0
							&& target.invincibleTimer <= 0 && target.hasFlag(-2147483640)) {
						actor.attackHits(target);
					}
				}
				break;
			case 1:
				actor.resolvePartnerCollision();
				actor.attackPlayer();
				if (actor.animation.hasFlag(4)) {
					actor.despawn(false);
				}
				break;
			default:
				break;
			}
			break;
		}
		case 201: {
			Boss boss = this;
			if (boss.hasFlag(1074266112)) {
				boss.clearFlags(1074266112);
				boss.stats[5] = boss.getAttr(16403);
				boss.stats[1] = (boss.stats[2] = boss.getAttr(16399));
				boss.stats[27] = boss.getAttr(16402);
				boss.waveId = boss.getAttr(16400);
				boss.waveRequired = boss.getAttr(16401) == 1;
				boss.wakeCondition = boss.getAttr(16404);
				boss.wakeHp = boss.getAttr(16405);
				boss.wakeActorId = boss.getAttr(16406);
				boss.startPath();
				boss.setAnim(idleAnimTable[boss.idleIndex][0]);
				break;
			}
			if (!boss.awake) {
				boss.awake = boss.checkWakeCondition();
				break;
			}
			if (!Actor.isFlagged(boss.actorId, -2147483520)) {
				// At zero health it switches once to action 4 with the death animation, spawns box
				// effects on its key frames, and despawns when it ends.
				if (boss.stats[1] <= 0) {
					if (boss.animId != idleAnimTable[5][0]) {
						boss.setAction(4);
						boss.setAnim(idleAnimTable[5][0]);
					}
					if (boss.animId == idleAnimTable[5][0] && boss.animation.hasFlag(4)) {
						boss.despawn(false);
						break;
					}
					if (boss.isKeyFrame() && boss.animId == idleAnimTable[5][0]) {
						boss.spawnBoxEffect(boss.getFrameOffset() + 16);
					}
					break;
				}
				// On map 8 it advances one whole unit per frame, keeps the camera 45 units ahead
				// of it at a fixed height of 223, and deals 100 damage on contact.
				if (MainGameCanvas.mapId == 8) {
					// Scroll along with the camera and hurt the player on contact.
					boss.posX += 256;
					Camera.centerX = (boss.posX >> 8) + 45;
					Camera.centerY = 223;
					MainGameCanvas.player.getBoxAt(1, tmpRectA);
					boss.getBoxAt(1, tmpRectB);
					if (GameUtils.rectsIntersect(tmpRectA, tmpRectB)) {
						MainGameCanvas.player.takeDamage(100);
					}
				}
				if (boss.animation.hasFlag(4)) {
					// Cycle through idle animations 1 to 4.
					boss.idleIndex++;
					boss.idleIndex %= 5;
					if (boss.idleIndex == 0) {
						boss.idleIndex++;
					}
					boss.setAnim(idleAnimTable[boss.idleIndex][0]);
				}
				if (pendingShift > 2) {
					boss.posY -= 256;
					pendingShift -= 1;
				} else if (pendingShift > 0) {
					boss.posY += 256;
					pendingShift -= 1;
				}
				if (boss.isKeyFrame()) {
					boss.spawnEffect((short) 0);
					// The hit flag is tested only on key frames, so it stays set until the next
					// key frame.
					if (boss.hasFlag(1074790400)) {
						boss.clearFlags(1074790400);
						boss.spawnBoxEffect(16);
					}
				}
			}
			break;
		}
		default:
			break;
		}
		// Every branch that reaches here clears wasHit, so it lasts for one update.
		this.wasHit = false;
		return true;
	}

	/**
	 * Works in whole units, looking from the boss's x at the height of animation.boxes[1] below
	 * its y. The player must be less than 63 units away vertically, at least one of two points on
	 * the player must be in line of sight, and the horizontal gap must be at most range. Example:
	 * bossX 200, playerX 150, range 60 gives a gap of 50, so it passes.
	 */
	private boolean canSeeTarget(int range, boolean sideCheck) {
		Actor player = MainGameCanvas.player;
		int bossX = this.posX >> 8;
		int bossY = this.posY >> 8;
		int playerX = player.posX >> 8;
		int playerY = player.posY >> 8;
		int bossSightY = bossY + this.animation.boxes[1];
		if (sideCheck) {
			// The side check fails when the boss-right-of-player result differs from flag
			// -2147483647.
			boolean bossRightOfPlayer = bossX > playerX;
			boolean mirrored = this.hasFlag(-2147483647);
			if (bossRightOfPlayer != mirrored) {
				return false;
			}
		}
		if (Math.abs(playerY - bossSightY) >= 63) {
			return false;
		}
		if (GameUtils.lineOfSight(bossX, bossSightY, playerX, playerY + player.getAttr(3))
				|| GameUtils.lineOfSight(bossX, bossSightY, playerX, playerY + player.getAttr(1))) {
			return Math.abs(bossX - playerX) <= range;
		}
		return false;
	}

	/**
	 * Picks the next action by a random roll against the state chances and
	 * retries when the chosen action cannot be used.
	 */
	private void chooseAction() {
		// Only the case 10 path loops again; case 2 retries through a recursive call, and the
		// other choices return after one pass.
		while (true) {
			int chance = GameUtils.randomInt(0, 100);
			int choice;
			// Each limit is tested in order, so rolls 0 to 25 always give action 3 with side 3,
			// and a later limit only adds rolls above all earlier ones. Example: A = 30 and B = 50
			// make a roll of 40 give action 3 with side 1.
			if (withinLimit(chance, 25)) {
				this.lastSide = 3;
				choice = 3;
			} else if (withinLimit(chance, this.stateChanceA)) {
				this.lastSide = 0;
				choice = 3;
			} else if (withinLimit(chance, this.stateChanceB)) {
				this.lastSide = 1;
				choice = 3;
			} else if (withinLimit(chance, this.stateChanceC)) {
				this.lastSide = 2;
				choice = 3;
			} else if (withinLimit(chance, this.stateChanceD)) {
				choice = 1;
			} else if (withinLimit(chance, this.stateChanceE)) {
				choice = 2;
			} else if (withinLimit(chance, this.stateChanceF)) {
				choice = 10;
			} else if (withinLimit(chance, this.stateChanceG)) {
				choice = 0;
			} else if (withinLimit(chance, this.stateChanceH)) {
				choice = 6;
			} else {
				// A roll above every limit, like choice 6, reaches the default branch, so the
				// current action is kept.
				choice = -1;
			}
			switch (choice) {
			case 0:
				if (!isFacing(MainGameCanvas.player) && canSeeTarget(this.stepRange, false)) {
					mirror();
				}
				playStateAnim(0, true);
				return;
			case 1:
				if (!isFacing(MainGameCanvas.player) && canSeeTarget(this.stepRange, false)) {
					mirror();
				}
				playStateAnim(1, true);
				return;
			case 2:
				if (!isFacing(MainGameCanvas.player) && canSeeTarget(this.stepRange, false)) {
					mirror();
				}
				if (canSeeTarget(this.stepRange, false)) {
					playStateAnim(2, true);
					return;
				}
				if (randomChance(this.turnChance)) {
					mirror();
					playStateAnim(1, true);
					return;
				}
				chooseAction();
				return;
			case 3:
				playStateAnim(3, true);
				return;
			case 10:
				if (canSeeTarget(this.stepRange, false)) {
					playStateAnim(10, true);
					return;
				}
				if (randomChance(this.turnChance)) {
					mirror();
					playStateAnim(1, true);
					return;
				}
				continue;
			default:
				return;
			}
		}
	}

	private void spawnBoxEffect(int effectId) {
		// A box kept in BulletManager.savedBox replaces the alternate box and is then cleared, so
		// each saved box is used at most once.
		this.getAltBox(2, tmpRectA);
		if (BulletManager.savedBox != null) {
			System.arraycopy(BulletManager.savedBox, 0, tmpRectA, 0, 4);
		}
		BulletManager.savedBox = null;
		// Spawns nothing when both corners of the box are the same point.
		if (tmpRectA[0] == tmpRectA[2] && tmpRectA[1] == tmpRectA[3]) {
			return;
		}
		// Outside the death animation the box corner is used as given; during it, the box's second
		// corner is added to the actor's whole-unit position.
		if (this.animId != idleAnimTable[5][0]) {
			MainGameCanvas.bulletManager.spawnBullets(SpriteIds.effects[effectId], tmpRectA[0], tmpRectA[1],
					this.hasFlag(-2147483647), (short) 2);
			return;
		}
		MainGameCanvas.bulletManager.spawnBullets(SpriteIds.effects[effectId], (this.posX >> 8) + tmpRectA[2],
				(this.posY >> 8) + tmpRectA[3], this.hasFlag(-2147483647), (short) 2);
	}

	/**
	 * Wake condition chosen by wakeCondition: 0 needs waveId set, 1 needs the actor on screen, 2
	 * needs the actor with id wakeActorId in action 4, 3 needs that actor's health at or below
	 * wakeHp. Any other value never wakes it.
	 */
	private boolean checkWakeCondition() {
		Boss boss;
		switch (this.wakeCondition) {
		case 0:
			if (this.waveId != -1) {
				return true;
			}
			break;
		case 1:
			Actor.readBox(this.actorId, tmpRectA);
			if (GameUtils.rectsIntersect(Camera.viewRect, tmpRectA)) {
				return true;
			}
			break;
		case 2:
			if (this.wakeActorId != -1) {
				for (int i = 0; i < MovingPlatform.waveIds.size(); i++) {
					// waveIds holds actor indices as strings, parsed here; the type flag is tested
					// before the cast to Boss.
					int memberIndex = Integer.parseInt((String) MovingPlatform.waveIds.elementAt(i));
					if (MainGameCanvas.actors[memberIndex].hasTypeFlag(1)) {
						boss = (Boss) MainGameCanvas.actors[memberIndex];
						if (boss.actorId == this.wakeActorId && boss.lastAction == 4) {
							return true;
						}
					}
				}
			}
			break;
		case 3:
			if (this.wakeActorId != -1) {
				// Case 3 finds the watched actor through actorSlots and casts it to Boss without a
				// type check.
				boss = (Boss) MainGameCanvas.actors[MainGameCanvas.actorSlots[this.wakeActorId]];
				if (boss.stats[1] <= this.wakeHp) {
					return true;
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Passes when the roll is at or below chance, so larger values pass more often.
	 */
	private static boolean randomChance(int chance) {
		int roll = GameUtils.randomInt(0, 100);
		return roll <= chance;
	}

	private static boolean withinLimit(int value, int limit) {
		return value <= limit;
	}

	/**
	 * True when blocked in front or without ground in front, which turns the actor around.
	 */
	private boolean shouldTurn() {
		return blockedFront || !groundFront;
	}

	/**
	 * A roll above stateChanceF sets no choice and leaves the current action; type 53 sets that
	 * limit to 100.
	 */
	private void chooseFlyingAction() {
		int roll = GameUtils.randomInt(0, 100);
		int choice = -1;
		// Same cumulative cascade as chooseAction. With the limits set for type 53 (30, 60, 80,
		// 100), rolls 0 to 30 wait, 31 to 60 move, 61 to 80 close in, and 81 to 100 drift.
		if (withinLimit(roll, this.stateChanceG)) {
			choice = 0;
		} else if (withinLimit(roll, this.stateChanceD)) {
			choice = 1;
		} else if (withinLimit(roll, this.stateChanceE)) {
			choice = 2;
		} else if (withinLimit(roll, this.stateChanceF)) {
			choice = 10;
		}
		switch (choice) {
		case 0:
			if (!isFacing(MainGameCanvas.player)) {
				this.mirror();
			}
			this.playAnim(0, true);
			return;
		case 1:
			if (!isFacing(MainGameCanvas.player)) {
				this.mirror();
			}
			// The old target is kept so the check below can tell whether the new one differs.
			int prevX = this.targetX;
			int prevY = this.targetY;
			this.randRoll = GameUtils.randomInt(0, 100);
			if (withinLimit(this.randRoll, 50)) {
				this.targetX = MainGameCanvas.player.posX - this.offsetX;
			} else {
				this.targetX = MainGameCanvas.player.posX + this.offsetX;
			}
			this.targetY = MainGameCanvas.player.posY - this.offsetY;
			// Pick again if the target did not change.
			if (prevX != this.targetX || this.targetY != prevY) {
				this.playAnim(1, true);
			} else {
				this.chooseFlyingAction();
			}
			return;
		case 2:
			// The close-in point is on the same side of the player as the flyer: right of it when
			// posX is at or past the player's, left otherwise, and spreadY above.
			if (this.posX >= MainGameCanvas.player.posX) {
				this.targetX = MainGameCanvas.player.posX + this.spreadX;
			} else {
				this.targetX = MainGameCanvas.player.posX - this.spreadX;
			}
			this.targetY = MainGameCanvas.player.posY - this.spreadY;
			this.playAnim(2, true);
			return;
		case 10:
			// Drifts 5120 units, or 20 whole units, along each axis in a random diagonal direction
			// from its own position.
			int dirX = (GameUtils.randomInt(0, 100) < 50) ? -1 : 1;
			int dirY = (GameUtils.randomInt(0, 100) < 50) ? -1 : 1;
			this.targetX = this.posX + dirX * 5120;
			this.targetY = this.posY + dirY * 5120;
			this.playAnim(10, true);
			return;
		default:
			break;
		}
	}

	/**
	 * Unlike playStateAnim, the animation is always chosen, whatever pickAnim holds.
	 */
	private boolean playAnim(int action, boolean pickAnim) {
		// Actions 6 and 9 have no case, so their current animation stays.
		super.setAction(action);
		switch (this.lastAction) {
		case 0:
			this.setAnim(attackAnimTable[0][0]);
			break;
		case 1:
			this.setAnim(attackAnimTable[1][0]);
			break;
		case 2:
			this.setAnim(attackAnimTable[2][0]);
			break;
		case 3:
			this.setAnim(attackAnimTable[3][0]);
			break;
		case 4:
			this.setAnim(attackAnimTable[4][0]);
			break;
		case 5:
			this.setAnim(attackAnimTable[5][0]);
			break;
		case 7:
			this.setAnim(attackAnimTable[7][0]);
			break;
		case 8:
			this.setAnim(attackAnimTable[8][0]);
			break;
		case 10:
			this.setAnim(attackAnimTable[10][0]);
			break;
		case 11:
			this.setAnim(attackAnimTable[11][0]);
			break;
		case 12:
			this.setAnim(attackAnimTable[12][0]);
			break;
		case 13:
			this.setAnim(attackAnimTable[13][0]);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Handles contact with another actor, depending on that actor's type code.
	 *
	 * @param other the touching actor
	 * @return {@code false} when an existing partner no longer overlaps,
	 *         otherwise {@code true}
	 */
	@Override
	public final boolean onTouch(Actor other) {
		// Types 21, 23, 29 and 30 are tested with collideWith mask 2, and type 26 with mask 12. A
		// result sharing those bits stores the other actor as partner with the result as grabMask.
		short typeCode = ActorData.typeClasses[other.typeId];
		switch (typeCode) {
		case 21:
		case 23:
		case 29:
		case 30: {
			// A known partner is only re-checked: once their boxes stop overlapping, the partner
			// and grabMask are cleared and false is returned.
			if (this.partner == other && this.partner != null) {
				// Re-check overlap against the existing partner.
				this.partner.getBoxAt(1, tmpRectA);
				this.getBoxAt(1, tmpRectB);
				if (this.partner == other && !GameUtils.rectsIntersect(tmpRectA, tmpRectB)) {
					this.grabMask = 0;
					this.partner = null;
					return false;
				}
				break;
			}
			int collisionResult = this.collideWith(other, 2);
			if ((collisionResult & 2) != 0) {
				this.grabMask = collisionResult;
				this.partner = other;
				return true;
			}
			break;
		}
		case 26: {
			if (this.partner == other && this.partner != null) {
				// Re-check overlap against the existing partner.
				this.partner.getBoxAt(1, tmpRectA);
				this.getBoxAt(1, tmpRectB);
				if (this.partner == other && !GameUtils.rectsIntersect(tmpRectA, tmpRectB)) {
					this.grabMask = 0;
					this.partner = null;
					return false;
				}
				break;
			}
			int collisionResult2 = this.collideWith(other, 12);
			if ((collisionResult2 & 0xc) != 0) {
				this.grabMask = collisionResult2;
				this.partner = other;
				return true;
			}
			break;
		}
		default:
			break;
		}
		return true;
	}
}
