package unnamed;

import java.io.DataInputStream;

import game.MainGameCanvas;

/**
 * Su kien cua map (kich ban), co (flags), bien dem va hoi thoai NPC.
 * <p>
 * An actor whose prop 5 (Actor.eventId) is not -1 starts that event of the map when the player
 * enters its area (props 10-13); the event runs in scene 16, one command after another, and gives
 * play back (scene 4) at its end. Commands, each a short opcode followed by short arguments; a jump
 * target is the position of a command, counted in shorts from the start of the event:
 * <pre>
 *  0 END                                         end of the event, back to play
 *  1 DIALOG actorId side animId textIndex mode   NPC dialog (scene 15): Battle.dialogTexts[textIndex],
 *                                                spoken by actorId (-1 none), portrait animId of the
 *                                                shared set (-1 none) on side 0 left / 1 right
 *                                                (side 1 needs a portrait); mode 0/3 bottom box,
 *                                                1 middle box, 2 confirms itself
 *  2 CHOICE textId                               text dialog with choices (scene 18), the answer goes
 *                                                to ActorData.textResults[textId]
 *  3 IF_ANSWER textId value target               goes on when textResults[textId] == value, else jumps
 *  4 CAMERA x y speed                            moves the view centre to pixel x, y (scene 17) at
 *                                                speed/256 pixels a frame (1280 = 5 pixels), then goes on
 *  5 MAP mapId x y direction                     changes map, the player at pixel x, y, facing right
 *                                                for direction 1, else left; ends the event
 *  6 SET_FLAG flag value                         flags[flag] = value
 *  7 IF_FLAG flag value target                   goes on when flags[flag] == value, else jumps
 *  8 ADD_COUNTER counter delta                   counters[counter] += delta
 *  9 IF_COUNTER counter value target             goes on when counters[counter] >= value, else jumps
 * 10 TALLY                                       shows the kill tally (MainGameCanvas.bonusActive) until
 *                                                the player closes it, then clears the kill count
 * 11 PUSH actorId dx dy speed                    moves the actor dx, dy pixels at speed/256 pixels a
 *                                                frame while play runs with the player held (scene 4)
 * 12 SHAKE actorId action count delay endAction  after delay frames the actor plays action count
 *                                                times, then endAction (-1: its own action again)
 * 13 TRACK actorId                               plays the cut-scene of the actor's group (scene 19)
 * 14 GAME_END                                    ends the event and the game: end credits (scene 28)
 * </pre>
 * PUSH, SHAKE and TRACK activate the actor when it is not in play; a pushed actor should be
 * always active (prop 2 bit 4) so that it stays in play until the push ends.
 */
public final class Battle {
    /** True while an event holds the game (set on trigger, cleared when scene 16 is left). */
    public static boolean busy;
    /** Game flags, kept in the save; flags of type 2 are cleared on every map load. */
    public static int[] flags;
    public static byte[] flagTypes;
    /** Script counters, kept in the save. */
    public static int[] counters;
    /** Name and description of each weapon: [2 * slot] name, [2 * slot + 1] description. */
    public static String[] itemTexts;
    /** Start of each event of the map in eventTable, and its end as the last entry. */
    public static short[] eventIndex;
    public static short[] eventTable;
    /** NPC dialog texts of the map and their signs (triples: char index, sign, argument). */
    public static String[] dialogTexts;
    public static short[][] dialogSigns;
    /** Actors being pushed or shaken by the event; play waits until both are 0. */
    public static int pushingCount;
    public static int shakingCount;
    /** The actor the event waits on (PUSH, SHAKE). */
    public static Actor target;
    /** Position of the next command in eventTable, -1 when no event runs. */
    private static int pc = -1;
    /**
     * Jump targets are counted from here, the start of the running event in eventTable.
     */
    private static int eventStart;
    /**
     * Set while the tally is on screen, so that the next run of TALLY knows it has been closed.
     */
    private static boolean tallyShown;
    /**
     * Indexed by table actor id; it grows on demand in register and is dropped on every map load.
     */
    private static Actor[] registered;

    /**
     * Reads the head of /bin/event.bin:
     * <pre>
     * short flagCount, flagCount x byte flagType (2: cleared on every map load)
     * short counterCount
     * short itemTextCount, itemTextCount x UTF       name and description of weapon 0, 1, ...
     * </pre>
     */
    public static void init() {
        try {
            DataInputStream dis = new DataInputStream(Battle.class.getResourceAsStream("/bin/event.bin"));
            int count = dis.readShort();
            flags = new int[count];
            flagTypes = new byte[count];
            // readFully reads exactly flagCount bytes, one type per flag.
            dis.readFully(flagTypes);
            counters = new int[dis.readShort()];
            itemTexts = new String[dis.readShort()];
            for (int i = 0; i < itemTexts.length; i++) {
                itemTexts[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pc = -1;
    }

    /**
     * Reads the map's block of /bin/event.bin, after the head:
     * <pre>
     * short mapCount
     * mapCount x { int length (bytes of the rest of this map's block), block }
     * block:
     *   short dialogCount
     *   dialogCount x { UTF text, short signCount, signCount x { short charIndex, short sign, short arg } }
     *           sign 0 new line, 1 the speaker plays its dialog action arg - 1, 2 style arg, 3 style 0
     *   short eventCount
     *   eventCount x { short n, n x short command word }
     * </pre>
     */
    public static void load(int mapId) {
        try {
            DataInputStream dis = new DataInputStream(Battle.class.getResourceAsStream("/bin/event.bin"));
            // skips the head that init read
            dis.readFully(new byte[dis.readShort()]);
            // Then come the counter count, the item texts and the map count, which must stay in
            // init's order.
            dis.readShort();
            for (int i = dis.readShort(); i > 0; i--) {
                dis.readUTF();
            }
            dis.readShort();
            for (int i = 0; i < mapId; i++) {
                // Earlier maps are skipped by their stored lengths.
                dis.readFully(new byte[dis.readInt()]);
            }
            dis.readInt();
            dialogTexts = new String[dis.readShort()];
            dialogSigns = new short[dialogTexts.length][];
            for (int i = 0; i < dialogTexts.length; i++) {
                dialogTexts[i] = dis.readUTF();
                dialogSigns[i] = new short[dis.readShort() * 3];
                for (int j = 0; j < dialogSigns[i].length; j++) {
                    dialogSigns[i][j] = dis.readShort();
                }
            }
            int eventCount = dis.readShort();
            // One extra entry holds the end, so event i spans eventIndex[i] to eventIndex[i + 1].
            // eventIndex[0] stays 0. For example, events of 5 and 3 shorts give 0, 5 and 8.
            eventIndex = new short[eventCount + 1];
            short[][] events = new short[eventCount][];
            for (int i = 0; i < eventCount; i++) {
                events[i] = new short[dis.readShort()];
                for (int j = 0; j < events[i].length; j++) {
                    events[i][j] = dis.readShort();
                }
                eventIndex[i + 1] = (short) (eventIndex[i] + events[i].length);
            }
            // The offsets are shorts, so all events of a map together must stay within 32767
            // shorts.
            eventTable = new short[eventIndex[eventCount]];
            for (int i = 0; i < eventCount; i++) {
                System.arraycopy(events[i], 0, eventTable, eventIndex[i], events[i].length);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nothing of a running event survives a map load: the position, target, tally state and
        // actor table all start over.
        pc = -1;
        target = null;
        tallyShown = false;
        registered = null;
    }

    /**
     * Called by an actor with an event each frame of play until it fires: starts the event when
     * the player is in the actor's area and no event runs.
     */
    public static void trigger(Actor actor) {
        // A running event blocks every trigger. eventIndex.length - 1 is the event count, so an id
        // outside 0 to count - 1 never fires.
        if (pc >= 0 || eventIndex == null || actor.eventId < 0 || actor.eventId >= eventIndex.length - 1
                || !actor.isInTriggerArea(MainGameCanvas.player)) {
            return;
        }
        // Marks the actor as fired; register clears this again when the actor is restarted.
        actor.triggered = true;
        busy = true;
        target = null;
        // The position and the base for jumps both start at the event's first command.
        pc = eventStart = eventIndex[actor.eventId];
        MainGameCanvas.switchScene(16);
    }

    /**
     * Runs the event in scene 16 until a command hands the frame to another scene (dialog,
     * camera, play while pushing, map loading) or the tally, or the event ends.
     */
    public static void update() {
        if (pc < 0) {
            // no event (entered after a map change): play goes on
            MainGameCanvas.switchScene(4);
            return;
        }
        busy = true;
        // Back from a push or shake whose actor left play.
        pushingCount = 0;
        shakingCount = 0;
        // Flag, counter and branch commands all run within one frame. Only commands that switch
        // scene, start the tally or end the event leave this loop. Event data must not cycle
        // through jumps alone, or the loop never ends.
        while (pc >= 0 && MainGameCanvas.currentScene == 16 && !MainGameCanvas.bonusActive) {
            runCommand();
        }
    }

    private static void runCommand() {
        short[] t = eventTable;
        int op = t[pc];
        switch (op) {
            case 1: // DIALOG
                MainGameCanvas.dialogActorId = t[pc + 1];
                MainGameCanvas.dialogSide = t[pc + 2];
                MainGameCanvas.dialogAnimId = t[pc + 3];
                MainGameCanvas.dialogIndex = t[pc + 4];
                MainGameCanvas.dialogMode = t[pc + 5];
                pc += 6;
                MainGameCanvas.switchScene(15);
                return;
            case 2: // CHOICE
                // The id is narrowed to a byte, so only ids up to 127 keep their value.
                MainGameCanvas.textDialogId = (byte) t[pc + 1];
                pc += 2;
                MainGameCanvas.switchScene(18);
                return;
            case 3: // IF_ANSWER
                // The text id indexes textResults, so it must be below the text count of text.bin.
                jumpUnless(ActorData.textResults[t[pc + 1]] == t[pc + 2], t[pc + 3], 4);
                return;
            case 4: // CAMERA
                // Targets are kept in 1/256 pixels; for example, x 100 becomes 25600.
                MainGameCanvas.targetX = t[pc + 1] << 8;
                MainGameCanvas.targetY = t[pc + 2] << 8;
                MainGameCanvas.cameraScale = t[pc + 3];
                pc += 4;
                MainGameCanvas.switchScene(17);
                return;
            case 5: { // MAP
                int map = t[pc + 1];
                int x = t[pc + 2];
                int y = t[pc + 3];
                int direction = t[pc + 4];
                // pc is cleared before the map change, so no command of this event runs after the
                // new map loads. The next update then finds pc at -1 and returns to play.
                pc = -1;
                MainGameCanvas.changeMap(map, x, y, direction, true);
                return;
            }
            case 6: // SET_FLAG
                flags[t[pc + 1]] = t[pc + 2];
                pc += 3;
                return;
            case 7: // IF_FLAG
                jumpUnless(flags[t[pc + 1]] == t[pc + 2], t[pc + 3], 4);
                return;
            case 8: // ADD_COUNTER
                counters[t[pc + 1]] += t[pc + 2];
                pc += 3;
                return;
            case 9: // IF_COUNTER
                jumpUnless(counters[t[pc + 1]] >= t[pc + 2], t[pc + 3], 4);
                return;
            case 10: // TALLY
                // The first run shows the tally and leaves pc on this command. The command
                // therefore runs again once the tally is closed and bonusActive is false.
                if (!tallyShown) {
                    tallyShown = true;
                    MainGameCanvas.bonusActive = true;
                    return;
                }
                // closed: the kills are counted once
                tallyShown = false;
                MainGameCanvas.bonusLimit = 0;
                pc += 1;
                return;
            case 11: { // PUSH
                Actor actor = MainGameCanvas.getActor(t[pc + 1]);
                int dx = t[pc + 2];
                int dy = t[pc + 3];
                int speed = t[pc + 4];
                pc += 5;
                // Only the sign of dx and dy goes into the velocity; the distance goes into
                // pushDist. For example, dx -40 at speed 1280 gives velX -1280 and pushDistX
                // 10240: 40 pixels at 5 pixels a frame, which is 8 frames.
                actor.velX = dx > 0 ? speed : dx < 0 ? -speed : 0;
                actor.velY = dy > 0 ? speed : dy < 0 ? -speed : 0;
                actor.pushDistX = Math.abs(dx) << 8;
                actor.pushDistY = Math.abs(dy) << 8;
                actor.pushed = true;
                pushingCount++;
                // target holds only the most recent PUSH or SHAKE actor, and resume stops just
                // that one.
                target = actor;
                MainGameCanvas.switchScene(4);
                return;
            }
            case 12: { // SHAKE
                Actor actor = MainGameCanvas.getActor(t[pc + 1]);
                actor.shakeAction = t[pc + 2];
                actor.shakeCount = t[pc + 3];
                actor.shakeDelay = t[pc + 4];
                actor.shakeEndAction = t[pc + 5];
                // An end action of -1 turns this off, so the actor falls back to its own action.
                actor.useShakeEndAction = actor.shakeEndAction >= 0;
                pc += 6;
                actor.shaking = true;
                shakingCount++;
                target = actor;
                MainGameCanvas.switchScene(4);
                return;
            }
            case 13: { // TRACK
                Actor actor = MainGameCanvas.getActor(t[pc + 1]);
                pc += 2;
                actor.startScript();
                // If startScript leaves scriptGroup below 0, scene 16 stays and the loop goes on
                // with the next command.
                if (MainGameCanvas.scriptGroup >= 0) {
                    MainGameCanvas.switchScene(19);
                }
                return;
            }
            case 14: // GAME_END
                pc = -1;
                MainGameCanvas.switchScene(28);
                return;
            default: // END
                // Any opcode without a case, not only 0, ends the event.
                pc = -1;
                MainGameCanvas.switchScene(4);
                return;
        }
    }

    /**
     * length is the command's size in shorts. jump is counted from the event's start, not from
     * this command.
     */
    private static void jumpUnless(boolean condition, int jump, int length) {
        if (condition) {
            pc += length;
        } else {
            pc = eventStart + jump;
        }
    }

    /**
     * Called after each push step; when the last push has ended the event goes on (returns true).
     */
    public static boolean stepPush() {
        // The event stays paused in play until pushingCount reaches 0.
        if (pushingCount > 0) {
            return false;
        }
        resume();
        return true;
    }

    /**
     * Called after each shake step; when the last shake has ended the event goes on (returns true).
     */
    public static boolean stepShake() {
        if (shakingCount > 0) {
            return false;
        }
        resume();
        return true;
    }

    private static void resume() {
        if (target != null) {
            target.velX = 0;
            target.velY = 0;
        }
        MainGameCanvas.switchScene(16);
    }

    /**
     * Called when an actor is (re)started: it becomes the actor of its id, and its event may fire
     * again.
     */
    public static void register(Actor actor) {
        actor.triggered = false;
        // Actors with no table id are not recorded, but their trigger state is still reset.
        if (actor.actorId < 0) {
            return;
        }
        if (registered == null || actor.actorId >= registered.length) {
            // The table is at least actorCount long, so the map's ids fit after the first growth.
            // For example, actorCount 40 and id 45 give 46 entries.
            Actor[] table = new Actor[Math.max(ActorData.actorCount, actor.actorId + 1)];
            if (registered != null) {
                System.arraycopy(registered, 0, table, 0, registered.length);
            }
            registered = table;
        }
        registered[actor.actorId] = actor;
    }

    /**
     * The actor in play for a table id, or null (id -1, or not in play).
     */
    public static Actor actorById(int id) {
        if (id < 0 || registered == null || id >= registered.length || registered[id] == null
                || registered[id].slot < 0) {
            return null;
        }
        return registered[id];
    }

    /**
     * The item shown in the stats view: the selected weapon, or -1 without a text for it.
     */
    public static int selectedItem() {
        int slot = MainGameCanvas.weaponSlot;
        // Both the name at 2 * slot and the description at 2 * slot + 1 must exist. For example, 6
        // texts cover slots 0 to 2.
        if (itemTexts == null || 2 * slot + 1 >= itemTexts.length) {
            return -1;
        }
        return slot;
    }
}
