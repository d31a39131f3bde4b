package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Path tables for actors that follow a path (Actor.startPath and Actor.update), read from the game
 * data by ActorData (see read).
 */
public final class MotionData {
    /**
     * paths[p] is path p, one row per segment: {point set, repeat count, action}. An actor uses
     * path stats[27]; -1 means none.
     */
    public static short[][][] paths;
    /**
     * points[s] is point set s, as pairs of x and y steps in pixels added to the position one pair
     * per update.
     */
    public static short[][] points;

    /**
     * Reads paths as a table, then the point sets: a short count, then for each set a short length
     * and that many shorts.
     */
    public static void read(DataInputStream in) throws IOException {
        // Order matters: the paths table comes before the point sets in the stream.
        paths = readTable(in);
        points = new short[in.readShort()][];
        for (int i = 0; i < points.length; ++i) {
            points[i] = readShorts(in);
        }
    }

    /**
     * A table is a short count of entries; each entry a short count of rows; each row a short
     * length and that many shorts.
     */
    static short[][][] readTable(DataInputStream in) throws IOException {
        // Every count is a signed short, so a table or row holds at most 32767 items; a stream
        // that ends early throws EOFException.
        short[][][] table = new short[in.readShort()][][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new short[in.readShort()][];
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = readShorts(in);
            }
        }
        return table;
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        short[] row = new short[in.readShort()];
        for (int i = 0; i < row.length; ++i) {
            row[i] = in.readShort();
        }
        return row;
    }
}
