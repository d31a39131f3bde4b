/*
 * Drives the player character. Each tick, update first turns a pending hit into a death, hurt or
 * stagger state, then dispatches on lastAction to a handler that reads Input, picks animations
 * from STATE_ANIMS and changes velocity or position, and last of all moves, resolves collisions
 * and clamps to the camera. States are entered through setAction, which sets movement flags and
 * rope swing values, or through setState, which also chooses the opening animation. Positions use
 * 256 units per pixel. Ammo, heals and combo progress are static, and savedState keeps the form
 * held before a swap so that a later death can restore it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PlayerHero extends Actor implements StateIds {
	/**
	 * Slots 1 and 2 hold the ammo fireShot spends for sprites 7 and 8, and slot 3 counts the heals
	 * used by key 512. Slot 0 starts at 999 and nothing here changes it. Being static, the counts
	 * survive reset().
	 */
	public static int[] inventory;
	/**
	 * Grenade count that reset() copies into stats[37]; start() sets it to 10.
	 */
	private short startGrenades;
	public static int score;
	/**
	 * Picks the walk animation in setState(1): 1 gives STATE_ANIMS[1][1], 3 gives [1][2], and
	 * anything else gives [1][0]. An up jump sets it to 1, while crouching and the stand animation
	 * set it to 0.
	 */
	private static int moveDirection;
	/**
	 * A diagonal jump from standing sets one of these flags. While it is set, every airborne tick
	 * forces velX to -1792, or to 1792 for turningRight. The idle handler clears both.
	 */
	private boolean turningLeft = false;
	private boolean turningRight = false;
	/**
	 * Sprite for each weapon slot. handleItemKeys steps the slot modulo 3, so it reads entries 0
	 * to 2.
	 */
	private static int[] weaponOrder;

	/**
	 * Lets the screen shake start once per combo animation. State 3 clears it on the first tick
	 * and sets it again when the animation finishes.
	 */
	private boolean shakeReady = true;

	/**
	 * Drift added to velocity while flying in state 11. Each held direction moves it by 256 per
	 * tick, up to ±2304, and nothing here resets it.
	 */
	private static int aimX;
	private static int aimY;

	/**
	 * Ticks left in which updateCombo may match a combo key. tryAttack sets it to 12, and it
	 * becomes -1 after a match, which stops further matching.
	 */
	private int comboCooldown;
	/**
	 * Key bit for each step of each combo, one row per combo; every step uses the attack key
	 * 16384.
	 */
	private static int[][] comboKeys;
	/**
	 * Animation played for each step of a combo, indexed by matchedCombo and comboStep.
	 */
	private static int[][] comboSequences;

	private static int comboCount;

	/**
	 * Bit i set means combo i is still a candidate; tryAttack leaves only bit 0 set.
	 */
	private static int comboMask;

	/**
	 * Index of the step being matched in comboKeys and played from comboSequences.
	 */
	private static byte comboStep;

	/**
	 * Row of the combo matched this tick, or -1 when there is none.
	 */
	private static int matchedCombo;
	/**
	 * Snapshot of actorId, animId, spriteId and health (stats[1]). It is filled only while null,
	 * so repeated swaps keep the oldest form. reset() clears it, and a death with prop 18 set
	 * restores from it.
	 */
	public int[] savedState = null;

	/**
	 * Rail contact. While airborne it snaps the hero to railY, clamped inside minX..maxX, and
	 * enters state 18.
	 */
	boolean onRail;

	/**
	 * Rail height in position units; state 18 pins posY to it every tick.
	 */
	int railY;

	/**
	 * Left limit used by the airborne snap; state 18 compares it against the hero's box edge
	 * instead.
	 */
	int minX;

	int maxX;

	/**
	 * Wall contact that updateJumping turns into a grab in state 25.
	 */
	boolean wallHit;

	/**
	 * Pixel rows the wall grab snaps to. State 25 stops climbing once the box bottom rises past
	 * climbTop and falls once it drops past climbBottom.
	 */
	int climbTop;

	int climbBottom;

	/**
	 * Position the wall grab puts posX at, plus one pixel when facing -1.
	 */
	int climbX;

	/**
	 * Direction passed to turn() on a wall grab.
	 */
	int climbFacing;

	/**
	 * Allows climbing up and down while hanging on the rope in state 26.
	 */
	boolean ropeClimbable;

	/**
	 * Distance from the anchor in pixels; climbing up keeps it at 5 or more.
	 */
	int hangLength;

	int ropeAnchorId;

	/**
	 * Change of angle per swing tick; updateSwing caps it at ±maxSwingSpeed.
	 */
	private int swingSpeed;
	/**
	 * Added to swingSpeed every swing tick; its sign flips when the swing passes the centre.
	 */
	private int swingNudge = 2;
	/**
	 * Rope anchor in position units; the hero hangs at the anchor plus the swing offset.
	 */
	int anchorX;
	int anchorY;
	/**
	 * Swing angle, kept within 0..128. setAction starts it at 64 and places the hero directly
	 * below the anchor, which matches that angle.
	 */
	int angle;
	/**
	 * Rope contact. In the air it enters state 26, unless the hero left the rope within 5 * speed
	 * level ticks.
	 */
	boolean touchingRope;
	/**
	 * Longest hangLength; climbing down to it drops the hero off the rope.
	 */
	int ropeLength;
	/**
	 * True while the hero hangs still. updateSwing does nothing then, and the next push starts a
	 * fresh swing.
	 */
	boolean swingDone = true;
	/**
	 * Allows one push per side for each half swing. A push clears it, and a reversal or a stop
	 * sets it again.
	 */
	private boolean canBounceLeft;
	private boolean canBounceRight;
	/**
	 * Side of the current half swing; updateSwing flips it when swingSpeed crosses zero.
	 */
	private boolean swingLeft;
	/**
	 * Armed on each reversal. The next pass through angle 64 either stops the swing or flips
	 * swingNudge, and then disarms it.
	 */
	private boolean centrePending;
	/**
	 * Upper bound for the size of swingSpeed.
	 */
	private int maxSwingSpeed = 15;
	/**
	 * Size of swingNudge when a swing starts.
	 */
	private int swingAccel = 2;

	static {
		// Slot 0 starts at 999; weapon ammo and heals start at 0.
		inventory = (new int[] { 999, 0, 0, 0 });

		moveDirection = 0;

		// Slot 0 is sprite 0, which fireShot also falls back to when ammo runs out.
		weaponOrder = (new int[] { 0, 7, 8, -1 });

		// comboCount is taken from this table's row count (3), not from comboSequences.
		comboKeys = (new int[][] {
			{ 16384, 16384 }, { 16384, 16384, 16384 },
			{ 16384, 16384, 16384 }
		});

		comboSequences = (new int[][] {
			{ 35, 36 }, { -1, -1, -1 }
		});

		comboCount = comboKeys.length;

		// Animation ids per row, with the row chosen by stats[34], which start() sets to 0. States
		// 9 and 22 read columns 4, 0 and 1 of that row.
		stateTable = new short[][] {
			{ 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47 }, new short[0], { 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70 }
		};
	}

	private static short stateTable[][];

	/**
	 * Puts the hero back to standing: it sets moveFlags bits, clears motion, drops savedState,
	 * refills grenades from the canvas player's startGrenades and sets the level to the current
	 * map.
	 */
	public final void reset() {

		super.reset();

		// 0x1000000 is the bit cleared while hanging on a rope, and bit 1 is the one setAction
		// toggles for stand, walk and run.
		moveFlags |= 0x1000001;
		resetMotion();
		setState(0, -1, true);

		savedState = null;

		// stats[37] holds the grenade count
		game.MainGameCanvas.player.stats[37] = game.MainGameCanvas.player.startGrenades;
		setLevel(game.MainGameCanvas.mapId);
	}

	/**
	 * Resets all stats for a new game: level 1, stats[33] set to 1, stats[34] to 0, and 10
	 * grenades, which reset() later restores.
	 */
	public final void start() {

		// Stats are cleared first, so the defaults below must be written after this loop.
		for (int i = 0; i < stats.length; i++)
			stats[i] = 0;

		setLevel(1);

		stats[33] = 1;
		stats[34] = 0;

		startGrenades = 10;
		stats[37] = 10;

	}

	/**
	 * Enters a state without choosing an animation. It updates moveFlags bit 1 and the camera mode
	 * and, for the rope state 26, places the hero and starts a swing. It returns true in every
	 * case.
	 */
	public final boolean setAction(int newState) {
		super.setAction(newState);

		// Bit 1 stays set only for states 0, 1 and 2 while there is no partner; for example, state
		// 2 with a grabbed box clears it.
		if (newState != 1 && newState != 0 && newState != 2 || partner != null) {
			moveFlags &= ~1;
		} else {
			moveFlags |= 1;
		}

		defaultCameraMode = 1548;

		switch (newState) {

		case 26:

			// hang from the rope anchor and start swinging
			posX = anchorX;

			// hangLength is the rope length in pixels; shifting by 8 turns it into the 8.8
			// fixed-point units used by posY.
			posY = anchorY + (hangLength << 8);

			// Facing -1 gives swingLeft true, swingSpeed 8 and swingNudge +swingAccel; facing 1
			// gives the opposite side and the negated values.
			swingLeft = getFacing() == -1;

			angle = 64;

			// Armed so that the first updateSwing tick, still at angle 64, flips the nudge before
			// the swing moves.
			centrePending = true;

			swingDone = false;

			canBounceLeft = true;

			canBounceRight = true;

			swingSpeed = (getFacing() == -1) ? 8 : -8;

			swingNudge = (getFacing() == -1) ? swingAccel : -swingAccel;

			// Leaving the rope, by the attack key or by climbing to its end, sets 0x1000000 and
			// clears 0x20 again.
			moveFlags &= 0xfeffffff;
			moveFlags |= 0x20;

			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Enters newState through setAction, clears airborne and sets animFlag unless it is -1. When
	 * pickAnim is true it also starts the default animation for the state; states without a case
	 * keep the current animation.
	 */
	public final boolean setState(int newState, int animFlag, boolean pickAnim) {

		setAction(newState);

		airborne = false;

		if (animFlag != -1)
			animation.setFlag(animFlag);

		if (pickAnim) {

			switch (newState) {

			case 1:

				// moveDirection selects the walk variant.
				if (moveDirection == 1)
					setAnim(STATE_ANIMS[1][1]);
				else if (moveDirection == 3)
					setAnim(STATE_ANIMS[1][2]);
				else
					setAnim(STATE_ANIMS[1][0]);

				break;

			case 0:

				setAnim(STATE_ANIMS[0][0]);

				break;

			case 2:

				setAnim(STATE_ANIMS[2][0]);

				break;

			case 5:

				setAnim(STATE_ANIMS[5][0]);

				break;

			case 18:

				setAnim(STATE_ANIMS[18][0]);

				break;

			case 6:

				setAnim(STATE_ANIMS[6][1]);

				break;

			case 12:

				setAnim(STATE_ANIMS[12][0]);

				break;

			case 13:

				setAnim(STATE_ANIMS[13][0]);

				break;

			case 11:

				setAnim(STATE_ANIMS[11][0]);

				break;

			case 14:

				setAnim(STATE_ANIMS[14][0]);

				break;

			case 24:

				animation.setFlag(10);

				setAnim(STATE_ANIMS[24][1]);

				break;

			case 28:

				setAnim(STATE_ANIMS[28][0]);

				break;

			case 29:

				// State 29 follows a swap that has already changed spriteId, so the animation is
				// rebuilt from that sprite's set at the current pixel position before it plays.
				animation = new Animation(ActorData.animSets[spriteId], posX >> 8, posY >> 8);
				setAnim(STATE_ANIMS[29][0]);

				break;

			case 22:

				setAnim(STATE_ANIMS[22][0]);

				break;

			case 10:

				// Landing picks its variant from the jump animation it came from.
				if (animId == STATE_ANIMS[6][4])
					moveBy(STATE_ANIMS[10][1], 8, -1);
				else
					moveBy(STATE_ANIMS[10][0], 8, -1);

				break;

			case 9:

				// Crouching from STATE_ANIMS[22][0] plays [9][7] through startAnim; resolveLanding
				// later turns that animation back into state 22.
				if (animId == STATE_ANIMS[22][0]) {
					startAnim(STATE_ANIMS[9][7], 1, 1);
				} else {
					setAnim(STATE_ANIMS[9][2]);
				}

				break;

			default:
				break;
			}

		}

		return true;
	}

	/**
	 * Sets a flag of the current animation (8 restarts it), as setState does with its animFlag.
	 */
	public final void setStateFlag(int flag) {
		animation.setFlag(flag);
	}

	/**
	 * Returns the input bit for walking forward (forward true) or backward relative to facing: 8 or
	 * 4 depending on the facing flag.
	 */
	private int facingStep(boolean forward) {

		// Example: forward true with the facing flag set gives true ^ true = false, so 4; backward
		// with the flag set gives 8.
		return (forward ^ hasFlag(-2147483647)) ? 8 : 4;
	}

	public final boolean takeDamage(int amount) {

		if (super.takeDamage(amount)) {

			// Accepted damage starts 12 ticks of invulnerability, which draw shows as blinking.
			invincibleTimer = 12;

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Starts a jump in state 6 and returns true when it does. From standing, up gives a vertical
	 * jump and keys 64 and 32 give diagonal jumps at ±1792; up is tested first, so it wins when
	 * several keys are held. Walking allows only the up jump. Running jumps on key 128 and keeps
	 * the current animation.
	 */
	private boolean tryJump() {

		if (lastAction == 0) {

			if (Input.isPressed(1) || Input.isHeld(1)) {

				moveDirection = 1;
				setState(6, -1, true);
				velX = 0;
				return true;
			}

			else if (Input.isPressed(64) || Input.isHeld(64)) {

				setState(6, -1, true);
				velX = 1792;
				turningRight = true;

				return true;
			} else if (Input.isPressed(32) || Input.isHeld(32)) {

				setState(6, -1, true);
				velX = -1792;
				turningLeft = true;

				return true;
			}

		} else if (lastAction == 1) {

			if (Input.isPressed(1) || Input.isHeld(1)) {

				moveDirection = 1;
				setState(6, -1, true);
				velX = 0;

				return true;
			}
		}

		else if (lastAction == 2) {
			if (Input.isPressed(128) || Input.isHeld(128)) {
				setState(6, -1, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Down (key 2) enters crouch state 9 and resets the walk variant.
	 */
	private boolean tryCrouch() {

		if (Input.isPressed(2) || Input.isHeld(2)) {

			moveDirection = 0;
			setState(9, -1, true);
			return true;
		} else {

			return false;
		}
	}

	/**
	 * Handles the weapon-cycle key (256) and the heal key (512). Returns false when prop 18 (16402)
	 * is set or the key has no effect, so the caller can try other actions.
	 */
	private boolean handleItemKeys() {

		if (game.MainGameCanvas.player.getAttr(16402) == 1) {
			return false;
		}

		if (Input.isPressed(256)) {

			// The slot is incremented before the modulo, so slot 2 becomes 3 % 3 = 0 and the slots
			// cycle 0, 1, 2, 0.
			game.MainGameCanvas.weaponSlot = ++game.MainGameCanvas.weaponSlot % 3;
			// Landing on the sprite already in use does nothing more and returns false.
			if (spriteId == weaponOrder[game.MainGameCanvas.weaponSlot]) {
				return false;
			}
			// Only the first swap is recorded, so a restore goes back to the original form.
			if (savedState == null) {
				savedState = new int[4];
				savedState[0] = actorId;
				savedState[1] = animId;
				savedState[2] = spriteId;
				savedState[3] = stats[1];
			}
			// State 29 plays the swap using animId 4 and the new sprite.
			animId = 4;
			spriteId = weaponOrder[game.MainGameCanvas.weaponSlot];
			setState(29, -1, true);
			return true;

		} else if (Input.isPressed(512)) {

			if (inventory[3] == 0) {
				return false;
			} else if (stats[1] == stats[2]) {
				return false;
			} else {
				stats[1] = stats[2];
				inventory[3]--;
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts a fall in state 6 when there is no ground below. A crouching hero pressing down on
	 * tile 17 drops through it. Returns true only when a fall started.
	 */
	private boolean tryFall() {

		int col, row;

		if (!touchingSolid) {

			airborne = true;
			setAction(6);
			setAnim(STATE_ANIMS[6][10]);
			return true;

		} else {

			// Tile under the feet, found by dividing pixel coordinates by 16 one pixel below posY;
			// for example, posY pixel 95 gives row 96 / 16 = 6.
			col = (posX >> 8) / 16;
			row = ((posY >> 8) + 1) / 16;

			if (lastAction == 9 && game.MainGameCanvas.worldMap.tileSet.getTile(col, row) == 17 && Input.isPressed(2)) {

				movingDown = false;
				// 4096 units is 16 pixels, one tile height.
				posY += 4096;
				airborne = true;
				setAction(6);
				setAnim(STATE_ANIMS[6][10]);

				return true;
			}
		}
		return false;
	}

	/**
	 * From stand or walk, the attack key enters state 3. It plays a melee combo when a suitable
	 * nearby target is faced, otherwise animation 37. stats[36] is first set to a reach of 30
	 * pixels.
	 */
	private boolean tryAttack() {

		Actor target = null;
		stats[36] = 30;

		if (lastAction == 0 || lastAction == 1) {

			target = findNearest(-1, 1, 240, 0, 0);

			// Range test example: a target 20 pixels away gives 5120, which is below 30 << 8 =
			// 7680, so it passes. The vertical gap must stay under 16 pixels (4096).
			if (target != null

					&& !Actor.isFlagged(target.actorId, -2147483520)

					&& isFacing(target)

					&& Math.abs(posX - target.posX) < (stats[36] << 8)

					&& Math.abs(posY - target.posY) < (16 << 8)

					&& (Input.isPressed(16384) || Input.isHeld(16384))

					&& ActorData.typeClasses[target.typeId] != 26

					&& target.spriteId != 11 && target.spriteId != 12) {

				setAction(3);

				// Rearms combo matching: 12 ticks, no match yet, candidate mask for combo 0 only,
				// step 0.
				comboCooldown = 12;
				matchedCombo = -1;
				comboMask = 0;
				comboMask |= 1;
				comboStep = 0;
				// With the attack key freshly pressed, this matches combo 0 at step 0. The code
				// below then plays comboSequences[0][0] = 35 and advances comboStep to 1.
				updateCombo();
				// Only combo 0 is enabled by the mask set above. A matched step plays its
				// animation, and once the last step of the sequence has played the combo's bit is
				// cleared. comboSequences has fewer rows than comboKeys, so any match index
				// must stay below its length.
				if (matchedCombo >= 0 && (hasFlag(1073807360) || comboStep == 0)) {

					int seq = comboSequences[matchedCombo][comboStep];
					setAnim(seq);
					comboCooldown = 12;
					comboStep++;
					if (comboStep >= comboSequences[matchedCombo].length) {

						comboMask &= ~(1 << matchedCombo);
					}
					matchedCombo = -1;
				}
				return true;

			} else if (Input.isPressed(16384) || Input.isHeld(16384)) {

				// Without a suitable target, the attack key plays animation 37 in state 3.
				setAction(3);
				setAnim(37);
				return true;
			}
		}
		return false;
	}

	/**
	 * Ground contact ends the airborne tick in landing state 10.
	 */
	private boolean tryLand() {

		if (touchingSolid) {

			airborne = false;
			setState(10, -1, true);
			return true;
		} else {

			return false;
		}
	}

	/**
	 * Runs the airborne tick while airborne is set. The checks run in priority order: landing,
	 * rail, wall grab, then rope, and each one ends the tick when it fires.
	 */
	private boolean updateJumping() {

		if (airborne) {

			// Diagonal jumps keep a fixed horizontal speed for the whole jump.
			if (turningLeft) {
				velX = -1792;
			}
			if (turningRight) {
				velX = 1792;
			}
			if (tryLand()) {
				return true;
			}
			// Fall speed is capped at 4096 (16 pixels per tick), and acceleration stops.
			if (velY >= 4096) {
				velY = 4096;
				accY = 0;
			}
			// tryGrabAbove also counts actionTimer for the air-time checks below. It runs after
			// tryLand, so a landing tick is not counted.
			if (tryGrabAbove()) {
				return true;
			}
			if (onRail) {

				posY = railY;

				if (posX < minX)
					posX = minX;

				else if (posX > maxX)
					posX = maxX;
				setState(18, -1, true);
				return true;
			}

			// The timer keeps the hero from grabbing the wall again during the first 10 ticks
			// after leaving state 25.
			if (wallHit && (prevAction != 25 || actionTimer > 10)) {
				// Snaps to whichever of climbTop or climbBottom is nearer while falling; otherwise
				// to climbBottom.
				if (velY > 0 && Math.abs((posY >> 8) - climbBottom) > Math.abs((posY >> 8) - climbTop)) {

					posY = climbTop << 8;
				} else {

					posY = climbBottom << 8;
				}
				turn(climbFacing);

				// posX becomes climbX, shifted one pixel (256 units) when facing -1.
				posX = climbX + ((getFacing() == -1 ? 1 : 0) << 8);

				moveBy(STATE_ANIMS[25][0], -1, 3);
				setAction(25);
				animation.clearFlag(8);

				return true;
			}

			// The same guard for the rope, scaled by speed level; a level of 2 gives 10 ticks.
			if (touchingRope && (prevAction != 26 || actionTimer > 5 * getSpeedLevel())) {

				moveBy(STATE_ANIMS[26][0], -1, 1);
				setAction(26);
				animation.clearFlag(8);

				return true;
			}
			// Pressing backward turns the hero in the air, except during STATE_ANIMS[3][3].
			if (Input.isPressed(facingStep(false)) && animId != STATE_ANIMS[3][3]) {
				mirror();
			}
			if (Input.isPressed(facingStep(true)) || Input.isHeld(facingStep(true))) {
				// Forward input sets velX to facing << 11, that is ±2048.
				velX = getFacing() << 11;
			}
			if (velY > 0) {
				// Keeps accY at 256 once it has reached it.
				accY = accY == 256 ? 256 : accY + 256;
			}
			// During the first 4 * speed level ticks of a rise, the two jump animations add half
			// of accY to velY each tick, for example 128 when accY is 256.
			if (velY <= 0 && actionTimer < 4 * getSpeedLevel()) {
				if (animId == STATE_ANIMS[6][1]) {
					velY += accY >> 1;
				} else if (animId == STATE_ANIMS[6][3]) {
					velY += accY >> 1;
				}
			}
			// Hitting a ceiling while rising stops the upward motion and ends the tick.
			if (velY <= 0 && blockedAbove) {

				velY = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs every tick and from tryAttack. While comboCooldown is positive, it counts down and
	 * takes the first candidate whose key for comboStep is pressed as matchedCombo. It then prunes
	 * the other candidates and sets comboCooldown to -1. tryAttack plays the matched step.
	 */
	private void updateCombo() {
		if (comboCooldown <= 0)
			return;

		comboCooldown--;

		for (int i = 0; i < comboCount; i++) {

			if ((comboMask & (1 << i)) == 0 || !Input.isPressed(comboKeys[i][comboStep])) {
				continue;
			}

			matchedCombo = i;
			System.out.println((new StringBuffer()).append("index = ").append(i).toString());

			// drop every other candidate combo that no longer matches
			for (int j = 0; j < comboCount; j++) {

				// Another candidate j survives only when its key for this step is pressed too and
				// it has a later step; every other candidate's bit is cleared.
				if (i == j || (comboMask & (1 << j)) == 0 || Input.isPressed(comboKeys[j][comboStep])
						&& comboStep < comboKeys[j].length - 1) {
					continue;
				}

				comboMask &= ~(1 << j);
			}

			// Setting the cooldown to -1 stops further matching until tryAttack rearms it.
			comboCooldown = -1;
			return;
		}

	}

	/**
	 * Finds the first pickup (type class 34) whose box 1 overlaps the hero's, grants ammo or a
	 * heal according to its animation, and changes the hero into the form named by the pickup's
	 * timers[2]. At most one pickup is handled per call.
	 */
	private void collectPickups() {

		Actor actor = null;
		int index = 0;
		getBoxAt(2, Actor.tmpRectA);
		index = game.MainGameCanvas.firstActor;
		// Actors form a linked list that starts at firstActor and follows actorNext until -1.
		for (; index != -1; index = game.MainGameCanvas.actorNext[index]) {
			actor = game.MainGameCanvas.actors[index];
			if (ActorData.typeClasses[actor.typeId] != 34) {
				continue;
			}
			actor.getBoxAt(1, Actor.tmpRectA);
			getBoxAt(1, Actor.tmpRectB);
			// A timers[2] of -1 is skipped; below, that field is used as the id of the form to
			// take.
			if (!game.GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB) || actor.timers[2] == -1) {
				continue;
			}
			actor.setAction(2);
			if (actor.animId == 1) {
				// animId 1 adds 50 ammo to slot 1 and selects that slot, 4 adds 30 to slot 2 and
				// selects it, and 16 adds one heal. Each shows a popup.
				inventory[1] += 50;
				actor.despawn(false);
				game.MainGameCanvas.weaponSlot = 1;
				addPopup(0, "L\u1ea5y s\u00fang tr\u01b0\u1eddng t\u1ea5n c\u00f4ng, \u0111\u1ea1n +50", (byte) 1);
			} else if (actor.animId == 4) {
				inventory[2] += 30;
				actor.despawn(false);
				game.MainGameCanvas.weaponSlot = 2;
				addPopup(0, "C\u00f3 \u0111\u01b0\u1ee3c m\u1ed9t kh\u1ea9u s\u00fang ng\u1eafn, \u0111\u1ea1n +30", (byte) 1);
			} else if (actor.animId == 16) {
				inventory[3]++;
				actor.despawn(false);
				addPopup(0, "Nh\u1eadn \u0111\u01b0\u1ee3c c\u1ee9u h\u00f4\u0323", (byte) 1);
			}

			// The form change below runs for any overlapping pickup that got this far, not only
			// the three kinds above.
			if (savedState == null) {
				savedState = new int[4];
				savedState[0] = actorId;
				savedState[1] = animId;
				savedState[2] = spriteId;
				savedState[3] = stats[1];
			}
			// timers[2] is an actor id. actorSlots maps it to an index in actors, and the hero
			// copies that actor's animation and sprite before playing state 29.
			actorId = actor.timers[2];

			// With prop 18 set, the change also refills health.
			if (game.MainGameCanvas.player.getAttr(16402) == 1) {
				stats[1] = stats[2];
			}
			short actorIdx = game.MainGameCanvas.actorSlots[actorId];
			actor = game.MainGameCanvas.actors[actorIdx];
			animId = actor.animId;
			spriteId = actor.spriteId;
			setState(29, -1, true);
			return;
		}

	}

	public final void performAttack() {
		super.performAttack();
	}

	/**
	 * Walks the actor list. Actors with type flag 32 go through onTouch. Other actors with type
	 * flag 16 are treated as pushable boxes: grabbed when on the ground and within 10 of the hero,
	 * released otherwise.
	 */
	public final void checkCollisions() {
		for (int i = game.MainGameCanvas.firstActor; i != -1; i = game.MainGameCanvas.actorNext[i]) {
			Actor target = game.MainGameCanvas.actors[i];
			if (target.hasTypeFlag(32)) {
				// extraMoveX is added to velX only around the touch test and removed again
				// afterwards.
				if (extraMoveX != 0)
					velX += extraMoveX;
				if (target != this && onTouch(target)) {
					resolvePartnerCollision();
				}
				if (extraMoveX != 0)
					velX -= extraMoveX;
			} else if (target != this && target.hasTypeFlag(16)) {
				target.getBoxMain(1, Actor.tmpRectB);
				if (!target.touchingSolid) {
					handleBoxEvent(2, target);
				} else if (isNear(target.posX, target.posY, Actor.tmpRectB, 10)) {
					handleBoxEvent(1, target);
					grabMask = collideWith(target, 6);
					resolvePartnerCollision();
				} else {
					handleBoxEvent(2, target);
				}
			}
		}
	}

	/**
	 * Tracks the grabbed partner. A touching actor that is not yet the partner becomes it when
	 * collideWith reports a contact bit: bit 2 for classes 21, 23, 29 and 30, bit 4 or 8 for
	 * classes 101, 26 and 201. The current partner is dropped once the boxes stop overlapping,
	 * which is the only case that returns false.
	 */
	public final boolean onTouch(Actor other) {
		switch (ActorData.typeClasses[other.typeId]) {
		case 21:
		case 23:
		case 29:
		case 30:
			if (partner != other || partner == null) {
				int contact = collideWith(other, 2);
				if ((contact & 2) != 0) {
					grabMask = contact;
					partner = other;
					return true;
				}
				break;
			}
			partner.getBoxAt(1, Actor.tmpRectA);
			getBoxAt(1, Actor.tmpRectB);
			if (partner == other && !game.GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB)) {
				grabMask = 0;
				partner = null;
				return false;
			}
			break;

		case 101:
		case 26:
			if (partner != other || partner == null) {
				int contact = collideWith(other, 12);
				if ((contact & 12) != 0) {
					grabMask = contact;
					partner = other;
					return true;
				}
				break;
			}
			partner.getBoxAt(1, Actor.tmpRectA);
			getBoxAt(1, Actor.tmpRectB);
			if (partner == other && !game.GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB)) {
				grabMask = 0;
				partner = null;
				return false;
			}
			break;
		case 201:
			if (partner != other || partner == null) {
				int contact = collideWith(other, 12);
				if ((contact & 12) != 0) {
					grabMask = contact;
					partner = other;
					return true;
				}
				break;
			}
			partner.getBoxAt(1, Actor.tmpRectA);
			getBoxAt(1, Actor.tmpRectB);
			if (partner == other && !game.GameUtils.rectsIntersect(Actor.tmpRectA, Actor.tmpRectB)) {
				grabMask = 0;

				partner = null;
				return false;
			}
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Event 1 grabs and event 2 releases. A grab takes the box as partner, unless the push
	 * animation is playing, and enters state 19 when the hero faces it, is walking or running,
	 * stands on ground and is not blocked. A release stops the box, clears the partner and returns
	 * state 19 to idle.
	 */
	private void handleBoxEvent(int event, Actor target) {
		switch (event) {

		case 1:
			if (partner == null || !partner.equals(target)) {
				if (animId != STATE_ANIMS[19][0])
					partner = target;
			}

			if (target != null && isFacing(target)

					&& (lastAction == 1 || lastAction == 2)

					&& target.hasTypeFlag(16)

					&& touchingSolid && !blockedFront && !blockedBack) {

				setAction(19);
				setAnim(STATE_ANIMS[19][0]);
				followBox();
				return;
			}
			break;

		case 2:
			if (partner != null && partner.equals(target)) {
				partner.velX = 0;
				partner = null;

				if (lastAction == 19) {
					setState(0, -1, true);
					grabMask = 0;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Moves the partner at the hero's velX and keeps the hero flush against its side. If the hero
	 * is blocked in front outside the push animations, the box is released instead.
	 */
	private void followBox() {
		if (partner == null) {
			game.Debug.assertTrue(false, "m_relativeMisc is null(in followBox())");
		} else {
			partner.velX = velX;
			partner.getBoxMain(1, Actor.tmpRectA);
			getBoxMain(1, Actor.tmpRectB);

			if (hasFlag(-2147483647)) {

				if ((!blockedFront || animId == STATE_ANIMS[19][0] || animId == STATE_ANIMS[19][1])) {

					// Puts the left edge of the hero's box (tmpRectB[0]) on the partner's right
					// edge (tmpRectA[2]), in position units; the other facing uses the opposite
					// edges.
					posX = partner.posX + ((Actor.tmpRectA[2] - Actor.tmpRectB[0]) << 8);

					if (velX != 0) {

						// posX steps back by this tick's velX.
						posX -= velX;
					}
				} else {

					handleBoxEvent(2, partner);
				}
			} else if ((!blockedFront || animId == STATE_ANIMS[19][0] || animId == STATE_ANIMS[19][1])) {

				posX = partner.posX + ((Actor.tmpRectA[0] - Actor.tmpRectB[2]) << 8);

				if (velX != 0) {
					posX -= velX;
				}
			} else {

				handleBoxEvent(2, partner);
			}
		}
	}

	/**
	 * Returns false only when the scene is 2 or 23 after the handler has run; it returns true
	 * otherwise, including when Actor.update refuses the tick.
	 */
	public final boolean update() {
		if (super.update()) {
			PlayerHero hero = this;
			// A pending hit with no health left gives death state 4. In a jump or a crouch, only
			// that state's hurt animation plays. Otherwise the hero enters state 5, skipping its
			// animation if wasHit is set.
			if (hero.hasFlag(1074790400)) {
				if (hero.stats[1] <= 0) {
					hero.setAction(4);
					hero.setAnim(STATE_ANIMS[4][0]);
				} else if (hero.lastAction == 6) {
					hero.setAnim(STATE_ANIMS[6][9]);
				} else if (hero.lastAction == 9) {
					hero.setAnim(STATE_ANIMS[9][4]);
				} else {
					hero.setAction(5);
					if (!hero.wasHit) {
						hero.setAnim(STATE_ANIMS[5][0]);
					}
				}
				hero.clearFlags(1074790400);
				hero.wasHit = false;
			}
			// Combo matching runs every tick, counting comboCooldown down.
			updateCombo();
			switch (hero.lastAction) {
			case 0: {
				int standAnim = STATE_ANIMS[0][0];
				int idleAnim = STATE_ANIMS[0][1];

				// Standing ends any diagonal jump drift.
				hero.turningRight = false;
				hero.turningLeft = false;

				if (hero.animation.hasFlag(4)) {
					hero.setAnim(standAnim);
				}

				if (hero.animId != standAnim && hero.animId != 37 && hero.animId != idleAnim) {
					hero.setAnim(standAnim);
				}

				// Priority while standing is fall, item keys, attack, then grenade; the first that
				// acts ends the checks.
				if (!hero.tryFall() && !hero.handleItemKeys() && !hero.tryAttack() && !hero.tryGrenade()) {

					boolean handled;

					// Up at a ledge moves the hero to the grab point and starts ladder state 24.
					if (Input.isPressed(1) && hero.ledgeFound) {

						hero.posX = hero.grabX;
						hero.posY = hero.grabY;
						hero.setState(24, -1, true);
						handled = true;
					} else {
						handled = false;
					}

					if (!handled && !hero.tryClimbDown()) {
						if (hero.animId != standAnim && hero.animId != 37) {
							// A finished idle animation starts a run if forward is pressed, and
							// otherwise returns to the stand animation.
							if (hero.animId == idleAnim && hero.animation.hasFlag(4)) {

								if (Input.isPressed(hero.facingStep(true))) {

									hero.setState(2, -1, true);
									handled = true;
								} else {
									handled = false;
								}
								if (!handled) {

									hero.setAnim(standAnim);
								}
							}
						} else {
							if (hero.animId == standAnim) {

								moveDirection = 0;
							}

							hero.actionTimer += hero.getSpeedLevel();
							// Backward input turns the hero around.
							if (Input.isHeld(hero.facingStep(false)) || Input.isPressed(hero.facingStep(false))) {

								hero.mirror();
								handled = true;
							} else {
								handled = false;
							}
							if (!handled && !hero.tryCrouch()) {

								// Forward starts walking. Holding up plays STATE_ANIMS[0][2] and
								// sets moveDirection to 1, and releasing up returns to the stand
								// animation.
								if ((Input.isHeld(hero.facingStep(true)) || Input.isPressed(hero.facingStep(true)))) {

									moveDirection = 0;
									hero.setState(1, -1, true);
								} else if (Input.isHeld(1)) {

									if (hero.animId != STATE_ANIMS[0][2]) {

										moveDirection = 1;
										hero.setAnim(STATE_ANIMS[0][2]);
									}
								} else if (hero.animId == STATE_ANIMS[0][2]) {

									hero.setAnim(STATE_ANIMS[0][0]);
								}
								// A jump is still tried after these checks, even on the tick
								// walking starts.
								hero.tryJump();
							}
						}
					}

				}
				hero.collectPickups();
				break;
			}

			case 1: {
				int walkAnim = StateIds.STATE_ANIMS[1][0];
				int sideAnim = StateIds.STATE_ANIMS[1][1];

				// In this labelled block, the first handler that acts skips the rest, but pickups
				// are still collected.
				checks: {
					if (hero.tryFall() || hero.tryAttack() || hero.tryGrenade() || hero.tryCrouch()
							|| hero.tryJump()) {
						break checks;
					}

					// Animation 111 lasts only while an item key (256 or 512) is held.
					if (hero.animId == 111) {

						boolean itemKeyHeld = false;

						if (Input.isHeld(256)) {

							itemKeyHeld = true;
						}

						if (Input.isHeld(512)) {

							itemKeyHeld = true;
						}

						if (!itemKeyHeld) {
							hero.setState(0, -1, true);
							break checks;
						}
					}

					// The side walk needs key 32 or 64 held, and the forward walk needs forward
					// held.
					if (hero.animId == sideAnim) {

						boolean sideKeyHeld = false;

						if (Input.isHeld(32)) {

							sideKeyHeld = true;
						}

						if (Input.isHeld(64)) {

							sideKeyHeld = true;
						}

						if (!sideKeyHeld) {
							hero.setState(0, -1, true);
							break checks;
						}
					}

					if (hero.animId == walkAnim) {

						if (!Input.isHeld(hero.facingStep(true))) {

							hero.setState(0, -1, true);
						} else {

							hero.tryJump();
						}
					}
				}
				hero.collectPickups();
				break;
			}

			case 2: {
				// After 10 counts of actionTimer, the base run animation moves on to the next one
				// and the timer restarts; at a speed level of 2 that takes 5 ticks.
				hero.actionTimer += hero.getSpeedLevel();

				int baseAnim = StateIds.STATE_ANIMS[2][0];
				int nextAnim = StateIds.STATE_ANIMS[2][1];
				int fireAnim = StateIds.STATE_ANIMS[2][2];

				checks: {
					if (hero.tryFall() || hero.tryAttack() || hero.tryCrouch()) {
						break checks;
					}

					if (hero.animId == baseAnim) {

						// The attack key plays the firing animation; fireShot below spawns shots
						// only on frames whose effect box is non-empty.
						if (Input.isPressed(16384)) {

							hero.setAnim(fireAnim);
						} else if (!hero.tryJump() && hero.actionTimer >= 10) {

							hero.actionTimer = 0;
							hero.setAnim(nextAnim);
						}
					} else if (hero.animId == nextAnim || hero.animId == fireAnim) {

						if (hero.animId == nextAnim) {

							if (Input.isPressed(16384)) {

								hero.setAnim(fireAnim);
								break checks;
							}
							if (hero.tryJump()) {

								break checks;
							}
						}

						if (hero.animation.hasFlag(4)) {

							hero.setState(0, -1, true);
						}
						if (hero.animId == fireAnim) {

							// The firing animation applies the attack every tick.
							hero.superPerformAttack();
						}
					}
				}
				hero.fireShot();
				hero.collectPickups();
				break;
			}

			case 3: {

				if (!hero.tryFall()) {

					// Non-combo attack animations simply return to idle when they finish.
					if (hero.animId != 35 && hero.animId != 36) {

						if (hero.animation.hasFlag(4)) {

							hero.setState(0, -1, true);
						}
					} else {

						// Combo animations 35 and 36 shake the screen once. When one finishes, the
						// shake stops and flag 1073807360 is cleared; tryAttack reads that flag to
						// continue a combo.
						if (hero.shakeReady) {

							EffectManager.setShake(2, 800);
							hero.shakeReady = false;
						}

						if (hero.animation.hasFlag(4)) {

							hero.setState(0, -1, true);
							EffectManager.setShake(0, 0);
							hero.shakeReady = true;
							hero.clearFlags(1073807360);
						}
						hero.superPerformAttack();
					}
				}
				// No shots are fired during combo animations.
				if (hero.animId != 35 && hero.animId != 36) {

					hero.fireShot();
				}
				hero.collectPickups();
				break;
			}

			case 4: {
				short swapMode;
				if (hero.animId != STATE_ANIMS[4][0] || !hero.animation.hasFlag(4)) {
					break;
				}
				// On death with prop 18 (16402) set, the saved form is restored rather than ending
				// the level. If nothing was saved the hero stays in state 4.
				swapMode = hero.getAttr(16402);
				if (swapMode == 1) {
					// restore the character that was active before the swap
					if (hero.savedState != null) {
						hero.actorId = hero.savedState[0];
						hero.animId = hero.savedState[1];
						hero.spriteId = hero.savedState[2];
						hero.stats[1] = (short) hero.savedState[3];
						hero.setState(29, -1, true);
					}
				}

				else {
					game.MainGameCanvas.releaseResources(true);
					game.MainGameCanvas.switchScene(23);
					Input.clear();
				}
				break;
			}

			case 5: {

				// Stagger ends when its animation finishes.
				if (hero.animation.hasFlag(4)) {
					hero.setState(0, -1, true);
				}
				hero.fireShot();
				break;
			}

			case 6: {
				int riseAnim = StateIds.STATE_ANIMS[6][1];
				int fallAnim = StateIds.STATE_ANIMS[6][2];
				int landAnim = StateIds.STATE_ANIMS[6][9];

				if (!hero.updateJumping()) {

					// In the air, each press of 4 or 8 shifts posX by 2048 (8 pixels).
					if (Input.isPressed(4)) {
						hero.posX -= 2048;
					}
					if (Input.isPressed(8)) {
						hero.posX += 2048;
					}

					hero.tryGrenade();

					if (hero.animId == riseAnim) {
						if (hero.animId != StateIds.STATE_ANIMS[6][0]) {
							hero.airborne = true;
						}
						// Once velY is no longer negative, the rise animation becomes the fall
						// animation, after flag 1077936128 is cleared.
						if (hero.velY >= 0) {
							hero.clearFlags(1077936128);
							hero.animation.setFlag(8);
							hero.setAnim(fallAnim);
						}
					} else if (hero.animId == landAnim && hero.animation.hasFlag(4)) {
						// After the landing animation finishes, tryFall starts a fall again if
						// there is no ground.
						hero.tryFall();
					}
				}
				hero.fireShot();
				hero.collectPickups();
				break;
			}

			case 9: {
				int baseAnim = StateIds.STATE_ANIMS[9][0];
				int riseAnim = StateIds.STATE_ANIMS[9][1];
				int enterAnim = StateIds.STATE_ANIMS[9][2];
				int crawlAnim = StateIds.STATE_ANIMS[9][3];
				int hurtAnim = StateIds.STATE_ANIMS[9][4];
				int attackAnim = StateIds.STATE_ANIMS[9][5];
				int stepAnim = StateIds.STATE_ANIMS[9][6];
				// Weapon-specific crouch animation, taken from column 4 of the stateTable row
				// chosen by stats[34].
				short weaponAnim = stateTable[hero.stats[34]][4];
				int throwAnim = StateIds.STATE_ANIMS[9][8];

				// The crouch handlers run only when no fall, item key or climb-down has taken
				// over.
				if (!hero.tryFall() && !hero.handleItemKeys() && !hero.tryClimbDown()) {

					hero.tryGrenade();
					// The attack key starts the crouched attack.
					if ((Input.isPressed(16384) || Input.isHeld(16384)) && hero.animId != attackAnim) {
						hero.setAnim(attackAnim);
					}

					if (hero.animId == enterAnim) {

						if (hero.animation.hasFlag(4)) {
							hero.setAnim(baseAnim);
						}
					} else if (hero.animId == riseAnim) {

						// Standing up finishes through resolveLanding, which keeps the crouch if
						// the head is blocked.
						if (hero.animation.hasFlag(4)) {
							hero.resolveLanding();
						}
					} else if (hero.animId == baseAnim) {

						if (hero.animId == baseAnim) {
							hero.animation.clearFlag(1);
						}
						boolean handled = false;

						// Up starts standing up, and clearing Input consumes the press.
						if (Input.isPressed(1)) {
							hero.setAnim(STATE_ANIMS[9][1]);
							Input.clear();
							handled = true;
						}

						if (!handled) {

							// Backward turns, a forward press takes one step, and holding forward
							// crawls.
							if (Input.isPressed(hero.facingStep(false))) {

								hero.mirror();
							} else if (Input.isPressed(hero.facingStep(true))) {

								hero.animation.clearFlag(1);
								hero.setAnim(stepAnim);
							} else if (Input.isHeld(hero.facingStep(true))) {

								hero.animation.clearFlag(1);
								hero.setAnim(crawlAnim);
							}
						}
					} else if (hero.animId == crawlAnim) {

						if (!Input.isHeld(hero.facingStep(true))) {
							hero.setAnim(baseAnim);
						}
					} else if (hero.animId == hurtAnim) {
						if (hero.animation.hasFlag(4)) {
							hero.setAnim(baseAnim);
						}
					} else if (hero.animId == attackAnim) {
						if (hero.animation.hasFlag(4)) {
							hero.setAnim(baseAnim);
						}
						hero.superPerformAttack();
					} else if (hero.animId == stepAnim) {
						if (hero.animation.hasFlag(4)) {
							hero.setAnim(baseAnim);
						}
					} else if (hero.animId == weaponAnim) {
						if (hero.animation.hasFlag(4)) {
							hero.setAnim(baseAnim);
						}
						hero.fireShot();
					} else if (hero.animId == throwAnim) {
						if (hero.animation.hasFlag(4)) {
							hero.setAnim(baseAnim);
						}
					}
				}
				hero.fireShot();
				hero.collectPickups();
				break;
			}

			case 10: {

				if (!hero.tryFall() && hero.animation.hasFlag(4)) {
					hero.setState(0, -1, true);
				}
				hero.fireShot();
				hero.collectPickups();
				break;
			}

			case 11: {
				int enterAnim = StateIds.STATE_ANIMS[11][0];
				int flyAnim = StateIds.STATE_ANIMS[11][1];
				// The flying entry animation leads into the fly animation.
				if (hero.animId == enterAnim) {
					if (hero.animation.hasFlag(4))
						hero.setAnim(flyAnim);
				} else if (hero.animId == flyAnim) {
					if (Input.isPressed(hero.facingStep(false)))
						hero.mirror();
					boolean leftHeld = Input.isHeld(4);
					boolean rightHeld = Input.isHeld(8);
					boolean upHeld = Input.isHeld(1);
					boolean downHeld = Input.isHeld(2);
					int pushX = 0;
					int pushY = 0;
					if (leftHeld) {
						pushX = -512;
						if (aimX > -2304)
							aimX -= 256;
					}
					if (rightHeld) {
						pushX = 512;
						if (aimX < 2304)
							aimX += 256;
					}
					if (upHeld) {
						pushY = -512;
						if (aimY > -2304)
							aimY -= 256;
					}
					if (downHeld) {
						pushY = 512;
						if (aimY < 2304)
							aimY += 256;
					}
					// Velocity is the key push plus the accumulated drift. For example, after 3
					// ticks holding right from aimX 0, aimX is 768 and velX is 512 + 768 = 1280.
					hero.velX = pushX + aimX;
					hero.velY = pushY + aimY;
					// Vertical speed is clamped to ±2048. Horizontal speed becomes 2048 in the
					// facing direction once its size reaches 2048.
					if (hero.velY >= 2048)
						hero.velY = 2048;
					else if (hero.velY <= -2048)
						hero.velY = -2048;
					if (Math.abs(hero.velX) >= 2048)
						hero.velX = 2048 * hero.getFacing();
					// Horizontal motion happens only while forward is pressed or held, and
					// vertical motion only with up or down input.
					if (!Input.isHeld(hero.facingStep(true)) && !Input.isPressed(hero.facingStep(true)))
						hero.velX = 0;
					if (!upHeld && !Input.isPressed(1) && !downHeld && !Input.isPressed(2))
						hero.velY = 0;
					// Key 16 ends flying in idle unless a fall starts.
					if (Input.isPressed(16) && !hero.tryFall()) {
						hero.setState(0, -1, true);
					}
				}
				break;
			}

			case 12: {
				if (hero.animation.hasFlag(4))
					hero.setState(0, -1, true);
				hero.fireShot();
				hero.collectPickups();
				break;
			}

			case 13: {

				if (!hero.tryFall()) {

					if (hero.animation.hasFlag(4))
						hero.setState(0, -1, true);
					hero.superPerformAttack();
				}
				hero.collectPickups();
				break;
			}

			case 14: {
				// From this hold, up starts climbing up in state 15, and down drops into a fall in
				// state 6.
				if (Input.isPressed(1)) {

					hero.setAction(15);
					hero.setAnim(StateIds.STATE_ANIMS[15][0]);
					hero.animation.setFlag(8);
				} else if (Input.isPressed(2)) {

					hero.airborne = true;
					hero.setAction(6);
					hero.moveBy(StateIds.STATE_ANIMS[6][2], 8, 1);
					hero.velX = 0;
				}
				hero.fireShot();
				break;
			}

			case 15: {
				// When it finishes, the climb-up animation [15][1] returns to state 14, and
				// [15][0] ends through resolveLanding.
				if (hero.animId == STATE_ANIMS[15][1]) {
					if (hero.animation.hasFlag(4)) {

						hero.setState(14, -1, true);
						hero.turn(hero.getFacing());
					}
				} else if (hero.animId == STATE_ANIMS[15][0] && hero.animation.hasFlag(4)) {
					hero.resolveLanding();
				}
				hero.fireShot();
				break;
			}

			case 16: {
				// [16][0] changes to [16][1] when forward is released or the animation finishes.
				// Up during either starts [16][2], which on finishing sends the hero airborne with
				// [16][3] and turns around.
				if (hero.animId == STATE_ANIMS[16][0]) {
					if (!hero.tryGrabAbove()) {
						if (!Input.isHeld(hero.facingStep(true)) || hero.animation.hasFlag(4)) {
							hero.animation.setFlag(8);
							hero.setAnim(StateIds.STATE_ANIMS[16][1]);
						}
						if (Input.isPressed(1))
							hero.setAnim(StateIds.STATE_ANIMS[16][2]);
					}
				} else if (hero.animId == STATE_ANIMS[16][1]) {
					if (!hero.tryLand() && Input.isPressed(1))
						hero.setAnim(StateIds.STATE_ANIMS[16][2]);
				} else if (hero.animId == STATE_ANIMS[16][2]) {
					if (hero.animation.hasFlag(4)) {
						hero.airborne = true;
						hero.moveBy(StateIds.STATE_ANIMS[16][3], 8, -1);
						hero.mirror();
					}
				} else if (hero.animId == STATE_ANIMS[16][3] && hero.velY >= 0) {
					hero.tryFall();
				}
				hero.fireShot();
				break;
			}

			case 18: {
				// The box edges after this tick's velX are checked against the rail ends. If the
				// left edge would pass minX, the hero is placed with that edge on minX and
				// stopped; maxX is handled the same way on the right.
				hero.getBoxMain(1, Actor.tmpRectA);
				// keep the hero on the rail between its ends
				if (hero.posX + hero.velX + (Actor.tmpRectA[0] << 8) < hero.minX) {

					hero.posX = hero.minX - (Actor.tmpRectA[0] << 8);

					hero.velX = 0;
				} else if (hero.posX + hero.velX + (Actor.tmpRectA[2] << 8) > hero.maxX) {

					hero.posX = hero.maxX - (Actor.tmpRectA[2] << 8);

					hero.velX = 0;
				}
				// The hero is pinned to rail height every tick.
				hero.posY = hero.railY;
				if (hero.animId == STATE_ANIMS[18][0]) {
					// Forward starts moving along the rail and backward turns. Down without attack
					// drops off the rail when there is no solid ground.
					if (Input.isPressed(hero.facingStep(true)) || Input.isHeld(hero.facingStep(true))) {
						hero.setAnim(STATE_ANIMS[18][1]);
					} else if (Input.isPressed(hero.facingStep(false)) || Input.isHeld(hero.facingStep(false))) {
						hero.mirror();
					} else if (!Input.isPressed(16384) && Input.isPressed(2) && !hero.touchingSolid) {
						hero.onRail = false;
						hero.airborne = true;
						hero.setAction(6);
						hero.moveBy(STATE_ANIMS[6][2], -1, 1);
					}
				} else if (hero.animId == STATE_ANIMS[18][1]) {
					if (!Input.isHeld(hero.facingStep(true)))
						hero.setAnim(STATE_ANIMS[18][0]);
					else if (Input.isPressed(2) && !hero.touchingSolid) {
						hero.onRail = false;
						hero.airborne = true;
						hero.setAction(6);
						hero.moveBy(STATE_ANIMS[6][2], -1, 1);
					}
					if (Input.isPressed(16384)) {
					}
				} else if (hero.animId == STATE_ANIMS[18][2]) {
					if (hero.animation.hasFlag(4))
						hero.setAnim(STATE_ANIMS[18][0]);
					hero.superPerformAttack();
				} else if (hero.animId == STATE_ANIMS[18][3] && hero.animation.hasFlag(4))
					hero.setAnim(STATE_ANIMS[18][0]);
				hero.fireShot();
				break;
			}

			case 19: {
				// With no horizontal key held, the push waits and returns to idle once input is
				// idle.
				if (hero.animId == STATE_ANIMS[19][0]) {
					if (!Input.isHeld(4) && !Input.isHeld(8)) {
						if (Input.isIdle()) {
							hero.setState(0, -1, true);
						}
						break;
					}
					boolean leftHeld = Input.isHeld(4);
					// Holding left with the hero right of the box, or right with the hero left of
					// it, pushes; holding the other way ends the push.
					if (leftHeld && hero.posX > hero.partner.posX
							|| !leftHeld && hero.posX < hero.partner.posX) {
						hero.setAnim(STATE_ANIMS[19][2]);
					} else {
						hero.setState(0, -1, true);
					}
					hero.followBox();
					break;
				}
				if (hero.animId == STATE_ANIMS[19][2]) {
					hero.followBox();
					// Pushing stops when velX is zero or the key for the facing direction is
					// released; the hero is then pushed out of walls and halted.
					if (hero.partner != null && (hero.velX == 0
							|| hero.animId == STATE_ANIMS[19][2] && (hero.getFacing() == -1 && !Input.isHeld(4)
									|| hero.getFacing() == 1 && !Input.isHeld(8)))) {
						hero.setState(0, -1, true);
						hero.getBoxAt(1, Actor.tmpRectA);
						hero.pushOutOfWalls(null, Actor.tmpRectA);
						hero.velX = 0;
					}
				}
				break;
			}

			case 22: {
				if (hero.animation.hasFlag(4))
					hero.setState(0, -1, true);
				// Only the two stateTable animations for stats[34] fire shots here.
				if (hero.animId == stateTable[hero.stats[34]][0])
					hero.fireShot();
				else if (hero.animId == stateTable[hero.stats[34]][1])
					hero.fireShot();
				break;
			}

			case 23: {
				// When the animation finishes, the hero enters idle one pixel (256 units) lower.
				if (hero.animId == STATE_ANIMS[23][0] && hero.animation.hasFlag(4)) {
					hero.animation.clearFlag(8);
					hero.resolvePartnerCollision();
					hero.setAction(0);
					hero.moveBy(StateIds.STATE_ANIMS[0][0], 8, 3);
					hero.posY += 256;
					hero.animation.clearFlag(8);
				}
				hero.fireShot();
				break;
			}

			case 24: {
				if (hero.animId == StateIds.STATE_ANIMS[24][0]) {
					// Ladder climbing: this branch is the climb animation.
					boolean upHeld = Input.isHeld(1) | Input.isPressed(1);
					boolean downHeld = Input.isHeld(2) | Input.isPressed(2);
					// Climbing up with no ledge and no ceiling ends the climb. posY parses as
					// (((top / 16) << 4) + 16 - 1) << 8, the last pixel row of the tile holding
					// the box top; a top of 37 gives 32 + 15 = 47.
					if (hero.velY < 0 && !hero.ledgeFound && !hero.blockedAbove) {
						hero.getBoxAt(1, Actor.tmpRectA);
						hero.posY = (Actor.tmpRectA[1] / 16 << 4) + 16 - 1 << 8;
						hero.animation.clearFlag(10);
						hero.setAnim(StateIds.STATE_ANIMS[24][2]);
					} else {
						// Reaching ground while moving down forces a finished, down-held climb so
						// that the dismount below runs.
						if (hero.velY > 0 && hero.touchingSolid) {
							downHeld = true;
							hero.animation.setFlag(4);
						} else if (hero.velY > 0 && !hero.ladderBelow)
							hero.tryFall();
						hero.animation.clearFlag(1);
						// A timers[0] of 1 marks a climb just resumed; it forces the finished flag
						// once so input is read straight away.
						if (hero.timers[0] == 1) {
							hero.animation.setFlag(4);
							hero.timers[0] = 0;
						}
						if (hero.animation.hasFlag(4)) {
							// On a finished cycle, input in the direction of motion (or from rest)
							// repeats the climb at 1024 per tick (4 pixels), keeping flag 2.
							// Without such input the climb pauses with velY 0.
							if (upHeld && hero.velY <= 0 || downHeld && hero.velY >= 0) {
								if (!upHeld || !hero.blockedAbove) {
									if (!hero.animation.hasFlag(2)) {
										hero.animation.setFlag(8);
										hero.animation.clearFlag(2);
										hero.setAnim(StateIds.STATE_ANIMS[24][0]);
									} else {
										hero.animation.setFlag(8);
										hero.animation.setFlag(2);
										hero.setAnim(StateIds.STATE_ANIMS[24][0]);
									}
									hero.velY = upHeld ? -1024 : 1024;
								}
								// Down onto ground snaps the hero to the last pixel row of the
								// tile holding the box bottom and plays the dismount [24][1].
								if (downHeld) {
									if (hero.touchingSolid) {
										hero.getBoxAt(1, Actor.tmpRectA);
										hero.posY = (Actor.tmpRectA[3] / 16 << 4) + 16 - 1 << 8;
										hero.animation.clearFlag(10);
										hero.animation.setFlag(8);
										hero.setAnim(StateIds.STATE_ANIMS[24][1]);
									}
								} else if (upHeld && !hero.ledgeFound && !hero.blockedAbove) {
									hero.getBoxAt(1, Actor.tmpRectA);
									hero.posY = (Actor.tmpRectA[1] / 16 << 4) + 16 - 1 << 8;
									hero.animation.clearFlag(10);
									hero.setAnim(StateIds.STATE_ANIMS[24][2]);
								}
							} else {
								hero.animation.tick = -1;
								hero.velY = 0;
							}
						}
					}
				} else if (hero.animId == StateIds.STATE_ANIMS[24][1]) {
					// After the dismount, a set flag 2 means climbing goes on: the hero is raised
					// by the box bottom offset plus one pixel and the climb restarts.
					if (hero.animation.hasFlag(4)) {
						hero.animation.clearFlag(8);
						if (!hero.animation.hasFlag(2)) {
							hero.setState(0, -1, true);
						} else {
							hero.animation.clearFlag(2);
							hero.animation.setFlag(1);
							hero.setAnim(StateIds.STATE_ANIMS[24][0]);
							hero.posY -= hero.animation.boxes[3] + 1 << 8;
							hero.timers[0] = 1;
						}
					}
				}

				else if (hero.animId == StateIds.STATE_ANIMS[24][2]) {
					// The climb-over animation [24][2] either resumes climbing when flag 2 is set
					// or ends in idle.
					if (hero.animation.hasFlag(2)) {
						if (hero.animation.hasFlag(4)) {
							hero.animation.setFlag(1);
							hero.timers[0] = 1;
							hero.setAnim(StateIds.STATE_ANIMS[24][0]);
						}
					} else if (hero.animation.hasFlag(4)) {
						hero.setState(0, -1, true);
					}
				} else if (hero.animId == StateIds.STATE_ANIMS[24][6]) {
					// Attacking on the ladder: if there is no ledge the hero may start falling,
					// and touching ground snaps the feet and ends in idle.
					hero.superPerformAttack();
					if (hero.velY > 0 && !hero.ledgeFound)
						hero.tryFall();
					if (hero.touchingSolid) {
						hero.getBoxAt(1, Actor.tmpRectA);
						hero.posY = (Actor.tmpRectA[3] / 16 << 4) + 16 - 1 << 8;
						hero.setState(0, -1, true);
					}
				}

				else if (hero.animId == StateIds.STATE_ANIMS[24][7]) {
					// Letting go: when the animation finishes, the hero moves down by the box
					// bottom offset and plays the fall animation.
					hero.updateJumping();
					if (hero.animation.hasFlag(4)) {
						hero.posY += hero.animation.boxes[3] << 8;
						hero.animation.setFlag(8);
						hero.setAnim(StateIds.STATE_ANIMS[6][2]);
					}
				} else if (hero.animId == STATE_ANIMS[6][2]) {
					// Falling from the ladder either lands on ground or grabs a found ledge again,
					// raised by the box height above grabY.
					hero.updateJumping();
					if (hero.animation.hasFlag(4)) {
						hero.clearFlags(1077936128);
						hero.tryFall();
					} else {
						if (hero.touchingSolid) {
							hero.animation.clearFlag(8);
							hero.setState(10, -1, true);
						}
						if (hero.ledgeFound) {
							hero.setAction(24);
							hero.animation.setFlag(1);
							hero.timers[0] = 1;
							hero.setAnim(StateIds.STATE_ANIMS[24][0]);
							hero.posX = hero.grabX;
							hero.posY = hero.grabY - (hero.animation.boxes[3] - hero.animation.boxes[1] << 8);
						}
					}
				} else if (hero.animId == StateIds.STATE_ANIMS[24][8]) {
					if (hero.animation.hasFlag(4))
						hero.setAnim(StateIds.STATE_ANIMS[24][0]);
				} else if (hero.animId == StateIds.STATE_ANIMS[24][5]) {
					hero.superPerformAttack();
					if (hero.animation.hasFlag(4))
						hero.setAnim(StateIds.STATE_ANIMS[24][0]);
				}
				hero.fireShot();
				break;
			}

			case 25: {
				// On the wall, up with a ladder above moves the hero to the grab point and into
				// state 14.
				if (hero.ladderAbove && (Input.isPressed(1) || Input.isHeld(1))) {

					hero.posX = hero.grabX;
					hero.posY = hero.grabY;
					hero.setAction(14);
					hero.setAnim(StateIds.STATE_ANIMS[14][0]);
					hero.setStateFlag(8);
				}
				if (hero.animId == StateIds.STATE_ANIMS[25][0] && hero.animation.hasFlag(4)) {
					hero.setAnim(StateIds.STATE_ANIMS[25][1]);
				}

				// While holding the wall, up climbs and down slides. Climbing stops once the box
				// bottom is above climbTop, and sliding falls off once it passes climbBottom.
				if (hero.animId == StateIds.STATE_ANIMS[25][1]) {
					if (Input.isPressed(1)) {
						hero.setAnim(StateIds.STATE_ANIMS[25][2]);
					}
					if (Input.isPressed(2)) {
						hero.setAnim(StateIds.STATE_ANIMS[25][3]);
					}
				} else if (hero.animId == StateIds.STATE_ANIMS[25][2]) {
					if (!Input.isHeld(1)) {
						hero.setAnim(StateIds.STATE_ANIMS[25][1]);
					} else {
						hero.getBoxAt(1, Actor.tmpRectA);
						if (Actor.tmpRectA[3] < hero.climbTop) {
							hero.velY = 0;
						}
					}
				} else if (hero.animId == StateIds.STATE_ANIMS[25][3]) {
					if (!Input.isHeld(2)) {
						hero.setAnim(StateIds.STATE_ANIMS[25][1]);
					}
					hero.getBoxAt(1, Actor.tmpRectA);
					if (Actor.tmpRectA[3] > hero.climbBottom) {
						hero.tryFall();
					}
				}
				hero.fireShot();
				break;
			}

			case 26: {
				// A directional rope animation returns to the hang pose once it has finished and
				// its key is released.
				if (hero.animation.hasFlag(4)
						&& (
							hero.animId == STATE_ANIMS[26][1] && !Input.isHeld(4) || hero.animId == STATE_ANIMS[26][2] &&
							!Input.isHeld(8) ||
							hero.animId == STATE_ANIMS[26][4] &&
							!Input.isHeld(2) ||
							hero.animId == STATE_ANIMS[26][3] &&
							!Input.isHeld(1)))
					{
					hero.setAnim(STATE_ANIMS[26][0]);
				}
				swing: {
					// Attack jumps off the rope into state 6, undoing the moveFlags change made
					// when the rope was entered.
					if (Input.isPressed(16384))
					{
						hero.setAction(6);
						hero.moveBy(STATE_ANIMS[6][3], 0, 1);
						hero.setStateFlag(8);
						hero.moveFlags |= 0x1000000;
						hero.moveFlags &= ~0x20;
						break swing;
					}

					// climb up or down the rope
					if (hero.ropeClimbable && (Input.isPressed(1) || Input.isHeld(1))) {
						// Climbing up shortens the rope by 2 per tick but never below 5 pixels;
						// climbing down lengthens it by 5, and reaching ropeLength drops the hero
						// off the rope.
						hero.hangLength -= 2;

						if (hero.hangLength < 5)
							hero.hangLength = 5;

						if (hero.animId != STATE_ANIMS[26][3]) {
							hero.setAnim(STATE_ANIMS[26][3]);
							hero.animation.clearFlag(8);
						}
					}

					if (hero.ropeClimbable && (Input.isPressed(2) || Input.isHeld(2))) {
						hero.hangLength += 5;

						if (hero.animId != STATE_ANIMS[26][4]) {
							hero.setAnim(STATE_ANIMS[26][4]);
							hero.animation.clearFlag(8);
						}

						// Reaching ropeLength drops the hero off with the fall animation.
						if (hero.hangLength >= hero.ropeLength) {
							hero.tryFall();
							hero.moveBy(STATE_ANIMS[6][2], -1, 3);
							hero.moveFlags |= 0x1000000;
							hero.moveFlags &= ~0x20;
							break swing;
						}
					}

					if (Input.isHeld(4) && hero.canBounceLeft) {
						if (hero.animId != STATE_ANIMS[26][1]) {
							hero.setAnim(STATE_ANIMS[26][1]);
							hero.setStateFlag(8);
						}
						// The first push from rest starts a fresh swing with speed 8 and a
						// negative nudge; later pushes either grow a leftward speed by half its
						// size or add 4, so repeated pushes pump the swing. canBounceLeft blocks
						// another push until updateSwing reopens it.
						if (hero.swingDone) {
							hero.swingSpeed = 8;
							hero.swingDone = false;
							hero.swingLeft = true;
							hero.centrePending = false;
							hero.swingNudge = -hero.swingAccel;
						} else if (hero.swingSpeed <= 0)
							hero.swingSpeed -= Math.abs(hero.swingSpeed / 2);
						else
							hero.swingSpeed += 4;
						hero.canBounceLeft = false;
					}
					if (Input.isHeld(8) && hero.canBounceRight) {
						if (hero.animId != STATE_ANIMS[26][2]) {
							hero.setAnim(STATE_ANIMS[26][2]);
							hero.setStateFlag(8);
						}
						// Mirror of the left push: starts at -8 with a positive nudge, or pumps
						// the current speed.
						if (hero.swingDone) {
							hero.swingSpeed = -8;
							hero.swingDone = false;
							hero.swingLeft = false;
							hero.centrePending = false;
							hero.swingNudge = hero.swingAccel;
						} else if (hero.swingSpeed >= 0)
							hero.swingSpeed += Math.abs(hero.swingSpeed / 2);
						else
							hero.swingSpeed -= 4;
						hero.canBounceRight = false;
					}
					// updateSwing moves the angle before the position is recomputed from it.
					hero.updateSwing();
					// Rope position is the anchor plus a point on a circle of radius hangLength
					// pixels (shifted into 8.8 fixed point) at the current swing angle.
					int offsetX = game.GameUtils.scaledCos(hero.hangLength << 8, hero.angle);
					int offsetY = game.GameUtils.scaledSin(hero.hangLength << 8, hero.angle);
					hero.posX = hero.anchorX + offsetX;
					hero.posY = hero.anchorY + offsetY;
				}

				hero.fireShot();
				break;
			}

			case 28: {
				if (hero.animation.hasFlag(4)) {
					// A grenade throw returns to the crouch with animation 9 when it began from a
					// crouch, and to idle otherwise.
					if (hero.prevAction == 9) {
						hero.setState(hero.prevAction, -1, false);
						hero.setAnim(9);
					} else {
						hero.setState(0, -1, true);
					}
				}
				hero.fireShot();
				break;
			}

			case 29: {
				// The swap animation returns to idle once it finishes, whichever animation it is.
				boolean finished = hero.animation.hasFlag(4);
				if (hero.animId == STATE_ANIMS[29][0]) {
					if (finished)
						hero.setState(0, -1, true);
				} else if (finished) {
					hero.setState(0, -1, true);
				}
				break;
			}

			default:
				break;
			}
			// These contact flags last one tick; the next tick's handlers see them false unless
			// they are set again in between.
			hero.onRail = false;
			hero.touchingRope = false;
			hero.wallHit = false;
			// Scenes 2 and 23 skip movement; 23 is also the scene switched to on death and on
			// leaving the map.
			if (game.MainGameCanvas.currentScene == 2 || game.MainGameCanvas.currentScene == 23)
				return false;
			// Movement, collisions, the out-of-map check and the camera clamp come after the state
			// handler, so its velocity changes apply this tick.
			move();
			checkCollisions();
			if (outOfMap)
				game.MainGameCanvas.switchScene(23);
			if (Camera.boundsEnabled)
				clampToRect(Camera.viewRect);
		}
		return true;
	}

	/**
	 * Draws popups and the bubble at screen coordinates, then the animation at the hero's pixel
	 * position; nothing is drawn before an animation exists.
	 */
	public final void draw(Graphics g) {

		if (animation == null) {
			return;
		}
		drawPopups(g, (posX >> 8) - Camera.cameraX, (posY >> 8) - Camera.cameraY);
		paintBubble(g);
		// blink while invulnerable
		if (invincibleTimer <= 0 || invincibleTimer % 2 == 0) {
			// While invincibleTimer is positive, odd values skip painting; for example the hero is
			// drawn at 12 and hidden at 11.
			animation.setPosition(posX >> 8, posY >> 8);
			animation.paint(g, null);
		}
	}

	public final byte[][] getStateKeys() {
		return (new byte[][] {

			Actor.stateProps, new byte[0]

		});
	}

	/**
	 * Finishes a stand-up or climb-up. It picks the stand animation, or [22][0] after [9][7],
	 * refreshes contacts, and then stays crouched in state 9 if the head is blocked, otherwise
	 * enters state 22 or idle.
	 */
	private void resolveLanding() {

		if (lastAction == 15)
			moveBy(StateIds.STATE_ANIMS[0][0], 8, -1);
		if (animId == StateIds.STATE_ANIMS[9][7]) {
			setAnim(StateIds.STATE_ANIMS[22][0]);
		} else {
			setAnim(StateIds.STATE_ANIMS[0][0]);
		}
		getBoxAt(1, Actor.tmpRectA);
		// Contacts are refreshed with the new animation's box before blockedAbove is read.
		updateContacts(Actor.tmpRectA, getFacing());
		if (blockedAbove) {
			setState(9, -1, true);
		} else {
			if (animId == StateIds.STATE_ANIMS[22][0]) {
				setState(22, -1, true);
				startAnim(animId, 1, 1);
			} else {
				setState(0, -1, true);
			}
		}
	}

	/**
	 * Counts actionTimer on every call, then grabs a ladder above into state 14 at the grab point,
	 * unless the hero has just come from state 14.
	 */
	private boolean tryGrabAbove() {

		actionTimer++;

		if (ladderAbove && prevAction != 14) {
			posX = grabX;
			posY = grabY;
			setState(14, -1, true);
			return true;
		}

		return false;
	}

	/**
	 * Down with a ladder below moves the hero to the grab point and starts the climb-over
	 * animation moving down at 1536 (6 pixels per tick), with animation flag 10 set.
	 */
	private boolean tryClimbDown() {
		if (Input.isPressed(2)) {
			if (ladderBelow) {
				posX = grabX;
				posY = grabY;
				setState(24, 10, false);
				setAnim(StateIds.STATE_ANIMS[24][2]);
				velY = 1536;
				return true;
			}
		}

		return false;
	}

	/**
	 * Advances the rope swing one tick: swingSpeed is the per-tick change of angle,
	 * swingNudge nudges it, and angle stays clamped to 0..128 with 64 as the hanging-straight
	 * position. Does nothing once swingDone is set.
	 */
	public final void updateSwing() {
		if (swingDone) {
			return;
		}
		// When swingSpeed has crossed zero against the current swing side, the swing reverses:
		// direction flips, the speed restarts from zero and both bounce inputs are allowed again.
		if ((!swingLeft && swingSpeed >= 0) || (swingLeft && swingSpeed <= 0)) {
			swingLeft = !swingLeft;
			swingSpeed = 0;
			centrePending = true;
			canBounceRight = true;
			canBounceLeft = true;
		} else if (((swingLeft && angle >= 64) || (!swingLeft && angle <= 64)) && centrePending) {
			// the swing has died down: come to rest
			if (Math.abs(swingSpeed) <= 2) {
				swingDone = true;
				swingSpeed = 0;
				if (lastAction == 26) {
					posX = anchorX;
				}
				canBounceRight = true;
				canBounceLeft = true;
				return;
			}
			swingNudge = -swingNudge;
			centrePending = false;
			angle = 64;
		}
		// Example entering from setAction with facing -1 (speed 8, nudge 2, angle 64): the first
		// tick takes the centre branch and flips the nudge to -2, then speed runs 6, 4, 2, 0 while
		// angle goes 70, 74, 76, 76, and the next tick reverses.
		swingSpeed += swingNudge;
		// Caps the per-tick step at maxSwingSpeed both ways, e.g. a speed of 17 becomes 15 and -20
		// becomes -15.
		if (Math.abs(swingSpeed) >= maxSwingSpeed)
			swingSpeed = swingSpeed <= 0 ? -maxSwingSpeed : maxSwingSpeed;
		angle += swingSpeed;
		if (angle < 0) {
			angle = 0;
		} else if (angle > 128) {
			angle = 128;
		}
	}

	/**
	 * Key 16 throws a grenade while stats[37] is above zero. Standing or walking enters state 28
	 * with its default animation. Jumping and crouching enter state 28 with their own throw
	 * animation, spending a grenade only when that animation is not already playing. Returns true
	 * for stand, walk and jump, and false after a crouched throw so the crouch handler continues.
	 */
	private boolean tryGrenade() {
		if (Input.isPressed(16)) {
			if (stats[37] <= 0) {
				return false;
			}
			switch (lastAction) {
			case 0:
			case 1:
				setState(28, -1, true);
				stats[37]--;
				return true;
			case 6:
				if (animId != STATE_ANIMS[6][11]) {
					setState(28, -1, false);
					setAnim(STATE_ANIMS[6][11]);
					stats[37]--;
				}
				return true;
			case 9:
				if (animId != STATE_ANIMS[9][8]) {
					setState(28, -1, false);
					setAnim(STATE_ANIMS[9][8]);
					stats[37]--;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Fires a shot when the effect box for this frame is non-empty: it adds the effect sprite,
	 * throws a shell casing and spends ammo.
	 */
	private void fireShot() {
		getAltBox(2, Actor.tmpRectA);
		// Equal corners mean a zero-size box, so this frame fires nothing.
		if (Actor.tmpRectA[0] == Actor.tmpRectA[2] && Actor.tmpRectA[1] == Actor.tmpRectA[3])
			return;
		int effectId = getFrameOffset();
		// The bullet starts at the box's right and bottom offsets from the hero's pixel position,
		// and the facing flag is passed along.
		game.MainGameCanvas.bulletManager.spawnBullets(SpriteIds.effects[effectId], (posX >> 8) + Actor.tmpRectA[2], (posY >> 8) + Actor.tmpRectA[3],
				hasFlag(-2147483647), (short) 1);
		short casingType = getAttr(16400);
		Actor casing = null;
		getBoxAt(2, Actor.tmpRectA);
		// The casing spawns at the centre of box 2, in position units.
		casing = Actor.spawn(casingType, (Actor.tmpRectA[0] + Actor.tmpRectA[2]) / 2 << 8, (Actor.tmpRectA[1] + Actor.tmpRectA[3]) / 2 << 8, false);
		casing.drawLayer = 100;
		// randomInt(0, 2) picks one of three horizontal speeds (180, 256 or 512), mirrored by
		// facing; every casing gets the same upward kick of -768 and gravity of 512.
		int speedPick = game.GameUtils.randomInt(0, 2);
		if (!hasFlag(-2147483647)) {
			if (speedPick == 1) {
				casing.velX = -256;
			} else if (speedPick == 2) {
				casing.velX = -512;
			} else {
				casing.velX = -180;
			}
		} else {
			if (speedPick == 1) {
				casing.velX = 256;
			} else if (speedPick == 2) {
				casing.velX = 512;
			} else {
				casing.velX = 180;
			}
		}
		casing.velY = -768;
		casing.accY = 512;
		// spend ammo and fall back to the default weapon when it runs out
		if (lastAction != 28) {
			// Nothing is spent during a grenade throw. When ammo for sprite 7 or 8 reaches zero,
			// the hero falls back to sprite 0 in slot 0 through state 29; for example,
			// inventory[1] at 1 becomes 0 and triggers it.
			if (spriteId == 7) {
				if (inventory[1] > 0)
					inventory[1]--;
				if (inventory[1] == 0) {
					animId = 4;
					spriteId = 0;
					game.MainGameCanvas.weaponSlot = 0;
					setState(29, -1, true);
				}
			}
			if (spriteId == 8) {
				if (inventory[2] > 0)
					inventory[2]--;
				if (inventory[2] == 0) {
					animId = 4;
					spriteId = 0;
					game.MainGameCanvas.weaponSlot = 0;
					setState(29, -1, true);
				}
			}
		}
	}

	/**
	 * Runs Actor.performAttack directly; the public override does the same.
	 */
	private void superPerformAttack() {
		super.performAttack();
	}

}
