/*
 * Tests that drive one running game under MidletRunner through key presses and direct field
 * writes, then check positions, health, actions and actor slots. Each test calls play for the
 * shared canvas and place to put the player somewhere. Both move between paused and running play.
 * waitFrames times the steps in game frames, using a private counter read by reflection. All tests
 * share the game's static state: a test's writes to tables such as typeFlags, typeClasses, a
 * bullet template or the map's tiles carry into later tests unless the test writes them back, as
 * several do at their end.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.Actor;
import unnamed.ActorData;
import unnamed.Bomb;
import unnamed.Camera;
import unnamed.Input;
import unnamed.MovingPlatform;
import unnamed.PlayerHero;
import unnamed.SpriteIds;
import unnamed.StateIds;
import unnamed.TerrainFlags;

/**
 * The rules the actors rest on, in the running game on map 0 of the shipped data (DataGen): ground
 * top at y 256, walls in columns 0-1, the player's body box 20 x 36 around its foot point.
 */
@RunWith(MidletRunner.class)
public class ActorRulesTest {

    /**
     * Null until the first play call. It is static, so every test acts on the same game and its
     * state.
     */
    private static MainGameCanvas canvas;

    /**
     * Starts a new game once, with the wandering soldier (actor 13) shot down so that its shots
     * leave these rules alone; after a death, continues from the save, and after the wave's tally,
     * plays on. Leaves play running.
     */
    private static synchronized PlayerHero play() throws Exception {
        if (canvas == null) {
            canvas = MidletRunner.newGame();
            Actor soldier = MainGameCanvas.actors[MainGameCanvas.actorSlots[13]];
            // Damage equal to its current health (stats[1]) takes it to zero in one call.
            soldier.takeDamage(soldier.stats[1]);
            // Polls at most 100 times, 20 ms apart, until the slot goes negative, which the tests
            // read as removed. If that never happens, the loop just ends.
            for (int i = 0; i < 100 && MainGameCanvas.actorSlots[13] >= 0; i++) {
                Thread.sleep(20);
            }
        }
        // Runs on every call, not only the first, because place and several tests pause the canvas
        // before calling play.
        MidletRunner.resume(canvas);
        return MainGameCanvas.player;
    }

    private static int frame() throws Exception {
        // The tests treat the private static dangerFrame as the count of game frames played so
        // far.
        Field f = MainGameCanvas.class.getDeclaredField("dangerFrame");
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static void waitFrames(int n) throws Exception {
        int end = frame() + n;
        // At most 400 polls of 10 ms, so about 4 s even if the counter stalls. A timeout raises no
        // error; the callers' asserts catch a game that did not advance.
        for (int i = 0; i < 400 && frame() < end; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Puts the player at rest at (x, y) facing right, and the view on it (the player is kept in view),
     * between two frames, so that the game's own move of the player can't undo it.
     */
    private static void place(PlayerHero p, int x, int y) throws Exception {
        // Paused first, so that no game update runs between the writes below.
        MidletRunner.pause(canvas);
        Camera.centerOn(x, y);
        Camera.update(false);
        Input.clear();
        p.setState(0, -1, true);
        p.velX = 0;
        p.velY = 0;
        // Positions are fixed point with 8 fraction bits: x 200 becomes 51200, and >> 8 turns them
        // back into pixels.
        p.posX = x << 8;
        p.posY = y << 8;
        // The tests read this flag as facing left (see the death-shot test). mirror turns the
        // player back to the right.
        if (p.hasFlag(-2147483647)) {
            p.mirror();
        }
        play();
        // At least two frames run after the resume, so the new position has been through the
        // game's own update.
        waitFrames(2);
    }

    private static Actor active(int id) {
        int slot = MainGameCanvas.actorSlots[id];
        // A negative slot means the actor is not active, so null is returned.
        return slot < 0 ? null : MainGameCanvas.actors[slot];
    }

    @Test
    public void aCopyOfNoActorTakesNoClass() throws Exception {
        // Actor.spawn passes its link id here first; a negative one names no actor
        MainGameCanvas.setPendingClass(-1);
        // MidletRunner.field returns the private field's value boxed, here as an Integer.
        assertEquals(-1, ((Integer) MidletRunner.field("pendingActorClass")).intValue());
    }

    @Test
    public void gravityLandsOnTheGroundMovesOnceAFrameAndWallsBlock() throws Exception {
        PlayerHero p = play();
        place(p, 200, 150);
        int maxFall = 0;
        // Waits up to 100 polls of 20 ms, until the player touches solid ground and has stopped
        // falling.
        for (int i = 0; i < 100 && !(p.touchingSolid && p.velY == 0); i++) {
            maxFall = Math.max(maxFall, p.velY);
            Thread.sleep(20);
        }
        // velY is fixed point, so 512 is 2 px a frame. A faster fall shows that the speed grew.
        assertTrue("gravity speeds the fall up", maxFall > 512);
        // The ground's top is at y 256, so a foot resting on it sits at 255.
        assertEquals("the foot rests on the ground tile's top", 255, p.posY >> 8);
        assertTrue(p.touchingSolid);

        // walking: the walk action's speed moves the player once a frame, not twice
        waitFrames(10);
        // Key -4 walks right (velX is asserted positive) and -3 walks left.
        canvas.keyPressed(-4);
        // Four frames let the walk reach its speed before the measurement starts.
        waitFrames(4);
        int x0 = p.posX >> 8, f0 = frame();
        waitFrames(10);
        int dx = (p.posX >> 8) - x0, df = frame() - f0, v = p.velX >> 8;
        canvas.keyReleased(-4);
        assertTrue(v > 0);
        // Reading the frame counter and reading the position are separate steps, so one frame of
        // slack is allowed either way. For example, v 3 and df 10 accept dx from 27 to 33.
        assertTrue("moved " + dx + " px in " + df + " frames at " + v + " px a frame",
                dx <= v * (df + 1) && dx >= v * (df - 1));

        // the wall columns 0-1 stop the body box at x 32
        place(p, 70, 255);
        canvas.keyPressed(-3);
        waitFrames(25);
        int stopped = p.posX >> 8;
        waitFrames(5);
        canvas.keyReleased(-3);
        // The body box is 20 wide around the foot, so its left edge is x − 10. At x 42 that edge
        // is 32, just right of wall columns 0-1 (pixels 0-31).
        assertEquals("the box's left edge rests on the wall", 42, stopped);
        assertEquals(42, p.posX >> 8);
    }

    @Test
    public void shotsTakeTheEnemysHealthDownToItsDeath() throws Exception {
        PlayerHero p = play();
        place(p, 200, 255);
        waitFrames(5);
        Actor enemy = active(2);
        assertNotNull("the enemy in view is active", enemy);
        int hp = enemy.stats[1];
        assertTrue(hp > 0);
        // standing, a tap of left turns the player; its shot is the mirror: it flies left into the
        // enemy there, and spares the shooter
        PlayTest.idle(p);
        MidletRunner.press(canvas, -3);
        enemy.posX = p.posX - (60 << 8);
        int life = p.stats[1];
        MidletRunner.press(canvas, -5);
        waitFrames(4);
        assertTrue("facing left", p.hasFlag(-2147483647));
        assertEquals("the shooter keeps its health", life, p.stats[1]);
        assertEquals("the shot hits the enemy to its left", hp - 10, enemy.stats[1]);
        hp = enemy.stats[1];
        // The enemy is moved back to x 260, ahead of the player, who place sets facing right
        // again.
        enemy.posX = 260 << 8;
        place(p, 200, 255);
        int hits = 0;
        // Fires up to 30 times, 4 frames apart, and counts each drop in health. Every drop must be
        // exactly 10.
        for (int i = 0; i < 30 && enemy.stats[1] > 0; i++) {
            MidletRunner.press(canvas, -5);
            waitFrames(4);
            if (enemy.stats[1] < hp) {
                assertEquals("one shot, its template's damage", 10, hp - enemy.stats[1]);
                hp = enemy.stats[1];
                hits++;
            }
        }
        assertTrue(hits >= 2);
        assertEquals(0, enemy.stats[1]);
        // Until the slot clears (up to 2 s), the enemy must stay in action 4.
        for (int i = 0; i < 100 && MainGameCanvas.actorSlots[2] >= 0; i++) {
            assertEquals("dying", 4, enemy.lastAction);
            Thread.sleep(20);
        }
        assertEquals("removed when its death ends", -1, MainGameCanvas.actorSlots[2]);
    }

    @Test
    public void enemyShotsHurtThePlayerWithAPauseUntilItDies() throws Exception {
        PlayerHero p = play();
        place(p, 200, 255);
        // Health is set to the value in stats[2], so several hits fit before death.
        p.stats[1] = p.stats[2];
        waitFrames(15);
        int hp = p.stats[1];
        // Entry 16 of effects is a hit spark. It spawns at (195, 240), which lies inside the
        // player's body box: x 190-210, y 219-255 for a foot at (200, 255).
        MainGameCanvas.bulletManager.spawnBullets(SpriteIds.effects[16], 195, 240, false, (short) 0);
        waitFrames(3);
        assertEquals("a shot's damage", hp - 10, p.stats[1]);
        assertTrue("hurt, then immune for a while", p.invincibleTimer > 0);
        MainGameCanvas.bulletManager.spawnBullets(SpriteIds.effects[16], 195, 240, false, (short) 0);
        waitFrames(3);
        assertEquals("no damage while immune", hp - 10, p.stats[1]);

        // After 20 more frames the immunity timer has run out. Health 10 equals one shot's damage,
        // so the next hit takes it to exactly 0.
        waitFrames(20);
        assertEquals(0, p.invincibleTimer);
        p.stats[1] = 10;
        MainGameCanvas.bulletManager.spawnBullets(SpriteIds.effects[16], 195, 240, false, (short) 0);
        waitFrames(3);
        assertEquals(0, p.stats[1]);
        assertEquals("the death state", 4, p.lastAction);
        assertTrue("the death message", MidletRunner.waitScene(23));
    }

    @Test
    public void bombAttachesThePlayerToItsCutScene() throws Exception {
        PlayerHero p = play();
        // From x 500 the bomb (actor 3) is active, but no script starts. At x 560 the player is in
        // its area.
        place(p, 500, 255);
        waitFrames(5);
        Actor bomb = active(3);
        assertTrue("the cut-scene starter is a Bomb", bomb instanceof Bomb);
        assertNotSame(bomb, MainGameCanvas.scriptLeader);
        place(p, 560, 255);
        for (int i = 0; i < 50 && MainGameCanvas.scriptLeader == null; i++) {
            Thread.sleep(20);
        }
        assertSame("the player in its area starts its script", bomb, MainGameCanvas.scriptLeader);
        assertEquals(MainGameCanvas.findGroup(3), MainGameCanvas.scriptGroup);
        boolean member = false;
        // Polls up to 500 times, 20 ms apart (about 10 s), for the script group to end. It records
        // whether at any poll both the player and the bomb had a track.
        for (int i = 0; i < 500 && MainGameCanvas.scriptGroup >= 0; i++) {
            member |= p.trackIndex >= 0 && bomb.trackIndex >= 0;
            Thread.sleep(20);
        }
        assertTrue("the player and the bomb play their tracks", member);
        assertTrue("the cut-scene ends", MainGameCanvas.scriptGroup < 0);
    }

    @Test
    public void bossShootsBobsWhenHitAndDiesWhenItsHealthRunsOut() throws Exception {
        PlayerHero p = play();
        place(p, 780, 255);
        p.stats[1] = p.stats[2];
        Actor boss = active(12);
        assertNotNull(boss);
        // waveIds holds slots as strings, so the slot number is turned into one before the
        // contains checks.
        String slot = String.valueOf(MainGameCanvas.actorSlots[12]);
        assertTrue("linked to its wave and active", MovingPlatform.waveIds.contains(slot) && boss.awake);
        int hp = p.stats[1], score = PlayerHero.score, ground = boss.posY >> 8;
        boolean bobbed = false;
        for (int i = 0; i < 60 && boss.stats[1] > 0; i++) {
            MidletRunner.press(canvas, -5);
            // Checks three frames after each shot, so that a lift above the ground y taken at the
            // start is seen while it lasts.
            for (int k = 0; k < 3; k++) {
                bobbed |= (boss.posY >> 8) < ground;
                assertTrue("alive: idle actions 1-4", boss.stats[1] <= 0 || boss.animId >= 1 && boss.animId <= 4);
                waitFrames(1);
            }
        }
        assertEquals(0, boss.stats[1]);
        assertTrue("a hit lifts it and sets it down", bobbed);
        assertTrue("it shot the player", p.stats[1] < hp);
        waitFrames(2);
        for (int i = 0; i < 100 && MovingPlatform.waveIds.contains(slot); i++) {
            assertEquals("dying: its action 5, no more shots", 5, boss.animId);
            Thread.sleep(20);
        }
        assertFalse("beaten: it leaves the wave", MovingPlatform.waveIds.contains(slot));
        assertEquals("kill score: 10 x its prop 19", score + 100, PlayerHero.score);
    }

    @Test
    public void movingPlatformCarriesThePlayerStandingOnIt() throws Exception {
        PlayerHero p = play();
        place(p, 330, 255);
        Actor platform = active(4);
        assertNotNull(platform);
        // boxes[1] is taken as the top of the platform's box relative to its anchor, so top is the
        // pixel row of its upper edge. The player is dropped 10 px above it.
        int top = (platform.posY >> 8) + platform.animation.boxes[1];
        place(p, platform.posX >> 8, top - 10);
        for (int i = 0; i < 40 && !(p.partner == platform && p.lastAction == 0); i++) {
            waitFrames(1);
        }
        assertSame("landed on it", platform, p.partner);
        assertEquals("standing", 0, p.lastAction);
        assertTrue(p.touchingSolid);
        // dx is the rider's offset from the platform in pixels. It is checked each frame and taken
        // afresh when the platform's speed changes.
        int dx = (p.posX - platform.posX) >> 8, moved = 0, x = platform.posX, speed = platform.velX;
        for (int i = 0; i < 60; i++) {
            waitFrames(1);
            assertEquals("on its top", top, p.posY >> 8);
            // where the platform stops or turns, the rider's step is a frame apart from its own
            if (platform.velX != speed) {
                speed = platform.velX;
                dx = (p.posX - platform.posX) >> 8;
            }
            assertTrue("carried along", Math.abs(dx - ((p.posX - platform.posX) >> 8)) <= 1);
            moved = Math.max(moved, Math.abs(platform.posX - x) >> 8);
        }
        assertTrue("it moved", moved > 10);
    }

    @Test
    public void aPushEndsOutOfTheWallAndABoxOffTheGroundIsLetGo() throws Exception {
        PlayerHero p = play();
        place(p, 70, 255);
        // the casing (actor 7, box 6 x 4) as the box
        Actor box = active(7);
        // The box's position is saved so that it can be put back at the end of the test.
        int x = box.posX, y = box.posY;
        MidletRunner.pause(canvas);
        // the push ends with the box's left edge at x 45: the hero's body box (25-45) has its left
        // top corner in wall column 1
        box.posX = 48 << 8;
        p.partner = box;
        p.setAction(19);
        p.setAnim(StateIds.STATE_ANIMS[19][2]);
        play();
        waitFrames(3);
        PlayTest.idle(p);
        assertEquals("its box's left edge on the wall", 42, p.posX >> 8);

        // a pushed box (type flag 16) lifted off the ground is let go
        MidletRunner.pause(canvas);
        // Flag 16 is set only while the game runs three frames and is cleared right after, so
        // later tests see the table unchanged.
        ActorData.typeFlags[box.typeId] |= 16;
        box.posY = 200 << 8;
        p.partner = box;
        p.setAction(19);
        p.setAnim(StateIds.STATE_ANIMS[19][0]);
        play();
        waitFrames(3);
        ActorData.typeFlags[box.typeId] &= ~16;
        assertNull(p.partner);
        assertEquals(0, p.lastAction);
        box.posX = x;
        box.posY = y;
    }

    @Test
    public void aFastShotFliesOnToTheEnemyBeforeTheWall() throws Exception {
        PlayerHero p = play();
        place(p, 165, 255);
        PlayTest.idle(p);
        MidletRunner.press(canvas, -3);
        MidletRunner.pause(canvas);
        Actor enemy = MainGameCanvas.getActor(2);
        enemy.stats[1] = 60;
        enemy.posX = 70 << 8;
        // 60 px a frame: the shot's first move ends in the enemy, 30 px short of the wall, whose
        // rows 14-15 are made of tiles that stop bullets (10)
        short[] shot = SpriteIds.bulletPatterns[0][0];
        // The test uses shot[5] as the template's speed in pixels a frame. It is set to 60 here
        // and back to 8 after the shot.
        shot[5] = 60;
        TerrainFlags wall = MainGameCanvas.worldMap.tileSet;
        // The rectangle {0, 224, 32, 256} covers pixels x 0-31 and y 224-255, which are columns
        // 0-1 and rows 14-15. setRegion also stores each changed tile for map 0.
        short[] rows = {0, 224, 32, 256};
        wall.setRegion(rows, 10, true);
        play();
        MidletRunner.press(canvas, -5);
        waitFrames(4);
        // Rows 14-15 are written back as 11, the type the wall test relies on.
        wall.setRegion(rows, 11, true);
        shot[5] = 8;
        // Health 60 minus one shot's 10 gives 50.
        assertEquals("the shot hits the enemy", 50, enemy.stats[1]);
    }

    @Test
    public void aLinkedCopyOfTheEnemyDiesAsTheEnemyDoes() throws Exception {
        PlayerHero p = play();
        place(p, 200, 255);
        MidletRunner.pause(canvas);
        // The original enemy is moved out of the way to x 400, so the shots reach only the copy at
        // x 260, ahead of the player.
        MainGameCanvas.getActor(2).posX = 400 << 8;
        Actor copy = Actor.spawn(2, 260 << 8, 255 << 8, false);
        play();
        waitFrames(2);
        // Health 10 means one hit is enough. The loop still fires up to 10 times in case a shot
        // misses.
        copy.stats[1] = 10;
        for (int i = 0; i < 10 && copy.stats[1] > 0; i++) {
            PlayTest.idle(p);
            MidletRunner.press(canvas, -5);
            waitFrames(4);
        }
        // Waits up to 2 s for the copy's slot to become -1.
        for (int i = 0; i < 100 && copy.slot >= 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("shot dead", 0, copy.stats[1]);
        assertEquals("removed when its death ends", -1, copy.slot);
    }

    @Test
    public void aCursorMovesWithTheKeysAndHashTakesItAway() throws Exception {
        PlayerHero p = play();
        place(p, 200, 255);
        MidletRunner.pause(canvas);
        // a copy of the NPC, its type made a cursor (class 33)
        short type = ActorData.typeClasses[1];
        ActorData.typeClasses[1] = 33;
        Actor cursor = Actor.spawn(1, 200 << 8, 200 << 8, false);
        play();
        canvas.keyPressed(-1);
        waitFrames(5);
        canvas.keyReleased(-1);
        int y = cursor.posY >> 8;
        // '#' is passed as its character code, 35, as a key code.
        MidletRunner.press(canvas, '#');
        waitFrames(2);
        ActorData.typeClasses[1] = type;
        assertTrue("moved up", y < 190);
        assertEquals("taken away", -1, cursor.slot);
    }
}
