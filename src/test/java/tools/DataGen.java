package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the plainest game data into folder args[0] (src/main/resources/bin): header.bin, text.bin,
 * actor.bin, event.bin, animation.bin and map.bin, in the layouts written beside their loaders
 * (ActorData, Battle, Module/AnimSet, TerrainFlags). Frames are stand-in rectangles of one colour.
 * Run: mvn -q test-compile && java -cp target/test-classes tools.DataGen src/main/resources/bin
 */
public final class DataGen {
    // Animation sets: 0 player, 1 dialog portraits and bubbles, 2 enemy, 3 soldier, 4 boss, 5 cut-scene
    // starter, 6 platform, 7 and 8 player with weapons 1 and 2, 9 NPC, 10 bullets, sparks and casings.
    // Module i is the sheet of set i: {width, height, colour, action count}.
    static final int[][] SETS = {
        {20, 36, 0x3060FF, 85}, {40, 40, 0xFFFF80, 4}, {22, 34, 0xE03030, 8}, {22, 36, 0xC06060, 24},
        {44, 56, 0xA020C0, 24}, {16, 24, 0xFF8000, 4}, {48, 12, 0x909090, 2}, {20, 36, 0x2090FF, 85},
        {20, 36, 0x20C0FF, 85}, {20, 36, 0x30C030, 4}, {6, 4, 0xFFFFFF, 4}};
    // Player actions whose second frame carries an attack box (PlayerHero.fireShot): shots, and
    // grenade throws whose frame offset 1 picks SpriteIds.effects[1] (the grenade).
    static final int[] PLAYER_SHOTS = {8, 9, 10, 11, 12, 37, 49};
    static final int[] PLAYER_THROWS = {23, 35, 83};

    public static void main(String[] args) throws IOException {
        // With no argument the files go to src/main/resources/bin.
        String dir = args.length > 0 ? args[0] : "src/main/resources/bin";
        write(dir + "/animation.bin", animations());
        write(dir + "/map.bin", maps());
        write(dir + "/header.bin", header());
        write(dir + "/text.bin", texts());
        write(dir + "/actor.bin", actors());
        write(dir + "/event.bin", events());
    }

    static void write(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        out.write(data);
        out.close();
    }

    /**
     * Each value is written as a big-endian 16-bit word and keeps only its low 16 bits, so -1
     * becomes 0xFFFF.
     */
    static void shorts(DataOutputStream o, int[] v) throws IOException {
        for (int i = 0; i < v.length; i++) {
            o.writeShort(v[i]);
        }
    }

    static boolean has(int[] v, int x) {
        for (int i = 0; i < v.length; i++) {
            if (v[i] == x) {
                return true;
            }
        }
        return false;
    }

    /** Module record: no image, a stand-in colour, frames {x, y, w, h}. */
    static void module(DataOutputStream o, int color, int[] frames) throws IOException {
        // The frame count is derived from the array: {0, 0, w, h, 0, 0, w + 8, h} gives 8 / 4 = 2
        // frames, so the length must be a multiple of 4.
        o.writeByte(0);
        o.writeInt(color);
        o.writeShort(frames.length / 4);
        shorts(o, frames);
    }

    /** Motion record (velX, velY, accX, accY in pixels) of action a of set s. */
    static int[] motion(int s, int a) {
        // Sets 0, 7 and 8 share the player's action numbers, so they get the same walk and jump
        // motions. Every value must fit a signed byte, as animSet casts each one.
        if (s == 0 || s == 7 || s == 8) {
            if (a >= 3 && a <= 5) {
                return new int[]{4, 0, 0, 0};        // walk
            }
            if (a >= 15 && a <= 26) {
                return new int[]{0, -8, 0, 1};       // jump
            }
        }
        if (s == 3 && a == 6) {
            return new int[]{2, 0, 0, 0};            // soldier walk (Boss actions 1 and 10)
        }
        return new int[]{0, 0, 0, 0};
    }

    /**
     * AnimSet record of set s: one module slot (module s), frame 0 the body, frame 1 the body with
     * an attack box in front (drawn 8 px wider). An action is two steps of frame 0, 3 updates each,
     * or for an attack three steps: frame 0 (2), frame 1 (1), frame 0 (2); so each action ends
     * and raises the animation's finished flag (4). The body box is w x h with the anchor at the
     * middle of its bottom edge (the actor's feet).
     */
    static byte[] animSet(int s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        int w = SETS[s][0], h = SETS[s][1], actions = SETS[s][3];
        o.writeShort(1);              // module slots
        o.writeShort(s);              // slotModules
        o.writeShort(0);              // slot parts
        o.writeByte(0);               // suits
        o.writeShort(2);              // frameRefs: module s frames 0, 1
        // A frame reference packs the module into the high 16 bits and its frame into the low 16.
        // Set 3's second reference is 3 << 16 | 1 = 0x30001.
        o.writeInt(s << 16);
        o.writeInt(s << 16 | 1);
        o.writeShort(2);              // frames
        o.write(new byte[]{0, 0, 0, 1});   // frameBoxRows: body row 0; attack row 0 (none) / 1
        o.write(new byte[]{1, 1});    // one piece each
        // These are piece start indexes, one more than the frames: frame 0 uses piece 0, frame 1
        // uses piece 1, and 2 closes the list.
        shorts(o, new int[]{0, 1, 2});
        o.writeShort(2);              // pieces: sheet frame i, top left at (-w/2, -h)
        for (int i = 0; i < 2; i++) {
            // The sheet frame sits from bit 18 up, x in bits 9..17 and y in bits 0..8, each a
            // 9-bit two's complement. For w = 20 and h = 36, x = -10 becomes 502 and y = -36
            // becomes 476; offsets outside -256..255 wrap.
            o.writeInt(i << 18 | (-w / 2 & 0x1FF) << 9 | (-h & 0x1FF));
        }
        // the soldier attacks with actions 5, 7, 8 and 11 (Boss.stateAnimTable[3] and action 3)
        boolean player = s == 0 || s == 7 || s == 8;
        boolean[] attack = new boolean[actions];
        int steps = 0;
        for (int a = 0; a < actions; a++) {
            // The attack actions are the player's shots and throws, action 4 of set 2, the
            // soldier's four, and actions 2 and 4 of set 4. No other set attacks.
            attack[a] = player ? has(PLAYER_SHOTS, a) || has(PLAYER_THROWS, a)
                    : s == 2 ? a == 4 : s == 3 ? a == 5 || a == 7 || a == 8 || a == 11
                    : s == 4 ? a == 2 || a == 4 : false;
            // steps must hold the total over all actions before the step table is written, because
            // that count comes first.
            steps += attack[a] ? 3 : 2;
        }
        o.writeShort(actions);
        for (int a = 0; a < actions; a++) {
            // The index is offset by one because motion record 0 is the all-zero record written
            // below.
            o.writeByte(a + 1);       // motion record a + 1
        }
        for (int a = 0; a < actions; a++) {
            o.writeByte(attack[a] ? 3 : 2);   // steps
        }
        // There are actions + 1 start offsets, counted in shorts at two per step. Set 2 (8
        // actions, only action 4 attacking) gives 0, 4, 8, 12, 16, 22, 26, 30, 34, where the last
        // is 2 x 17 steps.
        for (int a = 0, at = 0; a <= actions; a++) {
            o.writeShort(at);
            // The a < actions test keeps the final pass from reading attack[actions], which would
            // throw.
            at += a < actions && attack[a] ? 6 : 4;
        }
        // steps: frame | duration << 10, segment word (0 none); an attack shows frame 1 for one
        // update; the boss's and the soldier's are key frames of type 1 (Boss.spawnEffect:
        // SpriteIds.effects[17]), a grenade throw's has frame offset 1
        o.writeShort(steps);
        for (int a = 0; a < actions; a++) {
            if (attack[a]) {
                // Only attack actions get here. The soldier's and boss's middle step is marked
                // 0x1000 and a player grenade throw's 0x100; set 2 gets 0.
                int segment = s == 3 || s == 4 ? 0x1000 : s != 2 && has(PLAYER_THROWS, a) ? 0x100 : 0;
                // An attack shows frame 0 for 2 updates, frame 1 for 1, then frame 0 for 2, five
                // updates in all. Any other action shows frame 0 twice for 3, six updates in all.
                shorts(o, new int[]{2 << 10, 0, 1 | 1 << 10, segment, 2 << 10, 0});
            } else {
                shorts(o, new int[]{3 << 10, 0, 3 << 10, 0});
            }
        }
        o.writeShort(1);              // bodyBoxes
        // attackBoxes: none, attack box in front; the player's is a line at the muzzle and the
        // soldier's one at its front edge, as shots leave from its right edge, which facing left
        // mirrors onto its left
        o.writeShort(2);
        // The box is left, top, right, bottom. w - w / 2 keeps the width exactly w even when w is
        // odd: w = 21 gives -10..11.
        shorts(o, new int[]{-w / 2, -h, w - w / 2, 0});
        // Row 1 runs from the top down to half height. Its x is a line at w / 2 + 24 for the
        // player (w = 20: x 34), a line at w / 2 for the soldier, and w / 2 to w / 2 + 24 for
        // other sets.
        shorts(o, new int[]{0, 0, 0, 0, player ? w / 2 + 24 : w / 2, -h, s == 3 ? w / 2 : w / 2 + 24,
            -h / 2});
        o.writeShort(actions + 1);
        // Motion record 0 is all zeros; no action points to it, since action records start at 1.
        o.write(new byte[5]);
        for (int a = 0; a < actions; a++) {
            int[] m = motion(s, a);
            // Each value is cut to a signed byte, and the fifth byte is always 0.
            o.write(new byte[]{(byte) m[0], (byte) m[1], (byte) m[2], (byte) m[3], 0});
        }
        o.flush();
        return b.toByteArray();
    }

    static byte[] animations() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        int n = SETS.length;
        byte[][] sets = new byte[n][];
        byte[][] mods = new byte[n][];
        for (int s = 0; s < n; s++) {
            sets[s] = animSet(s);
            ByteArrayOutputStream mb = new ByteArrayOutputStream();
            DataOutputStream mo = new DataOutputStream(mb);
            int w = SETS[s][0], h = SETS[s][1];
            // Sheet frame 1 is 8 px wider than frame 0 to hold the attack box.
            module(mo, SETS[s][2], new int[]{0, 0, w, h, 0, 0, w + 8, h});
            mo.flush();
            mods[s] = mb.toByteArray();
        }
        // The set and module counts are equal because set s uses module s as its only slot, so
        // module i must stay at index i.
        o.writeShort(n);
        o.writeShort(n);
        offsets(o, sets);
        for (int s = 0; s < n; s++) {
            o.write(sets[s]);
        }
        offsets(o, mods);
        for (int s = 0; s < n; s++) {
            o.write(mods[s]);
        }
        o.flush();
        return b.toByteArray();
    }

    static void offsets(DataOutputStream o, byte[][] records) throws IOException {
        // This writes records.length + 1 running byte offsets from 0, so record i lies between
        // entries i and i + 1. Lengths 30 and 40 give 0, 30, 70.
        int at = 0;
        o.writeInt(0);
        for (int i = 0; i < records.length; i++) {
            at += records[i].length;
            o.writeInt(at);
        }
    }

    // Tile kinds of the maps: collision type and the base tile drawn for it.
    static final int SKY = 0, GROUND = 1, WALL = 2, LEDGE = 3;

    static byte[] level(int cols, boolean first) throws IOException {
        int rows = 20;
        byte[] base = new byte[cols * rows];
        byte[] obj = new byte[cols * rows];
        byte[] coll = new byte[cols * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int kind = SKY;
                // Two wall columns stand at each edge, and rows 16..19 are ground, whose top is y
                // 16 x 16 = 256.
                if (c < 2 || c >= cols - 2) {
                    kind = WALL;
                } else if (r >= 16) {
                    kind = GROUND;
                } else if (first && r == 12 && c >= 14 && c <= 19) {
                    kind = LEDGE;
                } else if (first && r == 15 && c >= 36 && c <= 37) {
                    kind = WALL;
                } else if (!first && r == 13 && c >= 10 && c <= 14) {
                    kind = LEDGE;
                }
                int i = r * cols + c;
                base[i] = (byte) kind;
                obj[i] = -1;
                // The collision byte is 0 for sky, 17 for ledges, and 11 for ground and walls
                // alike.
                coll[i] = (byte) (kind == SKY ? 0 : kind == LEDGE ? 17 : 11);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(cols);
        o.writeShort(rows);
        o.writeByte(3);
        o.write(base);
        o.write(obj);
        o.write(coll);
        o.writeShort(8);              // spriteIndex: base tile k -> picture k, no transform
        o.write(new byte[]{0, 0, 1, 0, 2, 0, 3, 0});
        o.writeShort(8);              // spriteData: picture k -> tile module k, frame 0
        o.write(new byte[]{0, 0, 1, 0, 2, 0, 3, 0});
        o.writeShort(0);
        o.writeShort(0);
        o.flush();
        return b.toByteArray();
    }

    static byte[] maps() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        int[] colors = {0x203050, 0x806040, 0x606060, 0xA0A040};
        ByteArrayOutputStream mb = new ByteArrayOutputStream();
        DataOutputStream mo = new DataOutputStream(mb);
        for (int i = 0; i < colors.length; i++) {
            module(mo, colors[i], new int[]{0, 0, 16, 16});
        }
        mo.flush();
        o.writeShort(colors.length);
        // The tile modules are preceded by their total byte length.
        o.writeInt(mb.size());
        o.write(mb.toByteArray());
        // Map 0 is 64 columns (1024 px) and map 1 is 32 (512 px); their order here gives the map
        // numbers the events use.
        byte[][] levels = {level(64, true), level(32, false)};
        o.writeShort(levels.length);
        offsets(o, levels);
        for (int i = 0; i < levels.length; i++) {
            o.write(levels[i]);
        }
        o.flush();
        return b.toByteArray();
    }

    /** Table as MotionData.readTable reads it: entries of rows. */
    static void table(DataOutputStream o, int[][][] t) throws IOException {
        // There are three nested counts: entries, rows per entry, and shorts per row.
        o.writeShort(t.length);
        for (int i = 0; i < t.length; i++) {
            o.writeShort(t[i].length);
            for (int j = 0; j < t[i].length; j++) {
                o.writeShort(t[i][j].length);
                shorts(o, t[i][j]);
            }
        }
    }

    // Actor types: {class, animation set, type flags, draw layer}.
    static final int[][] TYPES = {
        {0, 0, 9, 5},     // 0 player
        {1, 9, 0, 2},     // 1 NPC (plain Actor)
        {26, 2, 9, 3},    // 2 enemy (StateActor 26: hit, dies)
        {2, 5, 0, 2},     // 3 cut-scene starter (Bomb)
        {21, 6, 32, 1},   // 4 moving platform (StateActor 21; type flag 32: the player lands on it)
        {201, 4, 9, 3},   // 5 boss
        {200, -1, 0, -1}, // 6 map controller
        {1, 9, 0, -1},    // 7 trigger area / wave (not drawn)
        {1, 10, 0, 4},    // 8 shell casing thrown on each shot (PlayerHero.fireShot)
        {52, 3, 9, 3}};   // 9 soldier (Boss class 52)

    static byte[] header() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(TYPES.length);
        for (int i = 0; i < TYPES.length; i++) {
            shorts(o, TYPES[i]);
        }
        // Map 1's list leaves out sets 3 to 6, which none of map 1's actor types use.
        int[][] maps = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {0, 1, 2, 7, 8, 9, 10}};
        o.writeShort(maps.length);
        for (int i = 0; i < maps.length; i++) {
            o.writeShort(maps[i].length);
            shorts(o, maps[i]);
        }
        o.writeShort(1);              // dialogAnimSet
        // SpriteIds: effects 0..15 the player's (pattern 0 shot, id 1 the grenade: pattern 2),
        // 16..31 the enemies' (pattern 1)
        int[][][] ids = new int[32][][];
        for (int i = 0; i < ids.length; i++) {
            // Effect 1 uses pattern 2; the other effects 0..15 use pattern 0, and 16..31 use
            // pattern 1.
            ids[i] = new int[][]{{i == 1 ? 2 : i < 16 ? 0 : 1}};
        }
        table(o, ids);
        // bullet templates: type, set, sequence, damage/2, angle, speed, impact sequence, accX, accY,
        // offset x, y, flags (0x20 hits tiles), delay, 0
        table(o, new int[][][]{
            {{0, 10, 0, 5, 0, 8, 1, 0, 0, 0, 0, 0x20, 0, 0}},
            {{0, 10, 1, 5, 0, 5, 2, 0, 0, 0, 0, 0x20, 0, 0}},
            {{0, 10, 3, 8, 60, 5, 2, 0, 1, 0, 0, 0x20, 0, 0}}});
        // MotionData: one path (point set 0 once, action 0), one point set
        table(o, new int[][][]{{{0, 1, 0}}});
        o.writeShort(1);
        o.writeShort(4);
        shorts(o, new int[]{1, 0, 1, 0});
        o.flush();
        return b.toByteArray();
    }

    static byte[] texts() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(1);
        shorts(o, new int[]{0, 0});
        o.writeShort(1);
        // writeUTF stores a 2-byte length and then modified UTF-8, so a string over 65535 encoded
        // bytes throws.
        o.writeUTF("B\u1ea1n c\u00f3 mu\u1ed1n xem \u0111\u01b0\u1eddng ph\u00eda tr\u01b0\u1edbc kh\u00f4ng?");
        o.writeShort(0);
        o.writeShort(2);
        o.writeUTF("C\u00f3");
        o.writeUTF("Kh\u00f4ng");
        o.flush();
        return b.toByteArray();
    }

    /** Actor record: props 0..50; p = {type, flags, event, action, x, y, left, top, right, bottom}. */
    static int[] actor(int[] p) {
        // There are 51 slots for props 0..50, and props not set from p stay 0. For example, p[4]
        // and p[5] (x, y) land in props 8 and 9.
        int[] a = new int[51];
        a[0] = p[0];
        a[2] = p[1];
        a[5] = p[2];
        a[7] = p[3];
        a[8] = p[4];
        a[9] = p[5];
        a[10] = p[6];
        a[11] = p[7];
        a[12] = p[8];
        a[13] = p[9];
        return a;
    }

    static int[] step(int time, int action, int x, int y, int flags) {
        return new int[]{time, action, x, y, flags};
    }

    static byte[] mapActors(int[][] actors, int[][] groupMembers, int[] lengths, int[][][][] tracks)
            throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(0);              // map flags: no mid-layer banner
        o.writeShort(actors.length);
        for (int i = 0; i < actors.length; i++) {
            o.writeShort(actors[i].length);
            shorts(o, actors[i]);
        }
        o.writeShort(groupMembers.length);
        for (int g = 0; g < groupMembers.length; g++) {
            o.writeShort(groupMembers[g].length);
            shorts(o, groupMembers[g]);
            // The group length goes after its members and before their tracks.
            o.writeShort(lengths[g]);
            for (int m = 0; m < groupMembers[g].length; m++) {
                int[][] t = tracks[g][m];
                o.writeShort(t.length);
                for (int k = 0; k < t.length; k++) {
                    // Each step takes 9 bytes: a time short, an action byte, a 0 byte, x and y
                    // shorts, and a flags byte. Action and flags keep only their low 8 bits.
                    o.writeShort(t[k][0]);
                    o.writeByte(t[k][1]);
                    o.writeByte(0);
                    o.writeShort(t[k][2]);
                    o.writeShort(t[k][3]);
                    o.writeByte(t[k][4]);
                }
            }
        }
        o.flush();
        return b.toByteArray();
    }

    static byte[] actors() throws IOException {
        // map 0: 64 x 20 tiles (1024 x 320), ground top at y 256. The controller (8) starts wave 9,
        // whose boss (12, prop 16) and soldier (13, prop 44) are linked by their group id; when
        // both are beaten wave 10
        // (tally event) follows, then wave 11 (nothing) for good. The waves bound the camera to
        // their box: the whole map.
        int[][] m0 = {
            actor(new int[]{0, 12, -1, 0, 56, 256, 36, 210, 76, 256}),      // 0 player
            actor(new int[]{1, 8, 0, 0, 120, 256, 96, 200, 150, 256}),      // 1 NPC, event 0
            actor(new int[]{2, 0x1C, -1, 0, 260, 256, 240, 200, 280, 256}), // 2 enemy
            actor(new int[]{3, 8, -1, 0, 560, 256, 540, 200, 580, 256}),    // 3 cut-scene starter
            actor(new int[]{4, 8, -1, 0, 360, 240, 300, 200, 460, 250}),    // 4 moving platform
            actor(new int[]{7, 0, 2, 0, 976, 256, 960, 200, 992, 256}),     // 5 exit to map 1, event 2
            actor(new int[]{7, 0, 1, 0, 700, 256, 690, 200, 710, 256}),     // 6 cut-scene + tally, event 1
            actor(new int[]{8, 4, -1, 0, 48, 250, 40, 240, 56, 256}),       // 7 shell casing
            actor(new int[]{6, 2, -1, 0, 0, 0, 0, 0, 16, 16}),              // 8 controller
            actor(new int[]{7, 2, -1, 0, 0, 0, 0, 0, 1024, 320}),           // 9 wave: the boss
            actor(new int[]{7, 2, 3, 0, 0, 0, 0, 0, 1024, 320}),            // 10 wave: tally event
            actor(new int[]{7, 2, -1, 0, 0, 0, 0, 0, 1024, 320}),           // 11 wave: none
            actor(new int[]{5, 9, -1, 0, 860, 256, 820, 180, 900, 256}),    // 12 boss, facing left
            actor(new int[]{9, 9, -1, 0, 300, 256, 280, 200, 320, 256})};   // 13 soldier, facing left
        m0[0][16] = 7;    // the casing the player's shots throw
        m0[2][15] = 60;   // health
        m0[2][16] = 1;    // removed when its death ends
        m0[3][15] = 0;    // cut-scene camera follows its leader
        // The controller starts wave 9. Prop 28 then chains the waves 9 -> 10 -> 11, and 11 names
        // itself, so it stays last.
        m0[8][15] = 9;
        m0[9][28] = 10;
        m0[10][28] = 11;
        m0[11][28] = 11;
        m0[12][15] = 100; // health
        m0[12][16] = 9;   // group: wave 9 (wakeCondition 0: active while in a group)
        m0[12][17] = 1;   // counted: the wave ends when it is beaten
        m0[12][18] = -1;  // no path
        m0[12][19] = 10;  // score / 10
        m0[4][15] = 1;    // platform: moves by itself, waits at the ends
        m0[4][16] = 1;    // px per tick
        m0[4][17] = 64;   // range
        m0[4][18] = 3;    // horizontal, starts right
        m0[4][19] = 10;   // wait ticks
        // soldier: hp, score / 10, state chances (cumulative; E = D and aggro 0: states 2 and 8
        // have no animation in Boss.stateAnimTable), roll, aggro, ranges, times (a chase of 10
        // ticks, so it seldom walks past the player); sight 30: an attack at a player it sees that
        // near is its close one (action 5, which fires nothing), farther it shoots
        int[] soldier = {40, 5, 40, 50, 60, 75, 75, 85, 100, 100, 0, 30, 0, 50, 50, 10, 10, 20, 20,
            15, 120, 30, 10, 60, 0, 20, -1, -1, 0, 9, 0, 0, 0, 0, 1};
        // This fills props 15..49 with the 35 soldier values. soldier[29] = 9 lands in prop 44,
        // the same group id as the boss's prop 16. More than 36 values would overrun the 51 props
        // and throw.
        System.arraycopy(soldier, 0, m0[13], 15, soldier.length);
        // cut-scene 0, started by the Bomb-class actor 3 (or event 1): it moves right, the player
        // walks out of its area (else it starts again at once)
        byte[] b0 = mapActors(m0, new int[][]{{3, 0}}, new int[]{90}, new int[][][][]{{
            {step(0, 0, 560, 256, 0), step(45, 3, 600, 256, 0), step(90, 0, 640, 256, 8)},
            {step(0, 3, 530, 256, 0), step(20, 0, 610, 256, 0), step(90, 0, 610, 256, 8)}}});
        // map 1: 32 x 20 tiles (512 x 320)
        int[][] m1 = {
            actor(new int[]{0, 12, -1, 0, 96, 256, 76, 210, 116, 256}),     // 0 player
            actor(new int[]{2, 0x1C, -1, 0, 300, 256, 280, 200, 320, 256}), // 1 enemy
            actor(new int[]{7, 0, 0, 0, 40, 256, 32, 200, 44, 256}),        // 2 exit back to map 0, event 0
            actor(new int[]{8, 4, -1, 0, 128, 250, 120, 240, 136, 256}),    // 3 shell casing
            actor(new int[]{7, 0, 1, 0, 464, 256, 448, 200, 480, 256})};    // 4 the game's end, event 1
        // Actor indexes are per map: the player's casing is actor 3 here but actor 7 on map 0.
        m1[0][16] = 3;
        m1[1][15] = 60;
        m1[1][16] = 1;
        // Map 1 has no cut-scene groups, so all three arrays are empty.
        byte[] b1 = mapActors(m1, new int[0][], new int[0], new int[0][][][]);
        return blocks(new byte[][]{b0, b1});
    }

    /** short count, then each block as an int length and the block. */
    static byte[] blocks(byte[][] blocks) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(blocks.length);
        for (int i = 0; i < blocks.length; i++) {
            o.writeInt(blocks[i].length);
            o.write(blocks[i]);
        }
        o.flush();
        return b.toByteArray();
    }

    static byte[] mapEvents(String[] dialogs, int[][] events) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(dialogs.length);
        for (int i = 0; i < dialogs.length; i++) {
            o.writeUTF(dialogs[i]);
            // Each dialog line is followed by a 0 short.
            o.writeShort(0);
        }
        o.writeShort(events.length);
        for (int i = 0; i < events.length; i++) {
            o.writeShort(events[i].length);
            shorts(o, events[i]);
        }
        o.flush();
        return b.toByteArray();
    }

    static byte[] events() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(4);              // flag 0 (NPC talked, this visit) is cleared on map load
        o.write(new byte[]{2, 0, 0, 0});
        o.writeShort(2);
        String[] items = {
            "S\u00fang l\u1ee5c", "B\u1eafn t\u1eebng vi\u00ean.",
            "S\u00fang m\u00e1y", "B\u1eafn nhanh.",
            "S\u00fang phun l\u1eeda", "B\u1eafn g\u1ea7n, s\u00e1t th\u01b0\u01a1ng l\u1edbn."};
        o.writeShort(items.length);
        for (int i = 0; i < items.length; i++) {
            o.writeUTF(items[i]);
        }
        String[] d0 = {
            "Xin ch\u00e0o! Ph\u00eda tr\u01b0\u1edbc c\u00f3 k\u1ebb \u0111\u1ecbch.",
            "\u0110\u01b0\u1ee3c r\u1ed3i, c\u1ea9n th\u1eadn nh\u00e9!"};
        // The event indexes match the actors' event props: the NPC uses 0, actor 6 uses 1, the
        // exit uses 2, and wave 10 uses 3. Reordering this list would break those links.
        int[][] e0 = {
            // NPC, once per visit (flag 0): dialog, choice; answer 0 (yes): camera to the
            // enemy and back (the player stays in view: the wave bounds keep it there), else a
            // second line
            {7, 0, 0, 30, 6, 0, 1, 1, 1, 0, 0, 0, 0, 2, 0, 3, 0, 0, 24, 4, 200, 160, 1280, 0,
                1, 1, 0, 0, 1, 0, 0},
            {13, 3, 10, 0},                         // cut-scene of actor 3 (scene 19), kill tally
            {5, 1, 96, 256, 1},                     // to map 1
            {10, 0}};                               // boss beaten: kill tally
        byte[] b0 = mapEvents(d0, e0);
        // On map 1, event 0 returns to map 0 at x 930 and event 1 (actor 4) ends the game.
        byte[] b1 = mapEvents(new String[]{"V\u1ec1 l\u1ea1i."}, new int[][]{{5, 0, 930, 256, 0}, {14}});
        o.write(blocks(new byte[][]{b0, b1}));
        o.flush();
        return b.toByteArray();
    }
}
