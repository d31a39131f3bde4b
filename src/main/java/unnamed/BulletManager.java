/*
 * Keeps a fixed pool of bullets, each a row of shorts, and moves, collides, damages, draws and
 * frees them. spawnBullets copies pattern rows from SpriteIds.bulletPatterns into free slots and
 * sets a start velocity from a whole-degree angle and a speed through the sine and tangent tables.
 * The static update then steps each live bullet by its movement type, tests tile hits with
 * castToBox and hits on actors or the player with applyBulletDamage, and frees bullets that leave
 * the camera view. drawBullets counts down each bullet's start delay, so update moves a bullet
 * only after drawing has brought that delay to zero. Bullets and effects share one lazily built
 * Animation and the static scratch boxes.
 */
package unnamed;

import game.Debug;
import game.GameUtils;
import game.MainGameCanvas;
import javax.microedition.lcdui.Graphics;

public final class BulletManager {

    /**
     * Pool of 100 slots. Index 22 marks a live slot, 0 is the movement type (-1 once exploding), 1
     * the animation set, 2 the action, 3 damage, 4 angle, 5 speed, 6 the impact action, 7 and 8
     * acceleration, 9 and 10 the spawn offset, 11 flags, 12 the start delay, 13 and 14 position,
     * 15 and 16 velocity, 19 frame, 20 frame tick, 21 mirror, 23 owner, 24 a per-type counter or
     * target, 25 base action, 26 homing phase, 27 loop flag and 28 the wall test flag.
     */
    private static short[][] bullets;
    /**
     * Scratch boxes laid out as left, top, right, bottom; computeBulletBox overwrites the box it
     * is given on each call, so a caller must read hitBox before the next call.
     */
    private static short[] hitBox;
    private static short[] tmpBox;
    public static short[] savedBox;
    private static short[][] effects;
    /**
     * Built from the first bullet's animation set and then reused for every bullet and effect;
     * each of them sets its own action, frame and position before it is drawn.
     */
    public static Animation bulletSprite;

    /**
     * Fifteen angles in groups of three; a match at index k picks direction k / 3, which gives 0
     * for up, 1 for the upper diagonals, 2 for sideways, 3 for the lower diagonals and 4 for down.
     */
    private static short[] angleSteps;
    /**
     * Indexed by whole degrees 0 to 90; callers shift the products right by 20, so each entry acts
     * as a fraction scaled by 2 to the 20th.
     */
    private static final int[] sinTable;
    /**
     * The last entry is Integer.MAX_VALUE, so findAngleIndex can bracket every non-negative slope.
     */
    private static final int[] tanTable;

    static {
        BulletManager.bullets = new short[100][36];
        BulletManager.hitBox = new short[4];
        BulletManager.tmpBox = new short[4];
        BulletManager.savedBox = new short[4];
        BulletManager.effects = new short[20][13];
        BulletManager.angleSteps = new short[]{90, 90, 90, 45, 135, 135, 0, 180, 360, 225, 315, 315, 270, 270, 270};
        sinTable = new int[]{0, 18300, 36594, 54878, 73144, 91389, 109606, 127789, 145933, 164033,
                182083, 200077, 218011, 235878, 253673, 271391, 289026, 306573, 324027, 341382, 358634,
                375776, 392803, 409711, 426494, 443147, 459665, 476043, 492276, 508359, 524287,
                540056, 555660, 571095, 586356, 601438, 616337, 631048, 645567, 659890, 674011,
                687927, 701634, 715127, 728402, 741455, 754282, 766879, 779243, 791370, 803255,
                814896, 826289, 837430, 848315, 858943, 869308, 879409, 889242, 898805, 908093,
                917105, 925837, 934288, 942453, 950332, 957921, 965219, 972222, 978930, 985339,
                991448, 997255, 1002758, 1007955, 1012846, 1017428, 1021701, 1025662, 1029310, 1032645,
                1035666, 1038371, 1040760, 1042831, 1044585, 1046021, 1047138, 1047937, 1048416, 1048576};
        tanTable = new int[]{0, 18302, 36617, 54953, 73323, 91738, 110209, 128748, 147367, 166078, 184892, 203822,
                222881, 242082, 261439, 280965, 300674, 320581, 340702, 361053, 381650, 402510, 423652, 445094,
                466856, 488959, 511424, 534276, 557537, 581235, 605395, 630048, 655223, 680953, 707273, 734220,
                761835, 790158, 819237, 849120, 879859, 911513, 944142, 977812, 1012598, 1048575, 1085832, 1124460,
                1164561, 1206248, 1249644, 1294883, 1342116, 1391507, 1443241, 1497521, 1554577, 1614665, 1678072, 1745123,
                1816186, 1891681, 1972084, 2057946, 2149899, 2248678, 2355140, 2470290, 2595316, 2731633, 2880938, 3045285,
                3227185, 3429737, 3656819, 3913338, 4205608, 4541881, 4933162, 5394455, 5946770, 6620448, 7461005, 8539966,
                9976534, 11985278, 14995335, 20008021, 30027287, 60072878, Integer.MAX_VALUE};
    }

    /**
     * Bullets that spawn outside the view are freed at once, and every bullet not owned by 2 gets
     * an immediate hit test, so a bullet born inside a target hurts it on this call.
     */
    public final void spawnBullets(final short[][] patterns, int originX, int originY, final boolean flipped, final short owner) {
    /*
     * Spawn the bullets of each listed pattern into free slots of the bullet pool
     *
     * Parameters:
     *   patterns = rows whose first entry selects a bullet pattern definition
     *   originX = x position of the origin
     *   originY = y position of the origin
     *   flipped = mirror the pattern horizontally
     *   owner = bullet owner (0 hurts the player, 1 hurts other actors, 2 never hurts)
     */
        Debug.assertTrue(patterns != null && patterns.length > 0, "\u5b50\u5f39\u7ec4\u4e3anull\uff0c\u6216\u957f\u5ea6\u4e3a0\uff01\uff01");
        for (int i = 0; i < patterns.length; ++i) {
            int spawned = 0;
            // Each pattern fills as many free slots as its definition has entries, lowest slot
            // first; if the scan reaches the end of the pool, the rest of that pattern is dropped,
            // and the next pattern scans again from slot 0.
            for (int patternLength = SpriteIds.bulletPatterns[patterns[i][0]].length, slotIndex = 0; slotIndex < BulletManager.bullets.length && spawned < patternLength; ++slotIndex) {
                if (BulletManager.bullets[slotIndex][22] == 0) {
                    final short[] source = SpriteIds.bulletPatterns[patterns[i][0]][spawned];
                    final short[] bullet = BulletManager.bullets[slotIndex];
                    // Only the first 14 fields come from the pattern; the runtime fields are set
                    // below. Damage is doubled on the way in, so a pattern damage of 5 becomes 10.
                    System.arraycopy(source, 0, bullet, 0, 14);
                    bullet[3] <<= 1;
                    bullet[11] = source[11];
                    bullet[28] = (short) ((bullet[11] & 0x20) >> 5);
                    bullet[27] = (short) ((bullet[11] & 0x10) >> 4);
                    // Mirroring reflects the angle about the vertical, so 30 degrees becomes 150,
                    // and the x acceleration and x offset change sign.
                    if (flipped) {
                        bullet[4] = (short) (180 - bullet[4]);
                        bullet[7] = (short) (-bullet[7]);
                        bullet[9] = (short) (-bullet[9]);
                    }
                    // The start position is the origin plus the pattern offset, taken after any
                    // mirroring.
                    bullet[13] = (short) (originX + bullet[9]);
                    bullet[14] = (short) (originY + bullet[10]);
                    // Determine bullet trajectory based on the movement type
                    if (bullet[0] == 0 || bullet[0] == 3 || bullet[0] == 4
                            || bullet[0] == 5 || bullet[0] == 7
                            || bullet[0] == 8 || bullet[0] == 9) {
                        // Types 0, 3, 4, 5, 7, 8, 9: initial velocity from the pattern angle
                        final short angle = bullet[4];
                        // With speed 8 and angle 45, angleToOffset gives the velocity (5, -5),
                        // which is up and to the right because screen y grows downward.
                        final int[] angleToOffset = angleToOffset(bullet[5], angle);
                        bullet[15] = (short) angleToOffset[0];
                        bullet[16] = (short) angleToOffset[1];
                    } else if (bullet[0] == 1 || bullet[0] == 2) {
                        // Types 1, 2: aimed at player
                        final int angleBetween = angleBetween(bullet[13], bullet[14],
                                MainGameCanvas.player.posX >> 8,
                                (MainGameCanvas.player.posY >> 8) - 17);
                        final int[] angleToOffset2 = angleToOffset(bullet[5], angleBetween);
                        bullet[15] = (short) angleToOffset2[0];
                        bullet[16] = (short) angleToOffset2[1];
                    } else if (bullet[0] == 6 && MainGameCanvas.currentScene == 4) {
                        // Type 6: homing bullet, sprite sequence chosen by direction
                        final short angle = bullet[4];
                        // -1 means no homing target yet; the homing phase of update later stores
                        // an actor slot here.
                        bullet[24] = -1;
                        final int[] angleToOffset3 = angleToOffset(bullet[5], angle);
                        bullet[15] = (short) angleToOffset3[0];
                        bullet[16] = (short) angleToOffset3[1];
                        bullet[21] = (short) ((bullet[15] < 0) ? 1 : 0);
                        // The pattern's action is kept as the base of five direction actions; for
                        // example, angle 130 lies within 23 of 135 at index 4, so the action
                        // becomes base + 1.
                        bullet[25] = bullet[2];
                        int dirIndex = 0;
                        for (int k = 0; k < BulletManager.angleSteps.length; ++k) {
                            if (Math.abs(angle - BulletManager.angleSteps[k]) <= 23) {
                                dirIndex = k / 3;
                                break;
                            }
                        }
                        bullet[2] = (short) (bullet[25] + dirIndex);
                        bullet[26] = 0;
                    }
                    // For types 4 and 5 the counter keeps the initial y velocity, which their
                    // update cases compare against; type 6 keeps its -1 target marker.
                    if (bullet[0] == 4 || bullet[0] == 5) {
                        bullet[24] = bullet[16];
                    } else if (bullet[0] != 6) {
                        bullet[24] = 0;
                    }
                    bullet[19] = 0;
                    bullet[20] = 0;
                    // The mirror flag follows the spawn's flip, overriding the value set for type
                    // 6 above.
                    bullet[21] = (short) (flipped ? 1 : 0);
                    bullet[22] = 1;
                    bullet[23] = owner;
                    final short animId = bullet[1];
                    final AnimSet animSet = ActorData.animSets[animId];
                    // The shared sprite is created only once, so later bullets reuse it with their
                    // own action.
                    if (BulletManager.bulletSprite == null) {
                        BulletManager.bulletSprite = new Animation(animSet, bullet[13], bullet[14]);
                    }
                    BulletManager.bulletSprite.setAction(bullet[2]);
                    Debug.assertTrue(animSet != null, "\u5b50\u5f39\u52a8\u753b\u7a7a");
                    // Only whether either of the two stored values is nonzero matters later,
                    // because isBulletInView uses that to choose between a box test and a point
                    // test.
                    final short[] frameBox = BulletManager.bulletSprite.loadFrameParts((byte) 1, bullet[2], bullet[19]);
                    bullet[18] = frameBox[0];
                    bullet[17] = frameBox[1];
                    if (!isBulletInView(bullet)) {
                        removeBullet(bullet, false);
                    }
                    if (bullet[23] != 2) {
                        applyBulletDamage(bullet);
                    }
                    ++spawned;
                }
            }
        }
    }

    /**
     * Moves every live bullet whose start delay is done and then tests damage and view for it; the
     * slot index also serves as the homing link stored in actor.homingBullet.
     */
    public static final void update() {
        for (int slot = 0; slot < BulletManager.bullets.length; ++slot) {
            if (BulletManager.bullets[slot][22] != 0 && BulletManager.bullets[slot][12] <= 0) {
                final short[] bullet = BulletManager.bullets[slot];
                // Exploding bullets (type -1) stand still, and so do bullets with zero damage
                // unless they are owned by 2.
                if (bullet[22] != 0 && bullet[0] != -1 && (bullet[3] != 0 || bullet[23] == 2)) {
                    --bullet[12];
                    if (bullet[12] <= 0) {
                        int hitSide = 0;
                        Actor actor = null;
                        // In scene 4, a bullet with wall tests on, of any type except 3, explodes
                        // at the first blocking tile on this step's path; type 3 bounces in its
                        // own case instead.
                        if (bullet[22] == 1 && bullet[28] == 1 && bullet[0] != 3
                                && MainGameCanvas.currentScene == 4 && castToBox(bullet) >= 0) {
                            removeBullet(bullet, true);
                        } else {
                            switch (bullet[0]) {
                                // Straight flight with constant acceleration: the position takes
                                // the old velocity, then the velocity takes the acceleration. Type
                                // 1 was aimed once at spawn and afterwards flies like type 0.
                                case 0:
                                case 1:
                                case 7:
                                case 8:
                                case 9: {
                                    bullet[13] += bullet[15];
                                    bullet[14] += bullet[16];
                                    bullet[15] += bullet[7];
                                    bullet[16] += bullet[8];
                                    break;
                                }
                                case 2: {
                                    // Re-aims at the player on every step, so the velocity always
                                    // has the full speed toward the aim point.
                                    final int angleBetween = angleBetween(bullet[13], bullet[14], MainGameCanvas.player.posX >> 8, (MainGameCanvas.player.posY >> 8) - 17);
                                    final int[] angleToOffset = angleToOffset(bullet[5], angleBetween);
                                    bullet[15] = (short) angleToOffset[0];
                                    bullet[16] = (short) angleToOffset[1];
                                    bullet[13] += bullet[15];
                                    bullet[14] += bullet[16];
                                    // The counter starts at 0, so the switch to type 0 happens on
                                    // the 16th update; after that the last aim is kept and
                                    // acceleration applies.
                                    final short oldCounter = bullet[24];
                                    bullet[24] = (short) (oldCounter + 1);
                                    // Stop aiming after a while and fly straight on
                                    if (oldCounter >= 15) {
                                        bullet[0] = 0;
                                        break;
                                    }
                                    break;
                                }
                                case 3: {
                                    bullet[13] += bullet[15];
                                    bullet[14] += bullet[16];
                                    bullet[15] += bullet[7];
                                    bullet[16] += bullet[8];
                                    // castToBox has already snapped the position onto the tile
                                    // edge. Sides 1 and 3 come from vertical motion and 0 and 2
                                    // from horizontal motion; the hit component reverses at half
                                    // size (vy 6 becomes -3) and the other component halves.
                                    if (bullet[22] == 1 && bullet[28] == 1) {
                                        // Bounce off the wall that was hit, losing half the speed
                                        if ((hitSide = castToBox(bullet)) == 3 || hitSide == 1) {
                                            if (bullet[16] != 0) {
                                                bullet[16] = (short) (-bullet[16] / 2);
                                                bullet[14] += bullet[16];
                                                bullet[15] /= 2;
                                                ++bullet[24];
                                                break;
                                            }
                                            break;
                                        }
                                        if (hitSide == 0 || hitSide == 2) {
                                            if (bullet[15] != 0) {
                                                bullet[15] = (short) (-bullet[15] / 2);
                                                bullet[13] += bullet[15];
                                                bullet[16] /= 2;
                                                ++bullet[24];
                                                break;
                                            }
                                            break;
                                        }
                                    }
                                    // The fourth bounce ends the bullet with its impact sequence.
                                    if (bullet[24] >= 4) {
                                        removeBullet(bullet, true);
                                        break;
                                    }
                                    break;
                                }
                                case 4: {
                                    bullet[13] += bullet[15];
                                    bullet[14] += bullet[16];
                                    bullet[15] += bullet[7];
                                    bullet[16] += bullet[8];
                                    // Wave motion: the y acceleration reverses once the y velocity
                                    // points the same way as the acceleration and has grown back
                                    // to its initial size. For example, with a start vy of -4 and
                                    // ay of 1, vy climbs to 4, then ay becomes -1 and vy drops to
                                    // 3.
                                    if ((bullet[16] ^ bullet[8]) > 0 && Math.abs(bullet[16]) >= Math.abs(bullet[24])) {
                                        bullet[8] = (short) (-bullet[8]);
                                        bullet[16] += bullet[8];
                                        break;
                                    }
                                    break;
                                }
                                case 5: {
                                    bullet[13] += bullet[15];
                                    bullet[14] += bullet[16];
                                    bullet[15] += bullet[7];
                                    bullet[16] += bullet[8];
                                    // Once the y velocity's sign differs from the initial one,
                                    // vertical motion stops and the bullet flies level at full
                                    // speed in its current x direction; if the x velocity was 0 it
                                    // goes left.
                                    if ((bullet[24] ^ bullet[16]) < 0) {
                                        bullet[16] = 0;
                                        bullet[8] = 0;
                                        final short oldVelX = bullet[15];
                                        final int newVelX = (oldVelX > 0) ? bullet[5] : (-bullet[5]);
                                        bullet[15] = (short) newVelX;
                                        break;
                                    }
                                    break;
                                }
                                case 6: {
                                    if (MainGameCanvas.currentScene == 4) {
                                        // Phase counter: five steps of plain accelerated flight,
                                        // then one step that drops acceleration, sets the speed
                                        // from GameUtils.distance of the velocity and points the
                                        // velocity along +x, then homing on every later step.
                                        if (bullet[26] < 5) {
                                            ++bullet[26];
                                            bullet[13] += bullet[15];
                                            bullet[14] += bullet[16];
                                            bullet[15] += bullet[7];
                                            bullet[16] += bullet[8];
                                        } else if (bullet[26] == 5) {
                                            ++bullet[26];
                                            bullet[8] = 0;
                                            bullet[7] = 0;
                                            bullet[5] = (short) GameUtils.distance(bullet[15], bullet[16]);
                                            bullet[15] = bullet[5];
                                            bullet[16] = 0;
                                        } else {
                                            // Keep the current target while it is still tracked by this slot
                                            if (bullet[24] >= 0 && MainGameCanvas.actors[bullet[24]].homingBullet == slot) {
                                                actor = MainGameCanvas.actors[bullet[24]];
                                            } else if ((actor = Actor.findNearestEnemy(200, bullet[13], bullet[14])) != null) {
                                                bullet[24] = (short) actor.slot;
                                                actor.homingBullet = slot;
                                            } else {
                                                bullet[24] = -1;
                                            }
                                            if (actor != null) {
                                                actor.getBoxAt(1, Actor.tmpRectA);
                                                // Aims at the centre of the target's box 1.
                                                int targetAngle = angleBetween(bullet[13], bullet[14], Actor.tmpRectA[0] + Actor.tmpRectA[2] >> 1, Actor.tmpRectA[1] + Actor.tmpRectA[3] >> 1);
                                                final short velX = bullet[15];
                                                final short velY = bullet[16];
                                                int heading = 0;
                                                // Derives the current heading from the velocity in
                                                // the same way that angleBetween derives an angle
                                                // from two points.
                                                if (velX != 0 && velY != 0) {
                                                    final int slope = Math.abs((velY << 20) / velX);
                                                    heading = findAngleIndex(slope);
                                                    if (velX < 0 && velY < 0) {
                                                        heading = 180 - heading;
                                                    } else if (velX < 0 && velY > 0) {
                                                        heading += 180;
                                                    } else if (velX > 0 && velY > 0) {
                                                        heading = 360 - heading;
                                                    }
                                                } else if (velX == 0) {
                                                    heading = ((velY > 0) ? 270 : 90);
                                                } else if (velY == 0) {
                                                    heading = ((velX > 0) ? 0 : 180);
                                                }
                                                // Turn at most 45 degrees toward the target per step
                                                if (Math.abs(targetAngle - heading) > 45 && Math.abs(targetAngle - heading) < 315) {
                                                    if (Math.abs(targetAngle - heading) <= 180) {
                                                        targetAngle = heading + ((targetAngle > heading) ? 45 : -45);
                                                    } else {
                                                        targetAngle = heading + ((targetAngle > heading) ? -45 : 45);
                                                    }
                                                }
                                                // Brings the angle back into 0..360, which
                                                // angleToOffset and the direction lookup need.
                                                if (targetAngle < 0) {
                                                    targetAngle += 360;
                                                } else if (targetAngle > 360) {
                                                    targetAngle -= 360;
                                                }
                                                final int[] angleToOffset2 = angleToOffset(bullet[5], targetAngle);
                                                bullet[15] = (short) angleToOffset2[0];
                                                bullet[16] = (short) angleToOffset2[1];
                                                // Picks the direction action for the new angle, as
                                                // at spawn.
                                                int dirIndex = 0;
                                                for (int l = 0; l < BulletManager.angleSteps.length; ++l) {
                                                    if (Math.abs(targetAngle - BulletManager.angleSteps[l]) <= 23) {
                                                        dirIndex = l / 3;
                                                        break;
                                                    }
                                                }
                                                bullet[2] = (short) (bullet[25] + dirIndex);
                                                bullet[21] = (short) ((bullet[15] < 0) ? 1 : 0);
                                            }
                                            // Moves after steering; with no target the bullet
                                            // keeps flying straight at its last velocity.
                                            bullet[13] += bullet[15];
                                            bullet[14] += bullet[16];
                                        }
                                        break;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                // The damage and view checks run for each slot whose delay is done, even when the
                // movement block above was skipped.
                if (BulletManager.bullets[slot][23] != 2) {
                    applyBulletDamage(BulletManager.bullets[slot]);
                }
                if (BulletManager.bullets[slot][22] == 1 && !isBulletInView(BulletManager.bullets[slot])) {
                    removeBullet(BulletManager.bullets[slot], false);
                }
            }
        }
    }

    /**
     * Checks this step's path against the tile map in sub-steps, using the bullet's current frame
     * box. Moving in x, it returns 2 for a blocking tile at the box's top row and 0 at its bottom
     * row; moving in y, it returns 3 for the left column and 1 for the right. It returns -1 with
     * no hit or when wall tests are off, and on a hit it snaps the position onto the tile edge.
     */
    private static int castToBox(final short[] bullet) {
        if (bullet[28] == 0) {
            return -1;
        }
        final short dirX = bullet[15];
        final short dirY = bullet[16];
        short probeX = bullet[13];
        short probeY = bullet[14];
        // When mirrored, the box's left and right edges swap roles as the leading edge.
        int mirrored = ((bullet[21] == 1) ? 1 : 0);
        computeBulletBox(bullet, BulletManager.hitBox);
        // A zero-size box cannot touch tiles, so the test is skipped.
        if (BulletManager.hitBox[0] == BulletManager.hitBox[2] && BulletManager.hitBox[1] == BulletManager.hitBox[3]) {
            System.out.println("BOX is null");
            return -1;
        }
        // Splits the move so each sub-step is about 16 or less, one tile. For example, velocity
        // (40, 10) gives 3 sub-steps with offsets growing by 13 and 3.
        final int stepsX = Math.abs(bullet[15]) / 16 + 1;
        final int stepsY = Math.abs(bullet[16]) / 16 + 1;
        int steps = 0;
        short stepX;
        short stepY;
        if ((steps = ((stepsX >= stepsY) ? stepsX : stepsY)) > 1) {
            stepX = (short) (bullet[15] / steps);
            stepY = (short) (bullet[16] / steps);
        } else {
            stepX = bullet[15];
            stepY = bullet[16];
        }
        for (int i = 0; i < steps; ++i) {
            if (dirX != 0) {
                if (dirX > 0) {
                    probeX = (short) (stepX + ((mirrored != 0) ? BulletManager.hitBox[0] : BulletManager.hitBox[2]));
                } else if (dirX < 0) {
                    probeX = (short) (stepX + ((mirrored != 0) ? BulletManager.hitBox[2] : BulletManager.hitBox[0]));
                }
                final short topY = BulletManager.hitBox[1];
                final int col = probeX / 16;
                final int topRow = topY / 16;
                if (Actor.isBlockingType(MainGameCanvas.worldMap.tileSet.getTile(col, topRow))) {
                    if (dirX > 0) {
                        // Tiles are 16 units wide, so col << 4 is the tile's left edge for
                        // rightward motion and (col + 1) << 4 is its right edge for leftward
                        // motion.
                        bullet[13] = (short) (col << 4);
                    } else if (dirX < 0) {
                        bullet[13] = (short) (col + 1 << 4);
                    }
                    return 2;
                }
                probeY = BulletManager.hitBox[3];
                final int bottomRow = probeY / 16;
                if (Actor.isBlockingType(MainGameCanvas.worldMap.tileSet.getTile(col, bottomRow))) {
                    if (dirX > 0) {
                        bullet[13] = (short) (col << 4);
                    } else if (dirX < 0) {
                        bullet[13] = (short) (col + 1 << 4);
                    }
                    return 0;
                }
            }
            if (dirY != 0) {
                if (dirY > 0) {
                    probeY = (short) (stepY + BulletManager.hitBox[3]);
                } else if (dirY < 0) {
                    probeY = (short) (stepY + BulletManager.hitBox[1]);
                }
                final short leftX = BulletManager.hitBox[0];
                final int leftCol = leftX / 16;
                final int row = probeY / 16;
                if (Actor.isBlockingType(MainGameCanvas.worldMap.tileSet.getTile(leftCol, row))) {
                    if (dirY > 0) {
                        // The same snapping is used for rows: the top edge of the tile when moving
                        // down, its bottom edge when moving up.
                        bullet[14] = (short) (row << 4);
                    } else if (dirY < 0) {
                        bullet[14] = (short) (row + 1 << 4);
                    }
                    return 3;
                }
                probeX = BulletManager.hitBox[2];
                final int rightCol = probeX / 16;
                if (Actor.isBlockingType(MainGameCanvas.worldMap.tileSet.getTile(rightCol, row))) {
                    if (dirY > 0) {
                        bullet[14] = (short) (row << 4);
                    } else if (dirY < 0) {
                        bullet[14] = (short) (row + 1 << 4);
                    }
                    return 1;
                }
            }
            stepX += bullet[15] / steps;
            stepY += bullet[16] / steps;
        }
        return -1;
    }

    /**
     * With explode true and an impact action present, the bullet stays live as a motionless,
     * harmless type -1 that plays that action once and is freed by drawBullets at its end.
     * Otherwise the slot is freed at once.
     */
    private static void removeBullet(final short[] bullet, final boolean explode) {
        if (explode) {
            // Switch to the impact sequence if the bullet has one, otherwise free the slot
            if (bullet[6] >= 0) {
                bullet[2] = bullet[6];
                bullet[19] = 0;
                bullet[20] = 0;
                bullet[3] = 0;
                bullet[6] = -1;
                bullet[0] = -1;
                bullet[28] = 0;
            } else {
                bullet[22] = 0;
            }
        } else {
            bullet[22] = 0;
        }
    }

    /**
     * Works only in scene 4 and only for live bullets that are not exploding. Owner 1 bullets hit
     * at most one actor per call, walking the actor list from MainGameCanvas.firstActor; owner 0
     * bullets test only the player.
     */
    private static void applyBulletDamage(final short[] bullet) {
        if (bullet[22] == 0 || MainGameCanvas.currentScene != 4 || bullet[0] == -1) {
            return;
        }
        if (bullet[23] == 1 && bullet[3] != 0) {
            for (int i = MainGameCanvas.firstActor; i != -1; i = MainGameCanvas.actorNext[i]) {
                final Actor actor = MainGameCanvas.actors[i];
                // Actors of category 52 or 201 can be hit only while awake.
                if ((ActorData.typeClasses[actor.typeId] != 52 && ActorData.typeClasses[actor.typeId] != 201) || actor.awake) {
                    // An actor can be hit only if bit 0 of its type flags is set, stats[1] is
                    // positive and invincibleTimer is 0.
                    if ((ActorData.typeFlags[actor.typeId] & 0x1) == 0x0) {
                        continue;
                    }
                    if (actor.stats[1] <= 0) {
                        continue;
                    }
                    if (actor.invincibleTimer != 0) {
                        continue;
                    }
                    computeBulletBox(bullet, BulletManager.hitBox);
                    actor.getBoxAt(1, BulletManager.tmpBox);
                    if (GameUtils.rectsIntersect(BulletManager.hitBox, BulletManager.tmpBox)) {
                        // A hit on category 201 stores a fresh copy of the bullet box in savedBox
                        // and sets Boss.pendingShift to 4 unless it is already set.
                        if (ActorData.typeClasses[actor.typeId] == 201 && bullet[23] == 1) {
                            BulletManager.savedBox = new short[4];
                            System.arraycopy(BulletManager.hitBox, 0, BulletManager.savedBox, 0, 4);
                            if (Boss.pendingShift == 0) {
                                Boss.pendingShift = 4;
                            }
                        }
                        // The actor takes the bullet's full damage from before this hit, and the
                        // bullet then explodes, so one bullet hurts one actor.
                        final short damage = bullet[3];
                        if (actor.invincibleTimer > 0) {
                            bullet[3] = 0;
                        } else {
                            bullet[3] -= actor.stats[1];
                        }
                        actor.takeDamage(damage);
                        if (ActorData.typeClasses[actor.typeId] != 201 && !actor.immortal) {
                            actor.setAnim(0);
                        }
                        bullet[3] = 0;
                        if (bullet[3] <= 0) {
                            if (actor.stats[1] <= 0) {
                                removeBullet(bullet, true);
                            } else {
                                removeBullet(bullet, true);
                            }
                            return;
                        }
                        return;
                    }
                }
            }
        } else if (bullet[23] == 0 && bullet[3] != 0) {
            computeBulletBox(bullet, BulletManager.hitBox);
            MainGameCanvas.player.getBoxAt(1, BulletManager.tmpBox);
            if (GameUtils.rectsIntersect(BulletManager.hitBox, BulletManager.tmpBox)) {
                MainGameCanvas.player.takeDamage(bullet[3]);
                // Type 8 bullets are not removed when they hit the player, so they keep hitting on
                // each update while they overlap.
                if (bullet[0] != 8) {
                    removeBullet(bullet, true);
                }
            }
        }
    }

    /**
     * Draws each live bullet relative to the camera inside a 240 by 320 clip and advances its
     * animation. Bullets still in their start delay are not drawn and count that delay down here
     * instead.
     */
    public final void drawBullets(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < BulletManager.bullets.length; ++i) {
            if (BulletManager.bullets[i][22] != 0) {
                if (BulletManager.bullets[i][12] > 0) {
                    --BulletManager.bullets[i][12];
                } else {
                    final short[] bullet = BulletManager.bullets[i];
                    if (BulletManager.bulletSprite == null && bullet[1] != -1) {
                        BulletManager.bulletSprite = new Animation(ActorData.animSets[bullet[1]], bullet[13], bullet[14]);
                    }
                    final int screenY = bullet[14] - Camera.cameraY;
                    BulletManager.bulletSprite.drawFrame(graphics, bullet[2], bullet[19], bullet[13] - Camera.cameraX, screenY, bullet[21] == 1, null);
                    ++bullet[20];
                    final short frameStart = BulletManager.bulletSprite.bank.actionStepStarts[bullet[2]];
                    // Frame duration is stored in bits 10-14 of the frame data
                    final int frameDuration = BulletManager.bulletSprite.bank.steps[frameStart + (bullet[19] << 1)] >> 10 & 0x1F;
                    if (bullet[20] >= frameDuration) {
                        bullet[20] = 0;
                        ++bullet[19];
                        if (bullet[19] >= BulletManager.bulletSprite.bank.actionStepCounts[bullet[2]]) {
                            // At the end of the action, flying bullets either hold their last
                            // frame or loop, depending on the loop flag, while exploding bullets
                            // and type 7 play once and are freed.
                            if (bullet[0] != -1 && bullet[0] != 7) {
                                if (bullet[27] == 0) {
                                    --bullet[19];
                                } else {
                                    bullet[19] = 0;
                                }
                            } else {
                                removeBullet(bullet, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Effects form a pool of 20 rows, where index 10 marks a live effect, 2 is its start delay, 0
     * its animation set and 5 and 6 its position; each live effect plays until the shared sprite
     * reports flag 4.
     */
    public final void drawEffects(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < BulletManager.effects.length; ++i) {
            if (BulletManager.effects[i][10] != 0) {
                if (BulletManager.effects[i][2] > 0) {
                    --BulletManager.effects[i][2];
                } else {
                    final short animId = BulletManager.effects[i][0];
                    if (BulletManager.bulletSprite == null && animId != -1) {
                        BulletManager.bulletSprite = new Animation(ActorData.animSets[animId], BulletManager.effects[i][5], BulletManager.effects[i][6]);
                    }
                    // The position is passed without camera adjustment.
                    BulletManager.bulletSprite.setPosition(BulletManager.effects[i][5], BulletManager.effects[i][6]);
                    BulletManager.bulletSprite.paint(graphics, null);
                    if (BulletManager.bulletSprite != null) {
                        BulletManager.bulletSprite.update();
                    }
                    if (BulletManager.bulletSprite.hasFlag(4)) {
                        BulletManager.effects[i][10] = 0;
                    }
                }
            }
        }
    }

    /**
     * Only the live markers are reset; the other fields stay stale until spawnBullets rewrites
     * them.
     */
    public static final void clear() {
        for (int i = 0; i < BulletManager.bullets.length; ++i) {
            BulletManager.bullets[i][22] = 0;
        }
    }

    /**
     * Uses the full frame box against Camera.viewRect when the stored frame values are nonzero,
     * and otherwise an inclusive point test on the position.
     */
    private static final boolean isBulletInView(final short[] bullet) {
        if (bullet[18] != 0 || bullet[17] != 0) {
            computeBulletBox(bullet, BulletManager.tmpBox);
            return GameUtils.rectsIntersect(Camera.viewRect, BulletManager.tmpBox);
        }
        return bullet[13] >= Camera.viewRect[0] && bullet[13] <= Camera.viewRect[2] && bullet[14] >= Camera.viewRect[1] && bullet[14] <= Camera.viewRect[3];
    }

    /**
     * Adds the frame box of the bullet's current action and frame to its position; bulletSprite
     * must already exist.
     */
    private static final void computeBulletBox(final short[] bullet, final short[] box) {
        final short[] frameBox = BulletManager.bulletSprite.loadFrameParts((byte) 1, bullet[2], bullet[19]);
        box[0] = (short) (frameBox[0] + bullet[13]);
        box[1] = (short) (frameBox[1] + bullet[14]);
        box[2] = (short) (frameBox[2] + bullet[13]);
        box[3] = (short) (frameBox[3] + bullet[14]);
    }

    /**
     * Returns whole degrees counterclockwise from +x with screen y pointing down. For example,
     * from (0, 0) to (10, -10) the slope is 1 << 20, findAngleIndex gives 45, and because dx > 0
     * and dy < 0 the result stays 45.
     */
    private static int angleBetween(int x1, int y1, int x2, int y2) {
        final int dy = y2 - y1;
        final int dx = x2 - x1;
        int angle = 0;
        if (dx != 0 && dy != 0) {
            angle = Math.abs((dy << 20) / dx);
            angle = findAngleIndex(angle);
            if (dx < 0 && dy < 0) {
                angle = 180 - angle;
            } else if (dx < 0 && dy > 0) {
                angle += 180;
            } else if (dx > 0 && dy > 0) {
                angle = 360 - angle;
            }
        } else if (dx == 0) {
            angle = ((dy > 0) ? 270 : 90);
        } else if (dy == 0) {
            angle = ((dx > 0) ? 0 : 180);
        }
        return angle;
    }

    /**
     * Folds the angle into 0..90 to read the table, then restores the signs by quadrant. The angle
     * must lie in -360..360; 0 gives (speed, 0), 90 gives (0, -speed), 180 gives (-speed, 0) and
     * 270 gives (0, speed).
     */
    private static int[] angleToOffset(final int speed, int angle) {
        int cos = 0;
        int sin = 0;
        if (angle < 0) {
            angle += 360;
        }
        if (angle == 180 || angle == 0) {
            sin = BulletManager.sinTable[0];
            cos = cosFromTable(0);
        } else if (angle == 270 || angle == 90) {
            sin = BulletManager.sinTable[90];
            cos = cosFromTable(90);
        } else if (angle > 0 && angle < 90) {
            sin = BulletManager.sinTable[angle];
            cos = cosFromTable(angle);
        } else if (angle > 90 && angle < 180) {
            sin = BulletManager.sinTable[180 - angle];
            cos = cosFromTable(180 - angle);
        } else if (angle > 180 && angle < 270) {
            sin = BulletManager.sinTable[angle - 180];
            cos = cosFromTable(angle - 180);
        } else {
            sin = BulletManager.sinTable[360 - angle];
            cos = cosFromTable(360 - angle);
        }
        // The products are shifted right by 20, which truncates toward minus infinity before the
        // signs are applied.
        int dx = speed * cos >> 20;
        int dy = speed * sin >> 20;
        if (angle > 0 && angle < 180) {
            dy = -dy;
        }
        if (angle > 90 && angle < 270) {
            dx = -dx;
        }
        return new int[] { dx, dy };
    }

    /**
     * The cosine of an angle equals the sine of 90 less it, so the table is read from its end.
     * degrees must be in 0..90.
     */
    private static final int cosFromTable(final int degrees) {
        return BulletManager.sinTable[BulletManager.sinTable.length - 1 - degrees];
    }

    /**
     * Scans downward for the first bracket with tanTable[i] <= slope <= tanTable[i + 1] and
     * returns i, so an exact match on an entry goes to the higher index; a negative slope matches
     * nothing and gives 90.
     */
    private static final int findAngleIndex(final int slope) {
        for (int i = BulletManager.tanTable.length - 2; i >= 0; --i) {
            if (BulletManager.tanTable[i] <= slope && slope <= BulletManager.tanTable[i + 1]) {
                return i;
            }
        }
        return 90;
    }
}
