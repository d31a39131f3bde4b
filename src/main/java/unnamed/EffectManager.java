/*
 * Keeps the game's screen effects in static state and draws them: a stripe fade, rain and streak
 * particles, letterbox bars for scene transitions, a one-off clip rectangle, queued lines, camera
 * shake and animated window frames. Starters such as setMode, startFade and setShake only store
 * state and set entries in eventFlags. drawEffects, called with the frame's Graphics, reads the
 * effectEnabled entries and advances and paints each active effect; finished fades and clips, and
 * transitions that end in mode 3, turn their entries off again. update must run once per tick to
 * apply the shake by moving Camera coordinates. Windows take their own path: addWindow claims one
 * of six slots, and drawWindowBackgrounds, run each frame, steps each window's open, close or
 * pulse animation and draws it with drawFrame.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import game.Debug;
import game.GameUtils;
import game.MainGameCanvas;

public final class EffectManager {

    /**
     * Sized once at class load. Rain uses all 120 slots, and streaks reuse the first streakCount
     * slots of the same arrays, so the two effects share positions when both run.
     */
    private static int particleCount = 120;
    private static int[] particleX = new int[particleCount];
    private static int[] particleY = new int[particleCount];
    private static int[] particleSpeed = new int[particleCount];
    private static int[] particleDrift = new int[particleCount];
    private static byte[] particleKind = new byte[particleCount];
    /**
     * windOffset and windTimer are shared by the rain and streak effects, and either one may reset
     * the timer.
     */
    private static int windOffset;
    private static int windTimer;
    /**
     * Each flag makes the first enabled frame of its effect only seed positions and draw nothing.
     */
    private static boolean rainReady = false;
    private static boolean streakReady = false;
    private static boolean windActive = true;
    private static int particleSpeedBase = 10;
    private static int particleDriftBase = 3;
    private static int windInterval = 20;
    private static int streakCount = 30;
    /**
     * transitionKind picks the bar animation drawEffects runs, and transitionStep, kept between 0
     * and 18, is its progress.
     */
    public static int transitionStep;
    public static int transitionKind;
    /**
     * Bar heights in pixels from which kinds 0, 1 and 2 grow toward 161.
     */
    private static int barStartTop;
    private static int barStartBottom;
    private static int shakeAmount;
    public static int shakeTicks;
    /**
     * Starts at -1 so the first fade frame, after the pre-increment, is step 0.
     */
    public static int fadeStep = -1;
    public static byte fadeDirection;
    private static int fadeX;
    private static int fadeY;
    private static int fadeWidth;
    private static int fadeHeight;
    private static int stripeSize;
    private static int stripeCount;
    private static boolean fadeVertical;
    private static int clipDelay;
    private static int clipX;
    private static int clipY;
    /**
     * Takes whatever size Screen holds when this class is loaded.
     */
    private static int clipWidth = Screen.screenWidth;
    private static int clipHeight = Screen.screenHeight;
    /**
     * Room for 10 queued lines of 5 ints each: color, x1, y1, x2, y2, in world coordinates.
     */
    private static int[] lineBuffer = new int[50];
    private static int lineCount;
    public static int[] effectEnabled;
    /**
     * 19 on/off entries; setEventFlag writes entry 2 for the fade, 8 for the bars and 10 for the
     * clip.
     */
    private static int[] eventFlags = new int[19];
    public static boolean slowMotion = false;
    public static int windowStyle = 0x3F77AAFF;
    /**
     * Sub-steps per call for window animations. It is 1 until a type-4 window is drawn, which sets
     * it to 3, and nothing here lowers it again.
     */
    private static int repeatCount = 1;
    public static int mainWindow = -1;
    public static int secondWindow = -1;
    public static boolean windowReady = false;
    // per window: type, x, y, width, height, property, stepX, stepY, state, previous type
    public static int[][] windows = new int[6][10];
    private static int idleFrames;
    /**
     * hidesWorld counts this down and reports its odd values.
     */
    private static int blinkCooldown;

    /**
     * Seeds on the first call and returns without drawing. After that, each call moves every
     * streak down and to the left, wraps it inside the x, y, width, height box and draws it
     * relative to x, y. Kind 0 moves 3 left and 5 down and draws a 2-pixel dot; other kinds move 5
     * left and 7 down and draw a 7 by 13 slash.
     */
    private static void drawStreaks(Graphics graphics, int x, int y, int width, int height) {
        Random random = new Random();
        if (!streakReady) {
            for (int i = 0; i < streakCount; i++) {
                // Streaks start 8 pixels apart, so streak 29 starts at x 232.
                particleX[i] = i << 3;
                // Random.nextInt() can be negative, so % 100 yields -99 to 99 and the start may
                // lie up to a full height above y; the wrap below brings it back inside.
                particleY[i] = ((random.nextInt() % 100) * height) / 100 + y;
                particleSpeed[i] = particleSpeedBase + random.nextInt() % 6;
                particleDrift[i] = Math.abs(particleDriftBase + random.nextInt() % 5);
                particleKind[i] = (byte) (random.nextInt() % 6);
            }
            streakReady = true;
            return;
        }
        graphics.setColor(0xA7, 0xA7, 0xA7);
        int i;
        // This only resets the shared timer; this method never counts it down.
        if (windActive && windTimer <= 1) {
            windTimer = windInterval + random.nextInt() % 80;
            windOffset = Math.abs(random.nextInt() % 5);
        }
        for (i = 0; i < streakCount; i++) {
            if (windActive) {
                if (particleKind[i] == 0) {
                    particleY[i] = particleY[i] + 5;
                    particleX[i] = particleX[i] - 3;
                } else {
                    particleY[i] = particleY[i] + 7;
                    particleX[i] = particleX[i] - 5;
                }
                // Adding height before the modulo keeps the remainder non-negative for offsets
                // down to -height. For example, with height 320 and y 0, a streak at 322 wraps to
                // 2.
                particleY[i] = (particleY[i] - y + height) % height + y;
                particleX[i] = (particleX[i] - x + width) % width + x;
                int rand = random.nextInt() % 10;
                if (rand > 8) {
                    particleDrift[i]++;
                }
                if (rand < 2) {
                    particleDrift[i]--;
                }
                // Drift is held between 0 and 5, and a value above 5 is set to 4.
                if (particleDrift[i] < 0) {
                    particleDrift[i] = 0;
                }
                if (particleDrift[i] > 5) {
                    particleDrift[i] = 4;
                }
            }
            if (particleKind[i] == 0) {
                graphics.drawLine(particleX[i] - x, particleY[i] - y, particleX[i] - x - 1, particleY[i] - y + 1);
            } else {
                graphics.drawLine(particleX[i] - x, particleY[i] - y, particleX[i] - x - 7, particleY[i] - y + 13);
            }
        }
    }

    /**
     * Starts a bar transition; the kind, start step and bar origins set here decide what
     * drawEffects animates. Modes 0, 1, 2, 4 and 5 set event entry 8 to 1 and mode 3 sets it to 0.
     * Mode 6 clears the screen and leaves the entry as it was.
     */
    public static void setMode(int mode) {
        if (mode == 1) {
            // Modes 1 and 2 keep the current barStartTop and barStartBottom, so their bars grow
            // from whatever the last mode set.
            transitionKind = 1;
            transitionStep = 18;
            setEventFlag(1, 8);
        } else if (mode == 2) {
            transitionKind = 2;
            transitionStep = 0;
            setEventFlag(1, 8);
        } else if (mode == 4) {
            barStartTop = 0;
            barStartBottom = 0;
            transitionKind = 4;
            transitionStep = 0;
            setEventFlag(1, 8);
        } else if (mode == 5) {
            // 64 and 32 are the heights kind 4 reaches at step 18 (18<<6/18 and 18<<5/18). Mode 5
            // therefore shrinks from where mode 4 ends, and mode 0 holds the bars there.
            barStartTop = 64;
            barStartBottom = 32;
            transitionKind = 5;
            transitionStep = 18;
            setEventFlag(1, 8);
        } else if (mode == 0) {
            transitionStep = 0;
            barStartTop = 64;
            barStartBottom = 32;
            transitionKind = 0;
            setEventFlag(1, 8);
        } else if (mode == 3) {
            transitionKind = 3;
            barStartTop = 0;
            barStartBottom = 0;
            transitionStep = 0;
            setEventFlag(0, 8);
        } else if (mode == 6) {
            GameUtils.clearScreen(MainGameCanvas.screenGraphics, 0, 0, 320);
            transitionKind = 6;
        }
    }

    /**
     * Zero for either argument keeps the earlier value. The duration is divided by 70, so 700
     * gives 10 ticks and 69 gives 0.
     */
    public static void setShake(int amount, int duration) {
        if (amount != 0) {
            shakeAmount = amount;
        }
        if (duration != 0) {
            shakeTicks = duration / 70;
        }
    }

    /**
     * Even tick counts move the camera by +amount on both axes and odd counts by -amount. An even
     * start such as 10 therefore nets zero, while a start of 5 leaves a net shift of -amount on
     * each axis.
     */
    public static void update() {
        if (shakeTicks > 0) {
            if ((shakeTicks & 1) == 0) {
                Camera.cameraX += shakeAmount;
                Camera.cameraY += shakeAmount;
            } else {
                Camera.cameraX -= shakeAmount;
                Camera.cameraY -= shakeAmount;
            }
            shakeTicks--;
        }
    }

    /**
     * Entry 2 turns on the stripe fade. Direction 0 shrinks the stripes from full size; any other
     * value grows them with the step.
     */
    public static void startFade(byte direction) {
        fadeDirection = direction;
        setEventFlag(1, 2);
    }

    /**
     * The area always starts at the origin and spans the full screen width with the given height.
     * stripeCount covers the span with one spare stripe, so a width of 240 gives 240/16+1 = 16
     * stripes.
     */
    public static void setFadeArea(int x, int y, int width, int height, int reserved, boolean vertical) {
        fadeX = 0;
        fadeY = 0;
        fadeWidth = Screen.screenWidth;
        fadeHeight = height;
        stripeSize = 16;
        if (vertical) {
            stripeCount = fadeWidth / stripeSize + 1;
        } else {
            stripeCount = fadeHeight / stripeSize + 1;
        }
        fadeVertical = vertical;
    }

    /**
     * Lines added after the tenth, before the next drawLines, are dropped without notice.
     */
    public static void addLine(int color, int x1, int y1, int x2, int y2) {
        if (lineCount < 10) {
            lineBuffer[lineCount * 5] = color;
            lineBuffer[lineCount * 5 + 1] = x1;
            lineBuffer[lineCount * 5 + 2] = y1;
            lineBuffer[lineCount * 5 + 3] = x2;
            lineBuffer[lineCount * 5 + 4] = y2;
            lineCount++;
        }
    }

    /**
     * Draws and empties the queue newest first. The clip is reset to the full screen for each
     * line, and the camera is subtracted to turn world coordinates into screen ones.
     */
    public static void drawLines(Graphics graphics) {
        while (lineCount > 0) {
            lineCount--;
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.setColor(lineBuffer[lineCount * 5]);
            graphics.drawLine(lineBuffer[lineCount * 5 + 1] - Camera.cameraX, lineBuffer[lineCount * 5 + 2] - Camera.cameraY,
                    lineBuffer[lineCount * 5 + 3] - Camera.cameraX, lineBuffer[lineCount * 5 + 4] - Camera.cameraY);
        }
    }

    /**
     * Indices outside 0 to 18 are ignored.
     */
    private static void setEventFlag(int value, int index) {
        if (index >= 0 && index < 19) {
            eventFlags[index] = value;
            if (value <= 0) {
                return;
            }
        }
    }

    /**
     * Returns the live array, so callers see later updates and can change the entries themselves.
     */
    public final static int[] getEventFlags() {
        return eventFlags;
    }

    /**
     * Turns every event entry off but leaves counters such as fadeStep and transitionStep where
     * they were.
     */
    public static void reset() {
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = 0;
        }
    }

    /**
     * Draws each effect whose effectEnabled entry is positive, in a fixed order: fade (2), rain
     * (5), streaks (6), bars (8) and clip (10). Later effects paint over earlier ones, and the
     * clip from entry 10 stays set on g for whatever draws next. effectEnabled must be assigned
     * before this runs, since this class never creates it.
     */
    public static void drawEffects(Graphics g) {
        if (effectEnabled[2] > 0) {
            // The fade ends once the incremented step leaves the range -stripeCount to
            // 2*stripeCount - 1. Entry 2 then goes off, the direction becomes -1 and the step
            // returns to 0.
            if (++fadeStep < -stripeCount || fadeStep >= 2 * stripeCount) {
                setEventFlag(0, 2);
                fadeDirection = -1;
                fadeStep = 0;
            } else {
                g.setClip(fadeX, fadeY, fadeWidth, fadeHeight);
                g.setColor(0);
                // Stripe i is drawn stripe - i pixels thick. With stripeSize 16, a growing
                // direction and fadeStep 4, stripe 0 is 4 pixels, stripe 3 is 1 pixel, and later
                // stripes get zero or negative sizes, which MIDP fillRect draws as nothing.
                int stripe = fadeDirection == 0 ? (stripeSize - fadeStep) : fadeStep;
                int i;
                if (fadeVertical) {
                    for (i = 0; i < stripeCount; i++) {
                        g.fillRect(i * stripeSize, 0, stripe - i, fadeHeight);
                    }
                } else {
                    for (i = 0; i < stripeCount; i++) {
                        g.fillRect(0, i * stripeSize, fadeWidth, stripe - i);
                    }
                }
            }
        }
        if (effectEnabled[5] > 0) {
            int cameraX = Camera.cameraX;
            int cameraY = Camera.cameraY;
            int width = Screen.screenWidth;
            int height = Screen.screenHeight;
            Random random = new Random();
            int i;
            // The first frame only seeds positions around the camera; nothing is drawn until the
            // next call.
            if (!rainReady) {
                for (i = 0; i < particleCount; i++) {
                    particleX[i] = ((random.nextInt() % 100) * width) / 100 + cameraX;
                    particleY[i] = ((random.nextInt() % 100) * height) / 100 + cameraY;
                    // nextInt() % 2 gives -1, 0 or 1, so a drop may drift left, stay still or
                    // drift right.
                    particleDrift[i] = random.nextInt() % 2;
                    particleKind[i] = (byte) (random.nextInt() % 2);
                }
                rainReady = true;
            } else {
                g.setColor(0xFF, 0xFF, 0xFF);
                if (windActive) {
                    // When the timer runs out, it restarts at windInterval plus -7 to 7 (13 to 27
                    // with the default 20). windOffset is re-rolled to -1 or 1, with the loop
                    // rejecting 0.
                    if (windTimer > 1) {
                        windTimer--;
                    } else {
                        windTimer = windInterval + random.nextInt() % 8;
                        windOffset = random.nextInt() % 2;
                        while (windOffset == 0) {
                            windOffset = random.nextInt() % 2;
                        }
                    }
                }
                for (i = 0; i < particleCount; i++) {
                    if (windActive) {
                        particleX[i] += particleDrift[i];
                        particleY[i]++;
                        // Same wrap as the streaks but relative to the camera, which keeps each
                        // drop on screen as the camera moves.
                        particleX[i] = (particleX[i] - cameraX + width) % width + cameraX;
                        particleY[i] = (particleY[i] - cameraY + height) % height + cameraY;
                        if (windTimer <= 1) {
                            if (random.nextInt() % 10 < -6) {
                                particleDrift[i] = random.nextInt() % 2;
                                while (particleDrift[i] == 0) {
                                    particleDrift[i] = random.nextInt() % 2;
                                }
                            } else {
                                particleDrift[i] = windOffset;
                            }
                        }
                    }
                    // Kinds 1 and -1 draw a single pixel as a zero-length line; kind 0 draws a 2
                    // by 2 outline.
                    if (particleKind[i] != 0) {
                        g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX, particleY[i] - cameraY);
                    } else {
                        g.drawRect(particleX[i] - cameraX, particleY[i] - cameraY, 1, 1);
                    }
                }
            }
        }
        if (effectEnabled[6] > 0) {
            drawStreaks(g, Camera.cameraX, Camera.cameraY, Screen.screenWidth, Screen.screenHeight);
        }
        // Advances the current transition, then paints black bars from the top and bottom of the
        // screen.
        if (effectEnabled[8] > 0) {
            int step;
            int topHeight;
            int bottomHeight;
            // Kinds 1 and 5 count down to 0 and then switch to mode 3. Kind 2 counts up to 18 and
            // switches to mode 6, and kind 4 counts up to 18 and switches to mode 0. Kind 0 pins
            // the step at 0.
            if (transitionKind == 1) {
                if (--transitionStep < 0) {
                    transitionStep = 0;
                    setMode(3);
                }
            } else if (transitionKind == 2) {
                if (++transitionStep > 18) {
                    transitionStep = 18;
                    setMode(6);
                }
            } else if (transitionKind == 4) {
                if (++transitionStep > 18) {
                    transitionStep = 18;
                    setMode(0);
                }
            } else if (transitionKind == 5) {
                if (--transitionStep < 0) {
                    transitionStep = 0;
                    setMode(3);
                }
            } else if (transitionKind == 0) {
                transitionStep = 0;
            }
            if (transitionKind == 2 || transitionKind == 1 || transitionKind == 0) {
                step = transitionStep > 18 ? 18 : transitionStep;
                // Grows linearly from the start height to 161 at step 18. For example, barStartTop
                // 64 at step 9 gives 64 + 9*97/18 = 112.
                topHeight = barStartTop + step * (160 - barStartTop + 1) / 18;
                bottomHeight = barStartBottom + step * (160 - barStartBottom + 1) / 18;
            } else if (transitionKind == 4 || transitionKind == 5) {
                step = transitionStep;
                // Shifting by 6 and by 5 multiplies by 64 and 32, so step 9 gives bars of 32 and
                // 16 pixels.
                topHeight = (step << 6) / 18;
                bottomHeight = (step << 5) / 18;
            } else {
                // Kinds 3 and 6 paint no bars.
                step = 0;
                topHeight = 0;
                bottomHeight = 0;
            }
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, Screen.screenWidth, topHeight);
            g.fillRect(0, Screen.screenHeight - bottomHeight, Screen.screenWidth, bottomHeight);
            // Two shaded lines mark the inner edge of each bar, except at step 18.
            if (step != 18) {
                g.setColor(0x414141);
                g.drawLine(0, topHeight, Screen.screenWidth, topHeight);
                g.drawLine(0, Screen.screenHeight - bottomHeight - 1, Screen.screenWidth, Screen.screenHeight - bottomHeight - 1);
                g.setColor(0x6A6A6A);
                g.drawLine(0, topHeight + 1, Screen.screenWidth, topHeight + 1);
                g.drawLine(0, Screen.screenHeight - bottomHeight - 2, Screen.screenWidth, Screen.screenHeight - bottomHeight - 2);
            }
        }
        // A positive clipDelay keeps the stored rectangle. Zero or less restores the full screen
        // for later frames and turns entry 10 off.
        if (effectEnabled[10] > 0) {
            // the clip is applied with the values from before the reset
            int x = clipX;
            int y = clipY;
            int width = clipWidth;
            int height = clipHeight;
            if (clipDelay <= 0) {
                clipDelay = 0;
                clipX = 0;
                clipY = 0;
                clipWidth = Screen.screenWidth;
                clipHeight = Screen.screenHeight;
                setEventFlag(0, 10);
            }
            g.setClip(x, y, width, height);
        }
        if (effectEnabled[14] > 0) {
            // nothing is drawn for this effect
        }
    }

    public static void setSlowMotion(boolean slow) {
        if (slowMotion == slow) {
            return;
        }
        slowMotion = slow;
    }

    /**
     * Claims the first free slot (type 0), stores the box, sets per-type step counts and returns
     * the slot index, or -1 when all six are taken. Type 2 counts in 6-pixel insets, types 5 and 6
     * in 4-pixel insets along one axis, and type 4 in single pixels. For example, type 2 at 120 by
     * 72 gives counts of 9 and 5, an inset of 54 by 30 on the first frame. Other types keep the
     * counts left from the slot's previous use.
     */
    public static int addWindow(int x, int y, int width, int height, int type, int property, int windowId) {
        int slot = -1;
        for (int i = 0; i < 6; i++) {
            if (windows[i][0] == 0) {
                windows[i][0] = type;
                windows[i][1] = x;
                windows[i][2] = y;
                windows[i][3] = width;
                windows[i][4] = height;
                windows[i][5] = property;
                if (windows[i][0] == 4) {
                    windows[i][6] = width / 4 - 1;
                    windows[i][7] = height / 4 - 1;
                } else if (windows[i][0] == 2) {
                    windows[i][6] = width / 2 / 6 - 1;
                    windows[i][7] = height / 2 / 6 - 1;
                } else if (windows[i][0] == 6) {
                    windows[i][6] = 0;
                    windows[i][7] = height / 2 / 4 - 1;
                } else if (windows[i][0] == 5) {
                    windows[i][6] = width / 2 / 4 - 1;
                    windows[i][7] = 0;
                }
                // Entry 8 is read only for type 4, where any value other than 0 makes the window
                // start by shrinking from its full inset.
                windows[i][8] = 3;
                slot = i;
                // Setting i to 6 ends the loop after the first free slot.
                i = 6;
            }
        }
        return slot;
    }

    /**
     * Frees all six slots at once but leaves their counts as they were.
     */
    public static void clearWindows() {
        if (windows == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            windows[i][0] = 0;
        }
        windowReady = false;
    }

    /**
     * A negative id is ignored; an id of 6 or more throws ArrayIndexOutOfBoundsException.
     */
    public static void closeWindow(int windowId) {
        if (windows == null || windowId < 0) {
        } else {
            windows[windowId][0] = 0;
        }
    }

    /**
     * Turns a finished window back into the closing type matching how it opened: 2 to 3, 5 to 7, 6
     * to 8.
     */
    public static void resumeWindow(int windowId) {
        if (windows == null) {
            return;
        }
        // A window whose saved opening type is anything else keeps its current type.
        if (windows[windowId][9] == 2) {
            windows[windowId][0] = 3;
        } else if (windows[windowId][9] == 5) {
            windows[windowId][0] = 7;
        } else if (windows[windowId][9] == 6) {
            windows[windowId][0] = 8;
        }
    }

    /**
     * The slot's type drives each window. Type 1 is drawn fully open. Types 2, 5 and 6 open by
     * shrinking the inset toward 0, then become type 1 with the opening type saved in entry 9.
     * Types 3, 7 and 8 close by growing the inset to a limit and then free the slot, and type 4
     * pulses between its full inset and none.
     */
    public static void drawWindowBackgrounds(Graphics graphics) {
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        if (windows == null) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            if (i < 0) {
                Debug.assertTrue(false, "windowID \u4e0d\u6b63\u786e");
                continue;
            }
            switch (windows[i][0]) {
                case 1: {
                    drawFrame(graphics, windows[i][1], windows[i][2], windows[i][3], windows[i][4], 0);
                    // windowReady goes true only once an idle window has been drawn for more than
                    // 3 frames; any animating window resets the count.
                    if (++idleFrames > 3) {
                        windowReady = true;
                    }
                    break;
                }
                case 2:
                case 5:
                case 6: {
                    idleFrames = 0;
                    windowReady = false;

                    // Advances repeatCount counts per call but draws only after the last, so with
                    // repeatCount 3 the animation moves three counts between drawn frames.
                    for (int j = 0; j < repeatCount; j++) {
                        int stepX = 0;
                        int stepY = 0;
                        // The inset, the count times 6 for type 2 and times 4 for types 5 and 6,
                        // is taken off both sides, so the frame stays centered.
                        if (windows[i][0] == 2) {
                            stepX = windows[i][6] * 6;
                            stepY = windows[i][7] * 6;
                        } else {
                            stepX = windows[i][6] << 2;
                            stepY = windows[i][7] << 2;
                        }
                        if (j == repeatCount - 1) {
                            drawFrame(graphics, windows[i][1] + stepX, windows[i][2] + stepY, windows[i][3] - stepX * 2, windows[i][4] - stepY * 2, 0);
                        }
                        if (windows[i][0] == 2) {
                            if (windows[i][6] > 0) {
                                windows[i][6]--;
                            }
                            if (windows[i][7] > 0) {
                                windows[i][7]--;
                            }
                        } else if (windows[i][0] == 5) {
                            if (windows[i][6] > 0) {
                                windows[i][6]--;
                            }
                        } else if (windows[i][0] == 6 && windows[i][7] > 0) {
                            windows[i][7]--;
                        }
                        // Type 5 starts with a y count of 0 and type 6 with an x count of 0, so
                        // each one finishes when its one moving axis reaches 0.
                        if (windows[i][6] == 0 && windows[i][7] == 0) {
                            windows[i][9] = windows[i][0];
                            windows[i][0] = 1;
                        }
                    }
                    break;
                }
                case 3:
                case 7:
                case 8: {
                    idleFrames = 0;
                    windowReady = false;

                    for (int k = 0; k < repeatCount; k++) {
                        int stepX = 0;
                        int stepY = 0;
                        int limitX = 0;
                        int limitY = 0;
                        // Types 3, 7 and 8 take the else branch: 4-pixel steps and a limit of
                        // dimension/8 - 1. A width of 120 gives a limit of 14, a final inset of 56
                        // on each side.
                        if (windows[i][0] == 2) {
                            stepX = windows[i][6] * 6;
                            stepY = windows[i][7] * 6;
                            limitX = windows[i][3] / 2 / 6 - 1;
                            limitY = windows[i][4] / 2 / 6 - 1;
                        } else {
                            stepX = windows[i][6] << 2;
                            stepY = windows[i][7] << 2;
                            limitX = windows[i][3] / 2 / 4 - 1;
                            limitY = windows[i][4] / 2 / 4 - 1;
                        }
                        if (k == repeatCount - 1) {
                            drawFrame(graphics, windows[i][1] + stepX, windows[i][2] + stepY, windows[i][3] - stepX * 2, windows[i][4] - stepY * 2, 0);
                        }
                        if (windows[i][0] == 3) {
                            if (windows[i][6] < limitX) {
                                windows[i][6]++;
                            }
                            if (windows[i][7] < limitY) {
                                windows[i][7]++;
                            }
                        } else if (windows[i][0] == 7) {
                            if (windows[i][6] < limitX) {
                                windows[i][6]++;
                            }
                        } else if (windows[i][0] == 8 && windows[i][7] < limitY) {
                            windows[i][7]++;
                        }
                        // Type 7 finishes on its x count alone and type 8 on its y count alone;
                        // the other axis stays where the opening left it.
                        if (windows[i][0] == 3) {
                            if (windows[i][6] == limitX && windows[i][7] == limitY) {
                                windows[i][0] = 0;
                            }
                        } else if (windows[i][0] == 7) {
                            if (windows[i][6] == limitX) {
                                windows[i][0] = 0;
                            }
                        } else if (windows[i][0] == 8 && windows[i][7] == limitY) {
                            windows[i][0] = 0;
                        }
                    }
                    break;
                }
                case 4: {
                    idleFrames = 0;
                    repeatCount = 3;
                    // With entry 8 at 0, the inset grows one pixel per count toward dimension/4 -
                    // 1, then entry 8 switches to 1. The inset then shrinks back to 0 and entry 8
                    // returns to 0. A 120 by 80 window swings between insets of 0 and 29 by 19.
                    if (windows[i][8] == 0) {
                        for (int l = 0; l < repeatCount; l++) {
                            int stepX = windows[i][6];
                            int stepY = windows[i][7];
                            if (l == repeatCount - 1) {
                                // Passing type 4 makes drawFrame skip the background fill and draw
                                // only the border.
                                drawFrame(graphics, windows[i][1] + stepX, windows[i][2] + stepY, windows[i][3] - stepX * 2, windows[i][4] - stepY * 2, windows[i][0]);
                            }
                            if (windows[i][6] < windows[i][3] / 4 - 1) {
                                windows[i][6]++;
                            }
                            if (windows[i][7] < windows[i][4] / 4 - 1) {
                                windows[i][7]++;
                            }
                            if (windows[i][6] == windows[i][3] / 4 - 1 && windows[i][7] == windows[i][4] / 4 - 1) {
                                windows[i][8] = 1;
                            }
                        }
                    } else {
                        for (int l = 0; l < repeatCount; l++) {
                            int stepX = windows[i][6];
                            int stepY = windows[i][7];
                            if (l == repeatCount - 1) {
                                drawFrame(graphics, windows[i][1] + stepX, windows[i][2] + stepY, windows[i][3] - stepX * 2, windows[i][4] - stepY * 2, windows[i][0]);
                            }
                            if (windows[i][6] > 0) {
                                windows[i][6]--;
                            }
                            if (windows[i][7] > 0) {
                                windows[i][7]--;
                            }
                            if (windows[i][6] == 0 && windows[i][7] == 0) {
                                windows[i][8] = 0;
                            }
                        }
                    }
                    break;
                }
                default: {
                }
            }
        }
    }

    /**
     * Fills the box unless type is 4, then tiles edge images along all four sides and puts a
     * corner image at each corner. Each image is centered on its edge and pulled 2 pixels inward.
     * Anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int type) {
        if (type != 4) {
            GameUtils.fillRectColor(graphics, x, y, width, height, 0x601A8C72);
        }
        if (MainGameCanvas.leftEdgeImages[1] != null) {
            int imgHeight = MainGameCanvas.leftEdgeImages[1].getHeight();
            int imgWidth = MainGameCanvas.leftEdgeImages[1].getWidth() >> 1;
            // Only whole tiles are drawn, starting half a tile in. A 100-pixel side with 16-pixel
            // images gets 6 tiles, and the rest of the side stays bare.
            int repeat = height / imgHeight;
            for (int i = 0; i < repeat; i++) {
                // Image 0 goes on the right edge and image 1 on the left.
                graphics.drawImage(MainGameCanvas.leftEdgeImages[0], x + width - imgWidth - 2, y + imgHeight / 2 + i * imgHeight, 20);
                graphics.drawImage(MainGameCanvas.leftEdgeImages[1], x - imgWidth + 2, y + imgHeight / 2 + i * imgHeight, 20);
            }
        }
        if (MainGameCanvas.topEdgeImages[0] != null) {
            int imgWidth = MainGameCanvas.topEdgeImages[0].getWidth();
            int imgHeight = MainGameCanvas.topEdgeImages[0].getHeight() >> 1;
            int repeat = width / imgWidth;
            for (int i = 0; i < repeat; i++) {
                graphics.drawImage(MainGameCanvas.topEdgeImages[0], x + imgWidth / 2 + i * imgWidth, y - imgHeight + 2, 20);
                graphics.drawImage(MainGameCanvas.topEdgeImages[1], x + imgWidth / 2 + i * imgWidth, y + height - imgHeight - 2, 20);
            }
        }
        if (MainGameCanvas.borderImages[0] != null) {
            int imgWidth = MainGameCanvas.borderImages[0].getWidth() >> 1;
            int imgHeight = MainGameCanvas.borderImages[0].getHeight() >> 1;
            // Corner images in order: 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right.
            graphics.drawImage(MainGameCanvas.borderImages[0], x - imgWidth + 2, y - imgHeight + 2, 20);
            graphics.drawImage(MainGameCanvas.borderImages[1], x - imgWidth + 2, y + height - imgHeight - 2, 20);
            graphics.drawImage(MainGameCanvas.borderImages[2], x + width - imgWidth - 2, y - imgHeight + 2, 20);
            graphics.drawImage(MainGameCanvas.borderImages[3], x + width - imgWidth - 2, y + height - imgHeight - 2, 20);
        }
    }

    /**
     * Each call counts blinkCooldown down by one and returns true when the new value is odd. A
     * start of 5 gives false, true, false, true, false, and false from then on.
     */
    public static boolean hidesWorld() {
        if (blinkCooldown > 0) {
            blinkCooldown--;
        }
        if (blinkCooldown % 2 == 1) {
            return true;
        }
        return false;
    }
}
