package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Effect and bullet tables, read from the game data by ActorData (see read).
 */
public final class SpriteIds {
    /**
     * effects[n] is the list of bullet pattern rows that BulletManager.spawnBullets spawns for
     * effect n: the shot or hit effect of an attacking frame, chosen by the frame's offset or type
     * (hit sparks from entry 16 on). The first value of a row selects bulletPatterns[row[0]].
     */
    public static short[][][] effects;
    /**
     * bulletPatterns[p] holds the bullet templates of pattern p, one short[] per bullet, as
     * BulletManager.spawnBullets copies them.
     */
    public static short[][][] bulletPatterns;

    /**
     * Reads effects then bulletPatterns, each as MotionData.readTable reads a table.
     */
    public static void read(DataInputStream in) throws IOException {
        // Order matters: effects come before bulletPatterns in the stream, and both use the table
        // layout of MotionData.readTable.
        effects = MotionData.readTable(in);
        bulletPatterns = MotionData.readTable(in);
    }
}
