package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import game.MainGameCanvas;

/**
 * Bang du lieu cua game: loai actor, bang actor cua map, kich ban (script tracks), van ban hoi
 * thoai co lua chon. Doc tu /bin/ khi khoi dong va moi lan tai map.
 * <p>
 * All files are read with DataInputStream: short = 2 bytes big-endian, int = 4 bytes big-endian,
 * UTF = DataInputStream.readUTF (2-byte length, modified UTF-8).
 */
public final class ActorData {
    private static ActorData instance;
    /** Number of animation sets in /bin/animation.bin. */
    public static short animCount;
    /** Animation sets by id; a map loads only those in mapAnimations[map]. */
    public static AnimSet[] animSets;
    public static Module[] modules;
    /** Animation set ids each map uses, by map id. */
    public static short[][] mapAnimations;
    /** Per actor type: class id (what MainGameCanvas.activateActor creates), animation set, flags, draw layer. */
    public static short[] typeClasses;
    public static short[] typeAnimations;
    public static short[] typeFlags;
    public static short[] typeDrawLayers;
    /** The shared animation set: NPC dialog portraits and the actors' bubbles. */
    public static short dialogAnimSet;
    /** Text dialogs with choices (scene 18), by text id. */
    public static String[] textBodies;
    public static short[][] textSigns;
    public static String[][] textChoices;
    /** The choice the player made in each text dialog, read by the scripts. */
    public static int[] textResults;
    /** Per style: {color id (0 white, else Screen.colors[id]), font id (0 default, 1 alt, 2 extra)}. */
    public static short[][] textStyles;
    /** Flags of the current map: 2 mid-layer banner follows the camera, 4 banner fixed. */
    public static int flags;
    public static int actorCount;
    /** Props of all actors of the map, one after another; actor i starts at actorOffsets[i]. */
    public static short[] actorTable;
    public static int[] actorOffsets;
    /** Cut-scene groups of the map: members (actor ids), length in script time, one track per member. */
    public static int groupCount;
    public static short[] groupSizes;
    public static short[][] groupMembers;
    public static short[] scriptLengths;
    public static byte[][][] scriptData;

    /**
     * The tables are all static; the instance only gives access to load.
     */
    public static ActorData getInstance() {
        if (instance == null) {
            instance = new ActorData();
        }
        return instance;
    }

    /**
     * Reads /bin/header.bin:
     * <pre>
     * short typeCount
     * typeCount x { short classId, short animSet, short typeFlags, short drawLayer }
     * short mapCount
     * mapCount x { short n, n x short animSetId }      animation sets the map uses (must include dialogAnimSet
     *                                                 and the sets of every type placed in the map)
     * short dialogAnimSet
     * SpriteIds block, as SpriteIds.read reads it (tables effects, bulletPatterns)
     * MotionData block, as MotionData.read reads it (table paths, point sets)
     * </pre>
     * classId: 2 Bomb, 3 MovingPlatform, 21-26/29-34/68 StateActor, 27/28/52-55/201 Boss, 200 the map's
     * controller (not activated as an actor), other values a plain Actor (the player is type 0).
     * typeFlags: bit 1 can be hit and targeted, bit 8 knockback goes through move.
     */
    public static void loadHeaders() {
        try {
            // A missing file gives a null stream, so the first read throws, and the catch only
            // prints it.
            DataInputStream dis = new DataInputStream(ActorData.class.getResourceAsStream("/bin/header.bin"));
            int typeCount = dis.readShort();
            typeClasses = new short[typeCount];
            typeAnimations = new short[typeCount];
            typeFlags = new short[typeCount];
            typeDrawLayers = new short[typeCount];
            for (int i = 0; i < typeCount; i++) {
                typeClasses[i] = dis.readShort();
                typeAnimations[i] = dis.readShort();
                typeFlags[i] = dis.readShort();
                typeDrawLayers[i] = dis.readShort();
            }
            mapAnimations = new short[dis.readShort()][];
            for (int i = 0; i < mapAnimations.length; i++) {
                mapAnimations[i] = readShorts(dis, dis.readShort());
            }
            dialogAnimSet = dis.readShort();
            // SpriteIds and MotionData read straight on from this stream, so their blocks must
            // follow dialogAnimSet, in this order.
            SpriteIds.read(dis);
            MotionData.read(dis);
            dis.close();
        } catch (Exception e) {
            // A short file stops loading at the failing read. Tables assigned before it keep the
            // new data; later ones keep their old values.
            e.printStackTrace();
        }
    }

    /**
     * Reads the head of /bin/animation.bin (short animCount, short moduleCount, as AnimSet.loadAll
     * reads it) and makes the empty tables that the map loads fill.
     */
    public static void loadAnimations() {
        try {
            DataInputStream dis = new DataInputStream(ActorData.class.getResourceAsStream("/bin/animation.bin"));
            animCount = dis.readShort();
            animSets = new AnimSet[animCount];
            // Only the counts are read. animSets and modules hold nulls until a map load fills
            // them.
            modules = new Module[dis.readShort()];
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads /bin/text.bin:
     * <pre>
     * short styleCount
     * styleCount x { short colorId, short fontId }      style 0 is the default style
     * short textCount
     * textCount x {
     *     UTF body
     *     short signCount, signCount x { short charIndex, short sign, short arg }
     *             sign 0 new line, 2 style arg from charIndex on, 3 back to style 0
     *     short choiceCount (at least 2), choiceCount x UTF choice
     * }
     * </pre>
     */
    public static void loadStrings() {
        try {
            DataInputStream dis = new DataInputStream(ActorData.class.getResourceAsStream("/bin/text.bin"));
            textStyles = new short[dis.readShort()][];
            for (int i = 0; i < textStyles.length; i++) {
                textStyles[i] = readShorts(dis, 2);
            }
            int count = dis.readShort();
            textBodies = new String[count];
            textSigns = new short[count][];
            textChoices = new String[count][];
            // Every answer starts at 0, so a script reads 0 for a dialog the player has not
            // answered yet.
            textResults = new int[count];
            for (int i = 0; i < count; i++) {
                textBodies[i] = dis.readUTF();
                // Each sign is a triple of shorts, so the count is multiplied by 3.
                textSigns[i] = readShorts(dis, dis.readShort() * 3);
                textChoices[i] = new String[dis.readShort()];
                for (int j = 0; j < textChoices[i].length; j++) {
                    textChoices[i][j] = dis.readUTF();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the block of one map from /bin/actor.bin:
     * <pre>
     * short mapCount
     * mapCount x { int length (bytes of the rest of this map's block), block }
     * block:
     *   short flags                                      see ActorData.flags
     *   short actorCount
     *   actorCount x { short n, n x short prop }        actor id = index; actor 0 is the player
     *   short groupCount
     *   groupCount x {
     *       short memberCount, memberCount x short actorId
     *       short length                                 script time at which the cut-scene ends
     *       memberCount x { short stepCount, stepCount x 9 bytes step }   the member's track
     *   }
     * </pre>
     * Props, as Actor and MainGameCanvas read them (getAttr(0x4000 | k) reads prop k): 0 type id,
     * 2 flags (bit 2 only activated when forced / done, bit 4 always active, 0x40 with 2: cleared
     * when it leaves view, 0x80 no score), 3 state, 5 event id of the map's events (-1 none),
     * 7 action, 8 x, 9 y, 10-13 area left, top, right, bottom (pixels: activation and trigger area),
     * 14 and up by class (15 of the class-200 controller: the actor it starts with). A record
     * holds at least props 0-13 and as many more as its class reads: PlayerHero up to 18,
     * StateActor up to 24, MovingPlatform up to 30, Boss up to 50.
     * Track step (Actor's script track): short time, byte action, byte 0, short x, short y, byte
     * flags (1 face left, 2 hidden, 4 end and remove, 8 end); at least two steps.
     */
    public final void load(int mapId) {
        try {
            DataInputStream dis = new DataInputStream(ActorData.class.getResourceAsStream("/bin/actor.bin"));
            // This skips the map count. A mapId past the last map runs into end of file, which the
            // catch prints.
            dis.readShort();
            for (int i = 0; i < mapId; i++) {
                // Each earlier map is skipped by reading its stored length and throwing away that
                // many bytes.
                dis.readFully(new byte[dis.readInt()]);
            }
            // The length of this map's own block is not needed, because its parts are read one by
            // one.
            dis.readInt();
            flags = dis.readShort();
            actorCount = dis.readShort();
            actorOffsets = new int[actorCount];
            // This takes two passes, because every record length must be known before the flat
            // table can be sized. For example, lengths 14, 19 and 14 give offsets 0, 14 and 33 and
            // a table of 47 shorts.
            short[][] props = new short[actorCount][];
            int size = 0;
            for (int i = 0; i < actorCount; i++) {
                props[i] = readShorts(dis, dis.readShort());
                actorOffsets[i] = size;
                size += props[i].length;
            }
            actorTable = new short[size];
            for (int i = 0; i < actorCount; i++) {
                System.arraycopy(props[i], 0, actorTable, actorOffsets[i], props[i].length);
            }
            groupCount = dis.readShort();
            groupSizes = new short[groupCount];
            groupMembers = new short[groupCount][];
            scriptLengths = new short[groupCount];
            scriptData = new byte[groupCount][][];
            for (int g = 0; g < groupCount; g++) {
                groupSizes[g] = dis.readShort();
                groupMembers[g] = readShorts(dis, groupSizes[g]);
                scriptLengths[g] = dis.readShort();
                scriptData[g] = new byte[groupSizes[g]][];
                for (int m = 0; m < groupSizes[g]; m++) {
                    // A track is kept raw at 9 bytes per step, so 3 steps take 27 bytes.
                    scriptData[g][m] = new byte[dis.readShort() * 9];
                    dis.readFully(scriptData[g][m]);
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Slot and cell mask per actor, filled by MainGameCanvas.resetWorld.
        MainGameCanvas.actorSlots = new short[actorCount];
        // Both arrays are rebuilt even when reading failed, sized by whatever actorCount holds at
        // that point.
        MainGameCanvas.actorCellMasks = new long[actorCount];
    }

    private static short[] readShorts(DataInputStream dis, int count) throws IOException {
        // A count read from a short above 32767 is negative, and this allocation then throws
        // NegativeArraySizeException.
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = dis.readShort();
        }
        return values;
    }
}
