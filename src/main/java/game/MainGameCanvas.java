/*
 * Runs the whole game from one canvas: the constructor loads shared data and images, then starts a
 * thread whose run() loop calls Input.update(), repaint() and serviceRepaints() about every 60 ms.
 * paint() dispatches on currentScene, calling that scene's update step first and drawing only if
 * the update did not switch scenes. switchScene frees what the old scene held and prepares the new
 * one, while map loading is split into numbered loadStep stages that updateLoading waits on. All
 * state is static and shared: an 80-slot actor pool kept as two linked lists (active and free),
 * per-map actor slots and cell masks, and script, dialog, menu and score state.
 */
package game;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import unnamed.Actor;
import unnamed.ActorData;
import unnamed.AnimSet;
import unnamed.Animation;
import unnamed.Battle;
import unnamed.Bomb;
import unnamed.Boss;
import unnamed.BulletManager;
import unnamed.Camera;
import unnamed.EffectManager;
import unnamed.GameSystem;
import unnamed.Input;
import unnamed.MapRenderer;
import unnamed.Module;
import unnamed.MovingPlatform;
import unnamed.PlayerHero;
import unnamed.SaveStore;
import unnamed.Screen;
import unnamed.ScrollText;
import unnamed.StateActor;
import unnamed.TerrainFlags;

/**
 * Also acts as a media PlayerListener so a looping track restarts at its end, and as the Runnable
 * that drives the frame loop.
 */
public final class MainGameCanvas extends Canvas implements Runnable, PlayerListener {
    /* FIELDS */
    public static PlayerHero player;
    /**
     * Scene number that paint() dispatches on; the values and what each sets up are listed in
     * switchScene.
     */
    public static int currentScene;
    /**
     * Holds the scene that was left at the last switchScene call; help, about, settings and exit
     * screens go back with switchScene(previousScene), so it must be set before the new scene's
     * setup runs.
     */
    public static int previousScene;
    /** Graphics context used for drawing on the device surface. */
    public static Graphics screenGraphics;
    public static boolean soundEnabled = false;
    /**
     * Frame counter reset to 0 on every scene switch; updateSplash uses it to time the three
     * logos.
     */
    private static int sceneTick;
    public static GameSystem gameSystem = SystemFactory.create();
    public static ActorData gameData = ActorData.getInstance();
    public static MapRenderer worldMap;
    public static BulletManager bulletManager = new BulletManager();
    /**
     * Controller actor id for the current map, or -1 when the map has none; initMapController
     * fills it from column 15 of the class-200 actor record, and paintWorld and updateActorStates
     * skip the controller while it is -1.
     */
    public static short mapControllerId = -1;
    /**
     * Set to 30 when scene 23 starts and lowered by one per frame, so the first message stays
     * about 30 x 60 ms = 1.8 s unless a key ends it.
     */
    private static short deathCountdown = 0;
    private static Image backgroundImage;
    private static Image logoImage1;
    private static Image logoImage2;
    private static Image logoImage3;
    /** Whether the menu block is still sliding into place. */
    private static boolean blockSliding = true;
    /**
     * The three menu images are loaded in openMainMenu and nulled when leaving scene 2 so they are
     * freed between visits.
     */
    private static Image marrowImage = null;
    private static Image blockImage = null;
    /**
     * Grows by 3 each frame while blockSliding; sliding stops at exactly 66 (22 frames), so it
     * must start at 0 and step by 3 to hit that value. Afterwards it stays 66, so blockOffset % 3
     * in paintMainMenu is 0.
     */
    private static short blockOffset = 0;
    /**
     * Entries line up with the choice cases in updateMainMenu by index; paintMainMenu draws only
     * the entry at selectionIndex.
     */
    private static String[] mainMenuItems = {"Ch\u01a1i m\u01a1\u0301i", "Ch\u01a1i ti\u00ea\u0301p",
            "Ta\u0309i tro\u0300 ch\u01a1i", "H\u01b0\u01a1\u0301ng d\u00e2\u0303n", "Th\u00f4ng tin",
            "Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i"};
    /**
     * updatePauseMenu wraps its cursor over this array's length, so adding an entry also needs a
     * matching case in its switch.
     */
    private static String[] pauseMenuItems = {"Ch\u01a1i ti\u00ea\u0301p", "H\u01b0\u01a1\u0301ng d\u00e2\u0303n",
            "Quay l\u1ea1i menu ch\u00ednh"};
    /**
     * Cursor for the pause menu; also reset to 0 by openMainMenu and scene 21 setup.
     */
    private static int pauseMenuCursor;
    /** Whether the storage error overlay is visible. */
    private static boolean storageErrorShown;
    /**
     * Shown by paintMainMenu in place of the menu after SaveStore.loadRecord fails on the load
     * choice.
     */
    private static String storageErrorText = "Kho l\u01b0u tr\u1eef tr\u00f4\u0301ng .";
    /**
     * True while the main menu shows the yes/no question raised by choosing a new game when a save
     * already exists.
     */
    private static boolean confirmDialogOpen;
    private static String deleteWarningText = "Ch\u01a1i la\u0323i tro\u0300 ch\u01a1i s\u1ebd x\u00f3a c\u00e1c l\u01b0u tr\u1eef !";
    /**
     * Stage counter advanced by loadStep; updateLoading treats 100 or more as finished.
     */
    private static int loadStage;
    /**
     * Raised by one per frame up to 100 during loading, so the bar is shown for at least 100
     * frames, about 6 seconds at 60 ms per frame, and its value is the filled percentage.
     */
    private static int loadProgress;
    /**
     * Camera move speed in 8-bit fixed point: 1280 >> 8 = 5 pixels per frame.
     */
    public static int cameraScale = 1280;
    /**
     * Per-frame camera delta in 8-bit fixed point, computed once in scene 17 setup from the angle
     * toward the target.
     */
    private static int cameraStepX;
    private static int cameraStepY;
    /**
     * Target of a camera move in the same 8-bit fixed point as cameraX, since scene 17 setup
     * subtracts the two directly.
     */
    public static int targetX;
    public static int targetY;
    /** Camera position during a camera move, in 8-bit fixed point. */
    private static int cameraX;
    private static int cameraY;
    /**
     * Frames left in a camera move; updateCameraMove leaves scene 17 when it reaches 0.
     */
    private static int cameraSteps;
    /**
     * Chooses what updateLoading does once loading ends: 0, 1 or 2 as its case comments say.
     */
    private static byte loadMode;
    private static int idleCounter = 0;
    private static Image loadingImage1 = null;
    private static Image loadingImage2 = null;
    private static Image[] hintImages = {null, null, null};
    private static Image progressBarImage1 = null;
    private static Image progressBarImage2 = null;
    private static int loadingFrame = 0;
    private static int hintIndex = 0;
    /**
     * Wrapped text shared by help, about, the bonus tally and the story typing; scene switches
     * null it so the next screen wraps its own text.
     */
    private static String[] wrappedLines;
    /**
     * Computed by paintHelp and paintAbout each frame and read by their update methods on the next
     * frame to bound page turns.
     */
    private static int listPageCount;
    private static int listPage = 0;
    /**
     * True while the pause menu asks to confirm going back to the main menu; other pause input is
     * ignored then.
     */
    private static boolean returnConfirmOpen = false;
    /**
     * Selected weapon index; it picks both the HUD sprite column (26 px apart) and the
     * PlayerHero.inventory entry whose count is shown. Reset to 0 after every load.
     */
    public static int weaponSlot = 0;
    private static Image uiImage = null;
    private static Image selectBoxImage = null;
    private static Image weaponImage1 = null;
    private static Image weaponImage2 = null;
    private static Image bulletCountImage = null;
    private static Image numbersImage = null;
    private static Image dangerImage = null;
    private static int dangerFrame = 0;
    /**
     * Selects the NPC dialog window layout and behaviour: modes 0, 2 and 3 use the bottom box, 1 a
     * centred box, and 2 also advances by itself.
     */
    public static short dialogMode;
    public static short dialogActorId;
    /**
     * 1 puts the portrait animation at x 200 and mirrors it; any other value puts it at x 30.
     */
    public static short dialogSide;
    /**
     * -1 means the dialog has no portrait animation.
     */
    public static short dialogAnimId;
    public static short dialogIndex;
    private static Actor dialogActor;
    private static String dialogText;
    /**
     * Inline text signs as triples (character index, kind, argument); both dialog painters scan
     * them for every character they draw.
     */
    private static short[] dialogSigns;
    /**
     * Colour the dialog text starts with; updateNpcDialog copies savedColor into it when turning a
     * page so a colour set by a sign carries over.
     */
    private static int dialogColor;
    private static int savedColor;
    /**
     * Half-open character range of the dialog page on screen; painters lower dialogCharEnd when
     * the box is full, and that value becomes the next page's start.
     */
    private static int dialogCharStart;
    private static int dialogCharEnd;
    /**
     * Box layout as {0, x, y, width, height}; the painters here read only indices 1 to 3.
     */
    private static int[] dialogBox;
    private static int[] choiceBox;
    /**
     * Frames since the last advance in dialog mode 2.
     */
    private static int autoAdvanceTimer;
    public static int sceneTimer;
    /**
     * Chosen item in the current list; together with the next fields it is shared by the main
     * menu, settings and text dialog lists.
     */
    private static int selectionIndex;
    private static String[] selectionItems;
    private static String textDialogText;
    public static byte textDialogId;
    private static short[] textDialogSigns;
    /**
     * listRows is how many items fit, listCount the item total and listScroll the first visible
     * index; setListRange resets them.
     */
    private static byte listRows;
    private static byte listCount;
    private static byte listScroll;
    private static Animation animationPlayer;
    /**
     * Kills counted up on the bonus tally; paintBonus raises it by one per frame until bonusLimit.
     */
    private static int bonusCount;
    /**
     * run() loops while this is true; scene 30 clears it, which ends the loop and destroys the
     * app.
     */
    private static boolean gameRunning;
    /**
     * Animation ids that loadStep stage 25 collects for the new map and stage 59 loads.
     */
    private static int[] animTable;
    private static int[] releasedAnims;
    /**
     * Map that was active before the current load, or -1 before any; loadStep releases that map's
     * animations.
     */
    private static int previousMapId;
    public static int mapId;
    /**
     * Next links of the 80 pool slots. They hold two chains at once: the active list from
     * firstActor and the free list from freeActorHead, each ending in -1.
     */
    public static int[] actorNext;
    private static int[] actorPrev;
    /**
     * Head of the active actor list, -1 when none are active; new actors are pushed at the front.
     */
    public static int firstActor;
    /**
     * First unused pool slot, or -1 when all 80 are taken, in which case activateActor fails its
     * assertion.
     */
    private static int freeActorHead;
    /**
     * Next links of the draw-order list that paintActors rebuilds every frame; separate from
     * actorNext so sorting does not disturb the active list.
     */
    private static int[] sortedActors;
    /**
     * Used as the paint-list cursor in paintActors and as the saved next index in the update
     * loops, so an actor that unlinks itself during tick() does not break the walk.
     */
    public static int sortedHead;
    /**
     * Maps each map actor id to its pool slot, or -1 when inactive; allocated per map and nulled
     * by releaseResources.
     */
    public static short[] actorSlots;
    /**
     * Per map actor id, the cells its table rectangle covers, as built by computeVisibleMask.
     */
    public static long[] actorCellMasks;
    public static Actor[] actors;
    /**
     * Class for the next activateActor call with a negative id, or -1; it is consumed once an
     * actor is created.
     */
    private static int pendingActorClass;
    /**
     * When true the next updateViewport call redraws the whole view; set by resetWorld and cleared
     * after each viewport update.
     */
    private static boolean viewDirty;
    /**
     * Running script group, or -1 when no script runs; scriptStep is -1 until updateScriptStep
     * starts the group.
     */
    public static int scriptGroup;
    public static int scriptStep;
    public static int scriptTick;
    /**
     * Map actor id whose slot is taken out of scripted mode in endScript.
     */
    public static int scriptFocus;
    /**
     * Actor whose attribute 16399 decides camera and effect handling while a script runs;
     * triggerEvent passes it to Battle.
     */
    public static Actor scriptLeader;
    /**
     * Arrival position and facing saved by changeMap and applied to the player after the new map
     * loads.
     */
    private static int eventX;
    private static int eventY;
    private static int eventDirection;
    /**
     * Set by changeMap; after the map load finishes it sends the game to scene 16 instead of scene
     * 4.
     */
    private static boolean eventPending;
    /**
     * Saved actor and tile states between maps; keys are decimal strings of (kind << 30 | map <<
     * 24 | id) built by storeActorState, values are short arrays.
     */
    private static Hashtable actorStateTable;
    /**
     * Eight HUD images loaded once by the constructor; paintHud draws entries 0, 3, 6 and 7, and
     * paintInGame uses entry 3 for digits.
     */
    private static Image[] images;
    public static Image[] borderImages;
    public static Image[] leftEdgeImages;
    public static Image[] topEdgeImages;
    private static Image[] arrowImages;
    public static Image[] numberImages;
    private static Image statsImage;
    /**
     * Horizontal offset of the scrolling item text on the stats screen, moved 2 px left per frame.
     */
    private static int statsScrollX;
    /**
     * Text area for the stats screen passed to ScrollText.draw; its last value is also where the
     * scroll restarts.
     */
    private static int[] statsRect;
    private static int statsIndex;
    private static int statsRow;
    /**
     * Set by hideNotify; paint shows a pause overlay until the back key clears it.
     */
    private static boolean pausedByHide;
    /**
     * Accumulated play time; pause and hidden periods are added from resumeTimeMillis.
     */
    private static long playTimeMillis;
    private static long resumeTimeMillis;
    /**
     * Six best scores in descending order with matching names; insertScore keeps both arrays in
     * step.
     */
    public static int[] highScores;
    public static String[] highScoreNames;
    private static NameEntry nameEntry;
    private static boolean nameEntryOpen;
    /**
     * Credits text with '|' between lines; scene 28 setup splits it into creditsLines.
     */
    private static String creditsText;
    private static String[] creditsLines;
    private static int creditsLineCount;
    /**
     * Typewriter state for typeText: characters shown on the current line, line and page counts,
     * and current line and page.
     */
    private static int textCharIndex;
    private static int textLineCount;
    private static int textPageCount;
    private static int textLineIndex;
    private static int textPageIndex;
    /**
     * Story page being typed: 2 for the first text, 1 for the second.
     */
    private static short storyStage;
    /**
     * Set by typeText when its last page is confirmed; scene 27 then moves to the next story
     * stage.
     */
    private static boolean storyPending;
    /**
     * Single controller instance reused for every map; reset and bound again by initMapController.
     */
    private static MovingPlatform mapController;
    /**
     * True while the kill bonus tally is shown; battle updates, bullets and effects are held back
     * meanwhile.
     */
    public static boolean bonusActive;
    public static short bonusLimit;
    private static String[] helpText;
    private static String[] aboutText;

    static {
        bonusCount = 0;
        gameRunning = true;
        previousMapId = -1;
        mapId = 0;
        // The five pool arrays share one size of 80 so one slot index addresses an actor and its
        // links in all of them.
        actors = new Actor[80];
        actorNext = new int[80];
        actorPrev = new int[80];
        sortedActors = new int[80];
        // Called before the first MapRenderer instance is made in loadStep.
        MapRenderer.init();
        pendingActorClass = -1;
        viewDirty = true;
        actorStateTable = new Hashtable();
        statsScrollX = 0;
        // Four values for the stats text area: x, y, then two sizes as ScrollText.draw reads them.
        statsRect = new int[]{29, 213, 176, 76};
        statsRow = 0;
        pausedByHide = false;
        highScores = new int[6];
        highScoreNames = new String[6];
        nameEntry = new NameEntry();
        nameEntryOpen = false;
        creditsText = "V\u1edbi s\u1ef1 b\u00f9ng n\u1ed5 r\u1ea5t l\u1edbn, | c\u01a1 s\u1edf c\u1ee7a c\u00e1c t\u1ed5 ch\u1ee9c kh\u1ee7ng b\u1ed1 | \u0111\u1ed9t nhi\u00ean bi\u1ebfn m\u1ea5t , | Mike \u0111\u00e3 ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 , | cung c\u1ea5p cho t\u1ed5 ch\u1ee9c kh\u1ee7ng b\u1ed1 | m\u1ed9t \u0111\u00f2n n\u1eb7ng n\u1ec1 , | \u0111\u1ec3 ng\u0103n ch\u1eb7n th\u1ebf gi\u1edbi th\u00e0nh m\u1ed9t cu\u1ed9c kh\u1ee7ng ho\u1ea3ng h\u1ea1t nh\u00e2n. ";
        creditsLines = new String[50];
        creditsLineCount = 0;
        mapController = new MovingPlatform();
        bonusActive = false;
        bonusLimit = 0;
        helpText = null;
        aboutText = null;
    }

    /* CONSTRUCTOR */
    public MainGameCanvas() {
        // Thiet lap toan man hinh
        setFullScreenMode(true);
        // Tai tai nguyen
        ActorData.loadHeaders();
        // Must run before any help or about screen, since scenes 9 and 10 read helpText[0] and
        // aboutText[0].
        loadHelpText();
        // currentScene is still 0 here, so previousScene becomes 0 and the case-0 cleanup only
        // nulls backgroundImage before the logos load.
        switchScene(0);// scene 0 = logo
        // The later loads run after the splash scene is set up, so logo images exist before the
        // game thread is started below.
        Battle.init();
        ActorData.loadAnimations();
        ActorData.loadStrings();

        // load cac hinh anh can cho giao dien
        if (images == null) {
            // Each slot is filled only while still null, so running the constructor again keeps
            // already loaded images.
            images = new Image[8];
        }
        if (images[0] == null) {
            images[0] = GameUtils.loadImage("face");
        }
        if (images[1] == null) {
            images[1] = GameUtils.loadImage("money");
        }
        if (images[2] == null) {
            images[2] = GameUtils.loadImage("hp");
        }
        if (images[3] == null) {
            images[3] = GameUtils.loadImage("suzi");
        }
        if (images[4] == null) {
            images[4] = GameUtils.loadImage("shop");
        }
        if (images[5] == null) {
            images[5] = GameUtils.loadImage("menu");
        }
        if (images[6] == null) {
            images[6] = GameUtils.loadImage("shoulei");
        }
        if (images[7] == null) {
            images[7] = GameUtils.loadImage("fengshu");
        }
        if (borderImages == null) {
            borderImages = new Image[4];
        }
        if (borderImages[0] == null) {
            // Only one border image is stored as a resource; the other three are mirrored or
            // rotated copies with the same size.
            borderImages[0] = GameUtils.loadImage("border");
            int w = borderImages[0].getWidth();
            int h = borderImages[0].getHeight();
            borderImages[1] = Image.createImage(borderImages[0], 0, 0, w, h, Sprite.TRANS_MIRROR_ROT180);
            borderImages[2] = Image.createImage(borderImages[0], 0, 0, w, h, Sprite.TRANS_MIRROR);
            borderImages[3] = Image.createImage(borderImages[0], 0, 0, w, h, Sprite.TRANS_ROT180);
        }
        if (leftEdgeImages == null) {
            leftEdgeImages = new Image[2];
        }
        if (leftEdgeImages[0] == null) {
            // The second edge image is the first turned by 180 degrees, so one resource serves
            // both opposite sides.
            leftEdgeImages[0] = GameUtils.loadImage("L_edge");
            int w = leftEdgeImages[0].getWidth();
            int h = leftEdgeImages[0].getHeight();
            leftEdgeImages[1] = Image.createImage(leftEdgeImages[0], 0, 0, w, h, Sprite.TRANS_ROT180);
        }
        if (topEdgeImages == null) {
            topEdgeImages = new Image[2];
        }
        if (topEdgeImages[0] == null) {
            topEdgeImages[0] = GameUtils.loadImage("T_edge");
            int w = topEdgeImages[0].getWidth();
            int h = topEdgeImages[0].getHeight();
            topEdgeImages[1] = Image.createImage(topEdgeImages[0], 0, 0, w, h, Sprite.TRANS_ROT180);
        }
        if (arrowImages == null) {
            arrowImages = new Image[2];
        }
        if (arrowImages[0] == null) {
            // The right-pointing arrow is a mirror of the stored one; paintDialogItems draws one
            // on each side of the chosen item.
            arrowImages[0] = GameUtils.loadImage("arrow");
            int w = arrowImages[0].getWidth();
            int h = arrowImages[0].getHeight();
            arrowImages[1] = Image.createImage(arrowImages[0], 0, 0, w, h, Sprite.TRANS_MIRROR);
        }
        if (numberImages == null) {
            numberImages = new Image[2];
        }
        if (numberImages[0] == null) {
            numberImages[0] = GameUtils.loadImage("num1");
        }
        if (numberImages[1] == null) {
            numberImages[1] = GameUtils.loadImage("num2");
        }
        // Empty names keep the score list from printing "null", which StringBuffer.append writes
        // for a null string.
        for (int i = 0; i < highScoreNames.length; i++) {
            if (highScoreNames[i] == null) {
                highScoreNames[i] = "";
                highScores[i] = 0;
            }
        }
        // Doc du lieu luu
        SaveStore.loadRecord("CS_GAME", 1);

        // Tai thong tin mua hang
        PurchaseStore.loadPurchaseState(CMIDlet.instance, this);

        // Khoi tao thread
        new Thread(this).start();
    }

    /**
     * Switches between game scenes, releasing what the old scene used and preparing the new one.
     */
    public static void switchScene(int scene) {
        // Records the scene being left before any setup runs; switching to the same scene makes
        // previousScene equal to it.
        previousScene = currentScene;
        sceneTick = 0;
        // Frees what the scene being left allocated, so only one scene's images and windows stay
        // in memory.
        switch (previousScene) {
            case 0:
                backgroundImage = null;
                break;
            case 2:
                backgroundImage = null;
                blockImage = null;
                marrowImage = null;
                EffectManager.clearWindows();
                break;
            case 3: // loading
                EffectManager.clearWindows();
                backgroundImage = null;
                loadingImage1 = null;
                loadingImage2 = null;
                hintImages[0] = null;
                hintImages[1] = null;
                hintImages[2] = null;
                progressBarImage1 = null;
                progressBarImage2 = null;
                break;
            case 7: // pause menu
                // Adds the time spent since scene 7 started, measured from resumeTimeMillis, to
                // playTimeMillis.
                playTimeMillis += System.currentTimeMillis() - resumeTimeMillis;
                break;
            case 9: // help
                wrappedLines = null;
                listPage = 0;
                EffectManager.clearWindows();
                break;
            case 10: // about
                wrappedLines = null;
                listPage = 0;
                EffectManager.clearWindows();
                break;
            case 15: // NPC dialog
                if (dialogActor != null) {
                    dialogActor = null;
                }
                dialogText = null;
                dialogSigns = null;
                dialogBox = null;
                // Releasing and nulling the player is needed because scene 15 setup creates a new
                // Animation only when this field is null.
                if (animationPlayer != null) {
                    animationPlayer.release();
                    animationPlayer = null;
                }
                break;
            case 16: // in game
                // Leaving scene 16 clears Battle.busy and any pending input so the next scene
                // starts from idle keys.
                Battle.busy = false;
                Input.clear();
                break;
            case 18: // text dialog
                Input.clear();
                // Leaving the text dialog resumes both windows it opened.
                EffectManager.resumeWindow(EffectManager.mainWindow);
                EffectManager.resumeWindow(EffectManager.secondWindow);
                break;
            case 21: // settings
                EffectManager.clearWindows();
                break;
            case 25: // score list
                wrappedLines = null;
                listPage = 0;
                EffectManager.clearWindows();
                break;
            case 26: // score entry
                wrappedLines = null;
                listPage = 0;
                EffectManager.clearWindows();
                break;
            case 27: // story
                storyPending = false;
                // Puts the story back at its first stage so a later visit starts from the first
                // text.
                storyStage = 2;
                backgroundImage = null;
                resetTextState();
                break;
            default:
                break;
        }
        currentScene = scene;
        switch (scene) {
            case 0: // splash
                logoImage1 = GameUtils.loadImage("logo_1");
                logoImage2 = GameUtils.loadImage("logo_2");
                logoImage3 = GameUtils.loadImage("logo_3");
                return;
            case 2: // main menu
                openMainMenu();
                return;
            case 3: { // loading
                loadStage = 0;
                loadProgress = 0;
                loadingFrame = 0;
                // Picks which hint image the loading screen shows; the loading painter loads
                // hintImages[0] and [1].
                hintIndex = GameUtils.randomInt(0, 1);
                GameUtils.loadImage("loading");
                // The thread runs while paint keeps drawing the progress bar; updateLoading ends
                // the scene once loadStage and loadProgress both reach 100.
                new LoadingThread().start();
                return;
            }
            case 4: { // in game
                // Points the shared module table used by animation sets at the game's loaded
                // modules.
                AnimSet.modules = ActorData.modules;
                return;
            }
            case 7: // pause menu
                // Starting time of the pause; leaving scene 7 adds the time since then to
                // playTimeMillis.
                resumeTimeMillis = System.currentTimeMillis();
                return;
            case 8: // exit
            case 30:
                return;
            case 9: // help
                wrappedLines = null;
                if (null == null) {
                    // Help text is wrapped to 210 px, about text to 220 px.
                    wrappedLines = GameUtils.wrapText(helpText[0], Screen.defaultFont, 210);
                }
                EffectManager.mainWindow = EffectManager.addWindow(10, 27, 220, 266, 1, EffectManager.windowStyle, 3);
                return;
            case 10: // about
                wrappedLines = null;
                wrappedLines = GameUtils.wrapText(aboutText[0], Screen.defaultFont, 220);
                EffectManager.mainWindow = EffectManager.addWindow(10, 27, 220, 266, 1, EffectManager.windowStyle, 3);
                return;
            case 15: { // NPC dialog
                // dialogActorId, dialogIndex, dialogSide, dialogAnimId and dialogMode must be set
                // by the caller before switching to scene 15.
                dialogActor = Battle.actorById(dialogActorId);
                dialogText = Battle.dialogTexts[dialogIndex];
                dialogSigns = Battle.dialogSigns[dialogIndex];
                if (dialogAnimId != -1) {
                    int animX = 30;
                    if (dialogSide == 1) {
                        animX = 200;
                    }
                    // An existing animation is kept, so only a scene change away from 15 makes a
                    // new portrait.
                    if (animationPlayer == null) {
                        animationPlayer = new Animation(ActorData.animSets[ActorData.dialogAnimSet], animX, 242, dialogAnimId);
                    }
                }
                dialogCharStart = 0;
                dialogCharEnd = dialogText.length();
                dialogColor = 0xffffff;
                // Box geometry goes both to the effect window and to dialogBox, which the painters
                // use to place and wrap the text.
                switch (dialogMode) {
                    case 0:
                    case 2:
                    case 3:
                        EffectManager.mainWindow = EffectManager.addWindow(10, 242, 220, 64, 6, EffectManager.windowStyle, 3);
                        dialogBox = new int[]{0, 10, 242, 220, 64};
                        return;
                    case 1:
                        EffectManager.mainWindow = EffectManager.addWindow(20, 134, 200, 53, 6, EffectManager.windowStyle, 3);
                        dialogBox = new int[]{0, 20, 134, 200, 53};
                        break;
                    default:
                        break;
                }
                return;
            }
            case 16: // in game
                return;
            case 17: { // camera move
                // Shift binds more loosely than +, so this is (cameraX + viewWidth / 2) << 8, the
                // view centre in 8-bit fixed point; with cameraX 100 and viewWidth 240 it is 220
                // << 8 = 56320.
                cameraX = Camera.cameraX + Screen.viewWidth / 2 << 8;
                cameraY = Camera.cameraY + Screen.viewHeight / 2 << 8;
                // Direction from the view centre to the target; the per-frame deltas are
                // cameraScale long along it.
                int angle = GameUtils.angleOf(targetX - cameraX, targetY - cameraY);
                cameraStepX = GameUtils.scaledCos(cameraScale, angle);
                cameraStepY = GameUtils.scaledSin(cameraScale, angle);
                if (cameraScale <= 0) {
                    cameraScale = 1280;
                }
                // Frames needed equal pixel distance over pixels per frame: a 100 px move at
                // cameraScale 1280 (5 px) takes 100 / 5 = 20 frames.
                cameraSteps = GameUtils.distance(Math.abs(cameraX - targetX) >> 8, Math.abs(cameraY - targetY) >> 8)
                        / (cameraScale >> 8);
                return;
            }
            case 18: { // text dialog
                textDialogText = ActorData.textBodies[textDialogId];
                textDialogSigns = ActorData.textSigns[textDialogId];
                selectionItems = ActorData.textChoices[textDialogId];
                dialogCharStart = 0;
                dialogCharEnd = textDialogText.length();
                // Shows three choice rows when there are three or more choices, otherwise two.
                if (selectionItems.length >= 3) {
                    setListRange((byte) 3, (byte) selectionItems.length);
                } else {
                    setListRange((byte) 2, (byte) selectionItems.length);
                }
                // Two windows: the text box at the bottom and the choice box above it; dialogBox
                // and choiceBox hold their geometry for paintTextDialog.
                EffectManager.mainWindow = EffectManager.addWindow(10, 230, 220, 80, 6, EffectManager.windowStyle, 3);
                dialogBox = new int[]{0, 10, 230, 220, 80};
                EffectManager.secondWindow = EffectManager.addWindow(50, 128, 140, 64, 6, EffectManager.windowStyle, 3);
                choiceBox = new int[]{0, 50, 128, 140, 64};
                Input.clear();
                return;
            }
            case 20: // stats view
                if (statsImage == null) {
                    statsImage = GameUtils.loadImage("UIshuxing");
                }
                // A negative item index leaves the stats screen without scrolling text, as paint's
                // scene 20 checks.
                statsIndex = Battle.selectedItem();
                // The scroll starts at statsRect[3] and moves left from there.
                statsScrollX = statsRect[3];
                return;
            case 21: // settings
                pauseMenuCursor = 0;
                // Choice 0 turns sound on; selectionIndex starts at 1, so confirming without
                // moving keeps sound off.
                selectionItems = new String[]{"Co\u0301", "Kh\u00f4ng"};
                setListRange((byte) 2, (byte) selectionItems.length);
                EffectManager.mainWindow = EffectManager.addWindow(10, 107, 220, 106, 1, EffectManager.windowStyle, 3);
                selectionIndex = 1;
                return;
            case 22:
                return;
            case 23: // dead
                // About 30 frames of the death message before the continue question.
                deathCountdown = 30;
                return;
            case 25: // score list
                EffectManager.mainWindow = EffectManager.addWindow(10, 16, 220, 288, 1, EffectManager.windowStyle, 3);
                return;
            case 26: // score entry
                EffectManager.mainWindow = EffectManager.addWindow(10, 80, 220, 160, 1, EffectManager.windowStyle, 3);
                nameEntry.reset(20, 150, 100, 30, 0xff0000, 0, 0xffffff);
                nameEntryOpen = false;
                // Name entry opens only when the score beats at least one table entry.
                if (findScoreRank(PlayerHero.score) != -1) {
                    nameEntryOpen = true;
                }
                break;
            case 27: // story
                backgroundImage = GameUtils.loadImage("story");
                storyStage = 2;
                if (backgroundImage != null) {
                    // Fades over the height of the story image when it loaded.
                    EffectManager.setFadeArea(0, 0, Screen.width, backgroundImage.getHeight(), 16, false);
                    EffectManager.startFade((byte) 0);
                }
                return;
            case 28: { // end credits
                // Cuts creditsText at '|' separators into creditsLines, counting them in
                // creditsLineCount for the credits painter.
                creditsLineCount = 0;
                int start = 0;
                for (int i = 1; i < creditsText.length(); i++) {
                    if (creditsText.charAt(i) == '|') {
                        creditsLines[creditsLineCount] = new String(creditsText.substring(start, i));
                        start = i + 1;
                        i = start + 1;
                        creditsLineCount++;
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Steps the splash logo sequence until the timed frames elapse.
     */
    private static void updateSplash() {
        // Logo 1 shows for frames 1 to 19, logo 2 until frame 39 and logo 3 until frame 59, about
        // 3.6 s in all; a missing logo falls through to the next check.
        if (++sceneTick < 20 && logoImage1 != null) {
            backgroundImage = logoImage1;
            return;
        }
        if (sceneTick < 40 && logoImage2 != null) {
            backgroundImage = logoImage2;
            logoImage1 = null;
            return;
        }
        if (sceneTick < 60 && logoImage3 != null) {
            backgroundImage = logoImage3;
            logoImage2 = null;
            return;
        }
        logoImage2 = null;
        // Going to the main menu first makes it previousScene, so the settings screen entered next
        // returns there.
        switchScene(2);
        switchScene(21);
    }

    /**
     * Loads the main menu images and builds its selection list.
     */
    private static void openMainMenu() {
        wrappedLines = null;
        confirmDialogOpen = false;
        pauseMenuCursor = 0;
        backgroundImage = GameUtils.loadImage("BackGround");
        marrowImage = GameUtils.loadImage("Marrow");
        blockImage = GameUtils.loadImage("BGBlock");
        selectionItems = mainMenuItems;
        // Five of the six main menu items fit at once.
        setListRange((byte) 5, (byte) selectionItems.length);
        EffectManager.mainWindow = EffectManager.addWindow(10, 160, 220, 121, 1, EffectManager.windowStyle, 3);
    }

    /**
     * Handles menu navigation and input for the main menu.
     */
    private static void updateMainMenu() {
        // Captured before input handling so choices act on the item that was selected when the key
        // went down.
        int choice = selectionIndex;
        // While the storage error shows, any key only dismisses it.
        if (storageErrorShown) {
            if (Input.anyKeyPressed()) {
                storageErrorShown = false;
            }
        } else if (confirmDialogOpen) {
            // Xac nhan lua chon se xoa du lieu
            if (Input.isPressed(20480)) {
                Input.clear();
                // Item 0 of the yes/no list wipes flags, counters, saved actor states and the
                // record store, then loads map 0 as a new game.
                if (selectionIndex == 0) {
                    clearProgress();
                    deleteSaveData();
                    loadMode = 0;
                    startLoading(0);
                    confirmDialogOpen = false;
                } else {
                    // Any other answer rebuilds the main menu and its window from scratch.
                    EffectManager.clearWindows();
                    openMainMenu();
                    confirmDialogOpen = false;
                }
            }
        } else if (Input.isPressed(20480)) {
            Input.clear();
            switch (choice) {
                case 0: // New game
                    // The score is cleared before either path, so the story and a new game both
                    // start from 0.
                    PlayerHero.score = 0;
                    // With an existing save, a new game first asks for confirmation instead of
                    // going to the story.
                    if (!SaveStore.isFirstRun()) {
                        confirmDialogOpen = true;
                        EffectManager.clearWindows();
                        selectionItems = new String[]{"Co\u0301", "Kh\u00f4ng"};
                        setListRange((byte) 2, (byte) selectionItems.length);
                        EffectManager.mainWindow = EffectManager.addWindow(10, 107, 220, 106, 1, EffectManager.windowStyle, 3);
                        selectionIndex = 1;
                        break;
                    }
                    // Scene 27 types the story and then starts loading map 0 itself.
                    switchScene(27);
                    break;
                case 1: // Load game
                    // On success the load uses the mapId held after the record is read.
                    if (SaveStore.loadRecord("CS_GAME", 1)) {
                        loadMode = 1;
                        startLoading(mapId);
                        break;
                    }
                    // Hien thong bao loi
                    storageErrorShown = true;
                    break;
                case 2:
                    switchScene(30);
                    break;
                case 3: // Huong dan
                    switchScene(9);
                    break;
                case 4: // Gioi thieu
                    switchScene(10);
                    break;
                case 5: // Thoat game
                    switchScene(8);
                    break;
                default:
                    break;
            }
        }
        // Cap nhat index lua chon
        updateSelection();
    }

    /**
     * Renders the main menu scene (background sprites plus text).
     */
    private static void paintMainMenu(Graphics g) {
        if (backgroundImage != null) {
            // The confirmation question is drawn on black instead of the background.
            if (confirmDialogOpen) {
                fillScreen(g, 0);
            } else {
                g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setColor(0xffffff);
        if (blockSliding) {
            g.drawImage(blockImage, Screen.centerX, Screen.height - blockOffset, Graphics.HCENTER | Graphics.TOP);
            // Exactly 66 is required to stop sliding, which holds because the offset starts at 0
            // and steps by 3.
            if ((blockOffset += 3) == 66) {
                blockSliding = false;
            }
        }
        if (!blockSliding) {
            if (storageErrorShown) {
                GameUtils.drawSoftKeys(g, storageErrorText, null, null, 0xff0000, 0xffffff);
                return;
            }
            if (confirmDialogOpen) {
                EffectManager.drawWindowBackgrounds(g);
                int textX = Screen.centerX;
                int textY = Screen.centerY - Screen.defaultFont.getHeight() + 7;
                GameUtils.drawOutlinedString(g, deleteWarningText, textX, textY, Graphics.HCENTER | Graphics.BOTTOM, 0xff0000, -1);
                g.setColor(0x808080);
                // Separator from centerX / 2 to centerX * 1.5; with centerX 120 it spans 60 to
                // 180.
                g.drawLine(textX / 2, textY, textX / 2 + textX, textY);
                // paintDialogItems reads b[1] as the centre x and b[2] as the top of the list.
                paintDialogItems(g, new int[]{0, textX, textY, 60, 60}, 0xff0000, -1, Graphics.HCENTER | Graphics.TOP);
                EffectManager.drawLines(g);
                return;
            }
            g.drawImage(blockImage, Screen.centerX, 254, Graphics.HCENTER | Graphics.TOP);
            // Item 2 is drawn in red, all others in yellow.
            if (selectionIndex == 2) {
                g.setColor(0xff0000);
            } else {
                g.setColor(0xffff00);
            }
            g.setFont(Screen.defaultFont);
            g.drawString(mainMenuItems[selectionIndex], Screen.centerX, 266, Graphics.HCENTER | Graphics.TOP);
            // Two arrow images on either side of the label, the left one rotated 180 degrees.
            g.drawRegion(marrowImage, 0, 0, marrowImage.getWidth(), marrowImage.getHeight(), Sprite.TRANS_NONE,
                    160 + blockOffset % 3, 267, 0);
            g.drawRegion(marrowImage, 0, 0, marrowImage.getWidth(), marrowImage.getHeight(), Sprite.TRANS_ROT180,
                    80 - marrowImage.getWidth() - blockOffset % 3, 267, 0);
        }
    }

    /**
     * Removes the save record store; the store is opened without creating it, so a missing store
     * throws and the method prints and returns.
     */
    private static void deleteSaveData() {
        try {
            String dbName = "CS_GAME";
            try {
                RecordStore rs = RecordStore.openRecordStore(dbName, false);
                if (rs != null) {
                    // The store is closed before deletion because RecordStore.deleteRecordStore
                    // refuses a store that is still open.
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(dbName);
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(
                        ">>deleteRMS()-> \u5220\u9664\u8bb0\u5f55\u96c6\u51fa\u9519 \u6216 \u6ca1\u6709\u627e\u5230\u8bb0\u5f55dbName=")
                        .append(dbName).toString());
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles input on the exit confirmation screen.
     */
    private static void updateExitConfirm() {
        updateSelection();
        // Key bit 4096 saves and quits the MIDlet; 8192 returns to the scene that opened this
        // screen.
        if (Input.isPressed(4096)) {
            SaveStore.saveRecord("CS_GAME", 1);
            CMIDlet.instance.destroyApp(true);
            return;
        }
        if (Input.isPressed(8192)) {
            // Quay ve man hinh truoc do
            switchScene(previousScene);
        }
    }

    /**
     * Fills a horizontal band of the screen with black.
     */
    private static void clearRegion(Graphics g, int x, int y, int height) {
        // The clip is widened back to the full screen afterwards so later drawing is not limited
        // to the band.
        g.setClip(0, y, Screen.width, height);
        g.setColor(0);
        g.fillRect(0, y, Screen.width, height);
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    /**
     * Scrolls the camera from the current position toward the target point.
     */
    private static void updateCameraMove() {
        // When the steps run out, the move ends and the running script (scene 16) continues.
        if (cameraSteps == 0) {
            switchScene(16);
            return;
        }
        // Each frame moves the fixed-point centre by one step and converts it back to pixels for
        // the camera.
        cameraSteps--;
        cameraX += cameraStepX;
        cameraY += cameraStepY;
        Camera.centerOn(cameraX >> 8, cameraY >> 8);
        // The world keeps updating during the move so actors stay active around the moving view.
        updateWorld();
    }

    /**
     * Rebuilds the actor pool and the player for a freshly loaded map.
     */
    private static void resetWorld() {
        // Every slot gets a fresh Actor, dropping the previous map's shells.
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Actor();
            if (actors[i].animation != null) {
                actors[i].animation.release();
                actors[i].animation = null;
            }
        }
        if (player == null) {
            player = new PlayerHero();
        }
        player.animation = null;
        // Slot 0 always holds the player.
        actors[0] = player;
        // Chains all 80 slots into the free list 0, 1, ..., 79 with no active actors.
        for (int i = 0; i < 80; i++) {
            actorNext[i] = i + 1;
            actorPrev[i] = i - 1;
            actors[i].slot = -1;
        }
        actorPrev[0] = -1;
        actorNext[79] = -1;
        firstActor = -1;
        freeActorHead = 0;
        // actorCellMasks caches each actor's cell mask from its table rectangle, so
        // updateActorStates only has to compute the camera mask each frame.
        for (int i = 0; i < ActorData.actorCount; i++) {
            // Requires actorSlots and actorCellMasks to be allocated for this map's actor count
            // before resetWorld runs.
            actorSlots[i] = -1;
            copyActorRect(i, Actor.tmpRectA);
            actorCellMasks[i] = computeVisibleMask(Actor.tmpRectA);
        }
        Camera.boundsEnabled = false;
        EffectManager.reset();
        // Activates map actor 0 in slot 0, the first free slot, which holds the player; the
        // default class branch of activateActor keeps that shell.
        activateActor(0, true);
        player.reset();
        Actor.cameraMode = 0;
        Battle.busy = false;
        player.focusCamera();
        Camera.update(false);
        Battle.shakingCount = 0;
        Battle.pushingCount = 0;
        viewDirty = true;
        EffectManager.fadeDirection = 0;
        EffectManager.fadeStep = 0;
        Input.clear();
        // viewDirty is true here, so the viewport is redrawn in full.
        worldMap.updateViewport(Camera.cameraX, Camera.cameraY, viewDirty);
        playTimeMillis = System.currentTimeMillis();
        mapControllerId = -1;
        mapController.reset();
        // The controller is bound after the pool is rebuilt, because linking its actors needs free
        // slots and actorSlots.
        initMapController();
        // Saves right after the map is set up.
        SaveStore.saveRecord("CS_GAME", 1);
        System.gc();
    }

    /**
     * Advances the loading bar and, once loading is done, enters the game.
     */
    private static void updateLoading() {
        // Both counters must reach 100: loadProgress sets the minimum time the bar is shown and
        // stops at 100 (the full bar), and loadStage is advanced by the loading thread.
        if (loadProgress < 100) {
            loadProgress++;
        }
        // Runs once when both counters reach 100; loadProgress goes back to 0 so it cannot run
        // again in the same load.
        if (loadProgress >= 100 && loadStage >= 100) {
            loadProgress = 0;
            // Flags of type 2 are cleared on every completed load.
            for (int i = 0; i < Battle.flags.length; i++) {
                if (Battle.flagTypes[i] == 2) {
                    Battle.flags[i] = 0;
                }
            }
            scriptLeader = null;
            weaponSlot = 0;
            switch (loadMode) {
                case 0: { // new game
                    // A new game resets the map and player, enters scene 4 and saves at once.
                    resetWorld();
                    player.start();
                    switchScene(4);
                    SaveStore.saveRecord("CS_GAME", 1);
                    break;
                }
                case 1: // load game
                    resetWorld();
                    player.start();
                    // The record is read after resetWorld so saved values overwrite the fresh
                    // state.
                    SaveStore.loadRecord("CS_GAME", 1);
                    player.focusCamera();
                    Camera.update(false);
                    switchScene(4);
                    break;
                case 2: { // map change
                    resetWorld();
                    // Places the player at the arrival point given to changeMap.
                    player.setPosition(eventX, eventY);
                    player.turn(Actor.directionFor(eventDirection));
                    player.setState(0, -1, true);
                    player.focusCamera();
                    Camera.update(false);
                    // Activates the actors in view before their saved states are applied, since
                    // only active actors are restored below.
                    updateActorStates();
                    Enumeration keys = actorStateTable.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        // Keys with kind 2 or 3 are negative numbers, which String.valueOf writes
                        // with a minus sign and parseInt reads back; the arithmetic shift then & 3
                        // gives the kind again.
                        int packed = Integer.parseInt(key);
                        // Only entries stored for the current map are applied.
                        if (mapId != (packed >> 24 & 0x3f)) {
                            continue;
                        }
                        int kind = packed >> 30 & 3;
                        int index = packed & 0xffffff;
                        short[] state = (short[]) actorStateTable.get(key);
                        switch (kind) {
                            case 0: // actor state
                                // A state is applied only when its actor is active in this map;
                                // inactive ones are skipped.
                                if (actorSlots[index] >= 0) {
                                    Actor actor = actors[actorSlots[index]];
                                    byte[][] stateKeys;
                                    if (actor != null && actor.hasFlag(-2147483628)
                                            && (stateKeys = actor.getStateKeys()) != null) {
                                        // States are laid out as the stateKeys[0] values followed
                                        // by the stateKeys[1] stats, in the order changeMap wrote
                                        // them.
                                        int pos = 0;
                                        if (stateKeys[0] != null) {
                                            int count = stateKeys[0].length;
                                            for (int k = 0; k < count; k++) {
                                                short stateVal = state[pos++];
                                                Actor.storeField(actor.actorId, stateKeys[0][k], stateVal);
                                                // Keys 2, 8, 9, 7 and 3 are the fields changeMap
                                                // stores from flags, posX, posY, animId and
                                                // lastAction; positions were stored in pixels and
                                                // are shifted back to 8-bit fixed point.
                                                if (stateKeys[0][k] == 2) {
                                                    actor.flags = stateVal;
                                                } else if (stateKeys[0][k] == 8) {
                                                    actor.posX = stateVal << 8;
                                                } else if (stateKeys[0][k] == 9) {
                                                    actor.posY = stateVal << 8;
                                                } else if (stateKeys[0][k] == 7) {
                                                    actor.animId = stateVal;
                                                    actor.setAnim(actor.animId);
                                                } else if (stateKeys[0][k] == 3) {
                                                    actor.lastAction = stateVal;
                                                    actor.setAction(actor.lastAction);
                                                }
                                            }
                                        }
                                        // The stats part is restored only when the actor lacks
                                        // that flag.
                                        if (!actor.hasFlag(-2147483520) && stateKeys[1] != null) {
                                            int count = stateKeys[1].length;
                                            for (int k = 0; k < count; k++) {
                                                actor.stats[stateKeys[1][k]] = state[pos++];
                                            }
                                        }
                                    }
                                    continue;
                                }
                                break;
                            case 1: { // map tile
                                // Tile entries hold two 12-bit coordinates in the index and the
                                // layer and tile values in the state array.
                                worldMap.tileSet.setTile(state[0], index >> 12 & 0xfff, index & 0xfff, state[1]);
                                continue;
                            }
                            default:
                                continue;
                        }
                    }
                    player.focusCamera();
                    Camera.update(false);
                    // A map change started by an event goes to scene 16 so the event can continue.
                    if (eventPending) {
                        switchScene(16);
                        break;
                    }
                    switchScene(4);
                    break;
                }
                default:
                    break;
            }
            Input.clear();
            Camera.update(false);
            // Every completed load saves.
            SaveStore.saveRecord("CS_GAME", 1);
        }
    }

    /**
     * Handles input for the help screen (page turning and going back).
     */
    private static void updateHelp() {
        // Back key returns; keys 8 and 4 turn pages within the bounds computed by the last paint.
        if (Input.isPressed(8192)) {
            switchScene(previousScene);
        }
        if (Input.isPressed(8)) {
            if (listPage < listPageCount - 1) {
                listPage++;
                return;
            }
        } else if (Input.isPressed(4) && listPage > 0) {
            listPage--;
        }
    }

    /**
     * Renders the help scene text and background.
     */
    private static void paintHelp(Graphics g) {
        fillScreen(g, 0);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        EffectManager.drawWindowBackgrounds(g);
        int x = Screen.centerX;
        int y = EffectManager.windows[EffectManager.mainWindow][2] + 10;
        GameUtils.drawOutlinedString(screenGraphics, "H\u01b0\u01a1\u0301ng d\u00e2\u0303n", x, y,
                Graphics.HCENTER | Graphics.TOP, 0xffffff, -1);
        g.setColor(0x808080);
        g.drawLine(x / 2, y + 20, x / 2 + x, y + 20);
        int textStartY = y + 40;
        int textStartX = x;
        // Chia noi dung thanh trang 6 dong
        listPageCount = (wrappedLines.length - 1) / 6 + 1;
        if (listPage >= listPageCount || listPage < 0) {
            // Brings an out-of-range page back into range, such as after the text changed.
            listPage = (listPage + listPageCount) % listPageCount;
        }
        int offset = listPage * 6;
        // Lines are bottom-anchored and spaced lineHeight + 3 px apart, stopping early on a short
        // last page.
        for (int i = 0; i < 6 && offset + i < wrappedLines.length; i++) {
            GameUtils.drawOutlinedString(g, wrappedLines[offset + i], textStartX,
                    textStartY + (Screen.lineHeight + 3) * i, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, -1);
        }
        // The arrows show only when there is a page before or after the current one.
        if (listPage != 0) {
            GameUtils.drawOutlinedString(g, "<<", Screen.centerX - Screen.charWidth, 293,
                    Graphics.RIGHT | Graphics.BOTTOM, 0x808080, 0xffffff);
        }
        if (listPage != listPageCount - 1) {
            GameUtils.drawOutlinedString(g, ">>", Screen.centerX + Screen.charWidth, 293,
                    Graphics.LEFT | Graphics.BOTTOM, 0x808080, 0xffffff);
        }
        EffectManager.drawLines(g);
        GameUtils.drawOutlinedString(g, Screen.softKeyLabels[1], 230, 293, Graphics.RIGHT | Graphics.BOTTOM, 0x808080, 0xffffff);
    }

    /**
     * Handles input for the about screen (page turning and going back).
     */
    private static void updateAbout() {
        // Same paging as the help screen: back key returns, keys 8 and 4 move one page.
        if (Input.isPressed(8192)) {
            switchScene(previousScene);
        }
        if (Input.isPressed(8)) {
            if (listPage < listPageCount - 1) {
                listPage++;
                return;
            }
        } else if (Input.isPressed(4) && listPage > 0) {
            listPage--;
        }
    }

    /**
     * Renders the about scene text and background.
     */
    private static void paintAbout(Graphics g) {
        fillScreen(g, 0);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        EffectManager.drawWindowBackgrounds(g);
        int x = Screen.centerX;
        int y = EffectManager.windows[EffectManager.mainWindow][2] + 10;
        GameUtils.drawOutlinedString(screenGraphics, "Gi\u1edbi thi\u00ea\u0323u", x, y,
                Graphics.HCENTER | Graphics.TOP, 0xffffff, -1);
        g.setColor(0x808080);
        g.drawLine(x / 2, y + 20, x / 2 + x, y + 20);
        int textStartY = y + 40;// Bat dau cach tieu de 40 px
        int textStartX = x;
        // Chia noi dung thanh trang 6 dong
        listPageCount = (wrappedLines.length - 1) / 6 + 1;
        if (listPage >= listPageCount || listPage < 0) {
            listPage = (listPage + listPageCount) % listPageCount;
        }
        int offset = listPage * 6;
        for (int i = 0; i < 6 && offset + i < wrappedLines.length; i++) {
            GameUtils.drawOutlinedString(g, wrappedLines[offset + i], textStartX,
                    textStartY + (Screen.lineHeight + 3) * i, Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, -1);
        }
        // "<<" only after the first page and ">>" only before the last.
        if (listPage != 0) {
            GameUtils.drawOutlinedString(g, "<<", Screen.centerX - Screen.charWidth, 293,
                    Graphics.RIGHT | Graphics.BOTTOM, 0x808080, 0xffffff);
        }
        if (listPage != listPageCount - 1) {
            GameUtils.drawOutlinedString(g, ">>", Screen.centerX + Screen.charWidth, 293,
                    Graphics.LEFT | Graphics.BOTTOM, 0x808080, 0xffffff);
        }
        EffectManager.drawLines(g);
        GameUtils.drawOutlinedString(g, Screen.softKeyLabels[1], 230, 293, Graphics.RIGHT | Graphics.BOTTOM, 0x808080, 0xffffff);
    }

    /**
     * Pause menu input.
     */
    private static void updatePauseMenu() {
        if (returnConfirmOpen) {
            if (Input.isPressed(20480)) {
                // Confirming releases map data and animations before the main menu is built.
                releaseResources(true);
                switchScene(2);
                Input.clear();
                returnConfirmOpen = false;
                return;
            }
            if (Input.isPressed(8192)) {
                Input.clear();
                returnConfirmOpen = false;
            }
            return;
        }
        int menuLength = pauseMenuItems.length;
        // Masks 5 and 10 each test two key bits, the same pairs updateSelection uses for previous
        // and next.
        if (Input.isPressed(5)) {
            // Moving past either end wraps around: from 0 up goes to the last item.
            pauseMenuCursor = pauseMenuCursor == 0 ? menuLength - 1 : --pauseMenuCursor;
        } else if (Input.isPressed(10)) {
            pauseMenuCursor = pauseMenuCursor == menuLength - 1 ? 0 : ++pauseMenuCursor;
        }
        // Same 20480 confirm mask as the main menu.
        if (Input.isPressed(20480)) {
            Input.clear();
            switch (pauseMenuCursor) {
                case 0: // continue
                    switchScene(4);
                    return;
                case 1: // help
                    switchScene(9);
                    return;
                case 2: // back to main menu
                    returnConfirmOpen = true;
                    return;
                case 3: // exit
                    switchScene(8);
                    break;
                default:
                    break;
            }
        }
    }

    private static void paintPauseMenu(Graphics g) {
        if (returnConfirmOpen) {
            fillScreen(g, 0);
            drawSoftKeys(g, "Xa\u0301c \u0111i\u0323nh v\u00ea\u0300 menu chi\u0301nh\uff1f", "Xa\u0301c nh\u00e2\u0323n",
                    "Quay la\u0323i", 0xffffff);
            return;
        }
        // Dims the game picture with one colour fill before the items are drawn.
        GameUtils.fillRectColor(g, 0, 0, Screen.width, Screen.height, 0x60404040);
        for (int i = 0; i < pauseMenuItems.length; i++) {
            GameUtils.drawOutlinedString(g, pauseMenuItems[i], Screen.centerX, 106 + (Screen.lineHeight + 5) * i,
                    Graphics.HCENTER | Graphics.TOP, 0x808080, 0xffffff);
        }
        // Draws the chosen item again in green over its gray copy.
        GameUtils.drawOutlinedString(g, pauseMenuItems[pauseMenuCursor], Screen.centerX,
                106 + (Screen.lineHeight + 5) * pauseMenuCursor, Graphics.HCENTER | Graphics.TOP, 0xff00, 0xffffff);
        drawSoftKeys(g, null, "Xa\u0301c nh\u00e2\u0323n", null, 0xffffff);
    }

    /**
     * Updates the in-game scene; a confirm key fast-forwards a running script.
     */
    private static void updateInGame() {
        // Sends the game to scene 31, which starts purchase 0, when item 0 is unpaid on map 1.
        if (PurchaseStore.isUnpaid(0) && mapId == 1) {
            switchScene(31);
        }
        if (Input.isPressed(8192)) {
            switchScene(7);
        } else if (Input.isPressed(4096) && scriptGroup < 0) {
            switchScene(20);
        }
        // Read before updateWorld because updating may end the script.
        boolean scriptRunning = scriptGroup >= 0;
        updateWorld();
        // When the leader's attribute 16399 is 0, a confirm key runs updateWorld until the script
        // ends; each call advances scriptStep until endScript sets it and scriptGroup to -1.
        if (scriptLeader != null && scriptLeader.getAttr(16399) == 0 && scriptRunning
                && Input.isPressed(4096)) {
            while (scriptGroup >= 0 && scriptStep >= 0) {
                updateWorld();
            }
        }
    }

    /**
     * Renders the in-game HUD and underlying level elements.
     */
    private static void paintInGame(Graphics g) {
        paintWorld(g);
        // HUD images load on first use and stay cached afterwards.
        if (uiImage == null) {
            uiImage = GameUtils.loadImage("UI1");
        }
        if (selectBoxImage == null) {
            selectBoxImage = GameUtils.loadImage("SelectBox");
        }
        if (weaponImage1 == null) {
            weaponImage1 = GameUtils.loadImage("Weapons1");
        }
        if (weaponImage2 == null) {
            weaponImage2 = GameUtils.loadImage("Weapons2");
        }
        if (bulletCountImage == null) {
            bulletCountImage = GameUtils.loadImage("BulletCount");
        }
        if (numbersImage == null) {
            numbersImage = GameUtils.loadImage("LNumbers");
        }
        if (dangerImage == null) {
            dangerImage = GameUtils.loadImage("danger");
        }
        g.drawImage(uiImage, 0, Screen.height, Graphics.LEFT | Graphics.BOTTOM);
        for (int i = 0; i < 3; i++) {
            // Three weapon icons, 24 x 21 px, cut from one strip at 26 px spacing.
            g.drawRegion(weaponImage1, i * 26, 0, 24, 21, Sprite.TRANS_NONE, 7 + i * 26, 293, 0);
        }
        // Vu khi dang chon
        g.drawRegion(weaponImage2, weaponSlot * 26, 0, 24, 21, Sprite.TRANS_NONE, 7 + weaponSlot * 26, 292, 0);
        // Bom hen gio
        g.drawRegion(weaponImage2, 81, 0, 24, 21, Sprite.TRANS_NONE, 88, 292, 0);
        // So bom trong tay
        GameUtils.drawDigits(g, images[3], String.valueOf(PlayerHero.inventory[3]),
                new int[]{0, 90, 305, 100, images[3].getHeight()});
        // So dan cua vu khi dang chon (vu khi 0 khong ton dan)
        if (weaponSlot != 0) {
            GameUtils.drawDigits(g, bulletCountImage, String.valueOf(PlayerHero.inventory[weaponSlot]), new int[]{0, 120, 305});
        }
        // Shows the warning when HP is under a third of its maximum: with stats[2] 90, stats[1] 29
        // is below 30.
        if (player.stats[1] < player.stats[2] / 3) {
            // Alternates two 30 px rows of the warning image each frame.
            g.drawRegion(dangerImage, 0, dangerFrame % 2 * 30, 84, 30, Sprite.TRANS_NONE, 0, 46, 0);
        }
        dangerFrame++;
        g.drawString("MENU", 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Renders the map, actors, effects and HUD bars.
     */
    private static void paintWorld(Graphics g) {
        fillScreen(g, 0);
        // Effects advance once per painted frame because the update runs inside paint.
        EffectManager.update();
        // When effects hide the world, only actors are drawn, with no map, controller or bullets.
        if (EffectManager.hidesWorld()) {
            paintActors(g);
        } else {
            worldMap.paint(g, Camera.cameraX, Camera.cameraY);
            paintActors(g);
            if (mapControllerId != -1) {
                mapController.draw(g);
            }
            // Bullets and their effects are hidden during the bonus tally.
            if (!bonusActive) {
                bulletManager.drawBullets(g);
                bulletManager.drawEffects(g);
                EffectManager.drawEffects(g);
            }
        }
        paintHud(g);
        EffectManager.drawEffects(g);
        EffectManager.drawLines(g);
        EffectManager.drawWindowBackgrounds(g);
    }

    /**
     * Scene 19 update: runs actor states and the script step without bullets or camera follow.
     */
    private static void updateScript() {
        updateActorStates();
        updateScriptStep();
        worldMap.updateViewport(Camera.cameraX, Camera.cameraY, viewDirty);
        viewDirty = false;
    }

    /**
     * Scene 19 draws the same picture as the in-game world.
     */
    private static void paintScript(Graphics g) {
        paintWorld(g);
    }

    /**
     * Begins a new selection list: visible rows and item count.
     */
    private static void setListRange(byte rows, byte count) {
        // Every new list starts with the first item chosen and no scroll.
        listRows = rows;
        listCount = count;
        selectionIndex = 0;
        listScroll = 0;
    }

    /**
     * Handles navigation through a list of text selections.
     */
    private static void updateSelection() {
        // Keys 4 and 1 move to the previous item and take priority over 8 and 2, which move to the
        // next.
        if (!Input.isPressed(4) && !Input.isHeld(4)
                && !Input.isPressed(1) && !Input.isHeld(1)) {
            if (Input.isPressed(8) || Input.isHeld(8)
                    || Input.isPressed(2) || Input.isHeld(2)) {
                // Scrolls when the cursor passes the last visible row: with 5 rows and 6 items,
                // going from 4 to 5 gives 5 >= 5 and 0 + 5 < 6, so listScroll becomes 1.
                if (++selectionIndex >= listRows && selectionIndex <= listCount && listScroll + listRows < listCount) {
                    listScroll++;
                }
                // Passing the last item wraps to the first and resets the scroll.
                if (selectionIndex == selectionItems.length) {
                    selectionIndex = 0;
                    listScroll = 0;
                }
                Input.clear();
            }
            return;
        }
        // Moving up from item 0 makes -1, which wraps to the last item with the scroll at
        // listCount - listRows.
        if (--selectionIndex < listCount - listRows && listScroll >= listCount - listRows) {
            listScroll--;
        }
        if (selectionIndex == -1) {
            selectionIndex = selectionItems.length - 1;
            listScroll = (byte) (listCount - listRows);
        }
        Input.clear();
    }

    /**
     * Updates the text dialog with choices (scrolling text, choosing, confirming).
     */
    private static void updateTextDialog() {
        // Actors keep animating behind the dialog.
        updateActors();
        // Input waits until the effect windows have finished opening.
        if (!EffectManager.windowReady) {
            return;
        }
        // Only keys 1 and 2 move through the choices here; 8 pages the text and 16384 confirms.
        if (!Input.isPressed(1) && !Input.isHeld(1)) {
            if (Input.isPressed(2) || Input.isHeld(2)) {
                if (++selectionIndex >= listRows && selectionIndex <= listCount && listScroll + listRows < listCount) {
                    listScroll++;
                }
                if (selectionIndex == selectionItems.length) {
                    selectionIndex = 0;
                    listScroll = 0;
                }
                Input.clear();
            }
        } else {
            if (--selectionIndex < listCount - listRows && listScroll >= listCount - listRows) {
                listScroll--;
            }
            if (selectionIndex == -1) {
                selectionIndex = selectionItems.length - 1;
                listScroll = (byte) (listCount - listRows);
            }
            Input.clear();
        }
        if (Input.isPressed(8)) {
            // If the whole text has been shown it starts again from the first character; otherwise
            // the next page starts where the last one stopped.
            if (dialogCharEnd == textDialogText.length()) {
                dialogCharStart = 0;
                dialogCharEnd = textDialogText.length();
            } else {
                dialogCharStart = dialogCharEnd;
                dialogCharEnd = textDialogText.length();
            }
            Input.clear();
        }
        if (Input.isPressed(16384)) {
            // The chosen index is stored per text id in ActorData.textResults for the running
            // script to read, then scene 16 continues.
            ActorData.textResults[textDialogId] = selectionIndex;
            switchScene(16);
            Input.clear();
        }
    }

    private static void paintTextDialog(Graphics g) {
        paintWorld(g);
        if (EffectManager.windowReady) {
            String text = textDialogText;
            short[] signs = textDialogSigns;
            int[] b = dialogBox;
            int x = b[1];
            int y = b[2] + 3;
            int line = 0;
            g.setColor(dialogColor);
            g.setFont(Screen.defaultFont);
            for (int i = dialogCharStart; i < dialogCharEnd; i++) {
                boolean newline = false;
                int pos = 0;
                int j = 0;
                // Linear scan of the sign triples for one at this character index; only the first
                // match is used.
                while (j < signs.length / 3) {
                    if (i != signs[pos]) {
                        pos += 3;
                        j++;
                        continue;
                    }
                    switch (signs[pos + 1]) {
                        case 0: // New line
                            newline = true;
                            break;
                        case 1:
                            break;
                        case 2: { // Text color and font style
                            short style = signs[pos + 2];
                            g.setColor(dialogTextColor(style));
                            g.setFont(dialogFont(style));
                            break;
                        }
                        case 3: // Default color and font style
                            g.setColor(dialogTextColor(0));
                            g.setFont(dialogFont(0));
                            break;
                        default:
                            System.out.println(new StringBuffer()
                                    .append("matchDialogSign():no match the dialog text sign = ").append(signs[pos + 1])
                                    .toString());
                            break;
                    }
                    break;
                }
                char ch = text.charAt(i);
                // Wraps at a sign or when the next character would pass the box's right edge b[1]
                // + b[3].
                if (newline || x + g.getFont().charWidth(ch) > b[1] + b[3]) {
                    line++;
                    x = b[1];
                    y += Screen.lineHeight;
                    // Four lines fill the box; dialogCharEnd is set to this character so the loop
                    // stops and the next page starts here.
                    if (line >= 4) {
                        dialogCharEnd = i;
                        continue;
                    }
                }
                // Draws the character four times offset by 1 px in the outline colour, then once
                // in the text colour on top.
                savedColor = g.getColor();
                g.setColor(0xffff);
                g.drawChar(ch, x + 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawChar(ch, x - 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawChar(ch, x, y + 1, Graphics.LEFT | Graphics.TOP);
                g.drawChar(ch, x, y - 1, Graphics.LEFT | Graphics.TOP);
                g.setColor(savedColor);
                g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
                x += g.getFont().charWidth(ch);
                // Reaching the last character sets the end to the full length, which
                // updateTextDialog checks to know all text was shown.
                if (i == text.length() - 1) {
                    dialogCharEnd = text.length();
                }
            }
            // The choices are drawn only after the window is ready, like the text.
            paintSelectionList(g, choiceBox, 0xffff, 0xa80000);
        }
    }

    /**
     * Draws the visible selection items, with arrows around the chosen one.
     */
    private static void paintDialogItems(Graphics g, int[] b, int fontColor, int color, int anchor) {
        int x = b[1];
        int y = b[2] + 3;
        int lineHeight = Screen.lineHeight;
        for (int i = listScroll; i < listRows + listScroll; i++) {
            if (selectionIndex == i) {
                // Arrow distance grows with the item's length: 3 characters at charWidth 10 give
                // offset 30, so each arrow sits 10 px plus its own width from the centre.
                int offset = selectionItems[i].length() * Screen.charWidth;
                g.drawImage(arrowImages[0], x - arrowImages[0].getWidth() - offset / 3,
                        y + lineHeight * (i - listScroll), Graphics.HCENTER | Graphics.TOP);
                g.drawImage(arrowImages[1], x + arrowImages[1].getWidth() + offset / 3,
                        y + lineHeight * (i - listScroll), Graphics.HCENTER | Graphics.TOP);
            }
            // Items are centred on b[1] at lineHeight spacing from the first visible row.
            GameUtils.drawOutlinedString(g, selectionItems[i], x, y + lineHeight * (i - listScroll),
                    Graphics.HCENTER | Graphics.TOP, fontColor, -1);
        }
    }

    private static void paintSelectionList(Graphics g, int[] b, int fontColor, int color) {
        int x = b[1];
        int y = b[2] + 3;
        int w = b[3];
        int lineHeight = Screen.lineHeight;
        for (int i = listScroll; i < listRows + listScroll; i++) {
            if (selectionIndex == i) {
                // The chosen item differs only by its text colour, 126 against 0xffff.
                GameUtils.drawScrollingText(g, selectionItems[i], x, y + lineHeight * (i - listScroll), w,
                        Screen.lineHeight, 126, 0xa80000);
            } else {
                GameUtils.drawScrollingText(g, selectionItems[i], x, y + lineHeight * (i - listScroll), w,
                        Screen.lineHeight, 0xffff, 0xa80000);
            }
        }
    }

    /**
     * Updates the animation of all active actors.
     */
    public static void updateActors() {
        // The next index is kept in sortedHead before tick(), so an actor that leaves the active
        // list during tick does not end the walk.
        for (int i = firstActor; i >= 0; i = sortedHead) {
            sortedHead = actorNext[i];
            actors[i].tick();
        }
    }

    /**
     * Updates the NPC dialog (auto advance, page turning, closing).
     */
    private static void updateNpcDialog() {
        updateActors();
        if (!EffectManager.windowReady) {
            return;
        }
        // Only mode 2 advances by itself.
        switch (dialogMode) {
            case 2:
                if (Input.isPressed(16384)) {
                    autoAdvanceTimer = 0;
                    break;
                }
                // advance by itself after a while
                if (++autoAdvanceTimer > 18) {
                    autoAdvanceTimer = 0;
                    Input.state |= 0x4000;
                }
                break;
            default:
                break;
        }
        if (Input.isPressed(16384)) {
            // A confirm with all text shown closes the window and returns to scene 16; otherwise
            // the next page starts where the last one stopped.
            if (dialogCharEnd == dialogText.length()) {
                EffectManager.closeWindow(EffectManager.mainWindow);
                switchScene(16);
            } else {
                dialogCharStart = dialogCharEnd;
                dialogCharEnd = dialogText.length();
                // The page continues in the colour the last page ended with.
                dialogColor = savedColor;
            }
            Input.clear();
        }
    }

    private static void paintNpcDialog(Graphics g) {
        paintWorld(g);
        switch (dialogMode) {
            case 0:
            case 3:
                // Side 0 draws the portrait as stored; the other side turns it with
                // setDirection(-1) first.
                if (dialogSide == 0) {
                    if (EffectManager.windowReady) {
                        paintDialogAnimation(g, animationPlayer);
                        paintDialogText(g, 2, -1, dialogBox, 0x808080);
                        return;
                    }
                    break;
                }
                if (EffectManager.windowReady) {
                    if (animationPlayer != null) {
                        animationPlayer.setDirection(-1);
                    }
                    paintDialogAnimation(g, animationPlayer);
                    paintDialogText(g, 2, -1, dialogBox, 0x808080);
                    return;
                }
                break;
            case 1:
                if (EffectManager.windowReady) {
                    paintDialogText(g, 2, -1, dialogBox, 0x808080);
                }
                break;
            // Mode 2 draws only the world behind the dialog.
            case 2:
                return;
            default:
                break;
        }
    }

    /**
     * Draws the NPC dialog text with its inline color, font and action signs.
     */
    private static void paintDialogText(Graphics g, int ex, int ey, int[] b, int outlineColor) {
        // Text is inset 4 px from the box and wraps at b[1] + b[3].
        int x = b[1] + 4;
        int y = b[2] + 4;
        int line = 0;
        g.setColor(dialogColor);
        g.setFont(Screen.defaultFont);
        for (int i = dialogCharStart; i < dialogCharEnd; i++) {
            boolean newLine = false;
            int pos = 0;
            int j = 0;
            while (j < dialogSigns.length / 3) {
                if (i != dialogSigns[pos]) {
                    pos += 3;
                    j++;
                    continue;
                }
                switch (dialogSigns[pos + 1]) {
                    case 0:
                        newLine = true;
                        break;
                    case 1:
                        if (dialogActor != null) {
                            // Kind 1 signs run an actor action numbered one below the argument;
                            // this happens each frame the character is drawn.
                            dialogActor.playDialogAction(dialogSigns[pos + 2] - 1);
                        }
                        break;
                    case 2: {
                        short style = dialogSigns[pos + 2];
                        g.setColor(dialogTextColor(style));
                        g.setFont(dialogFont(style));
                        break;
                    }
                    case 3:
                        g.setColor(dialogTextColor(0));
                        g.setFont(dialogFont(0));
                        break;
                    default:
                        System.out.println(new StringBuffer()
                                .append("matchDialogSign():no match the dialog text sign = ").append(dialogSigns[pos + 1])
                                .toString());
                        break;
                }
                break;
            }
            char ch = dialogText.charAt(i);
            if (newLine || x + g.getFont().charWidth(ch) > b[1] + b[3]) {
                line++;
                x = b[1] + 4;
                y += Screen.lineHeight;
                // Two lines fill this box; the next page starts at this character.
                if (line >= 2) {
                    dialogCharEnd = i;
                    continue;
                }
            }
            savedColor = g.getColor();
            g.setColor(0x808080);
            g.drawChar(ch, x + 1, y, Graphics.LEFT | Graphics.TOP);
            g.drawChar(ch, x - 1, y, Graphics.LEFT | Graphics.TOP);
            g.drawChar(ch, x, y + 1, Graphics.LEFT | Graphics.TOP);
            g.drawChar(ch, x, y - 1, Graphics.LEFT | Graphics.TOP);
            g.setColor(savedColor);
            g.drawChar(ch, x, y, Graphics.LEFT | Graphics.TOP);
            x += g.getFont().charWidth(ch);
            if (i == dialogText.length() - 1) {
                dialogCharEnd = dialogText.length();
            }
        }
        // Keeps the colour in force at the end of the page so the next page starts in it.
        savedColor = g.getColor();
    }

    // Font cua kieu chu hoi thoai
    private static Font dialogFont(int style) {
        // Column 1 of a text style picks one of three fonts; any other value falls back to the
        // default font.
        switch (ActorData.textStyles[style][1]) {
            case 0:
                return Screen.defaultFont;
            case 1:
                return Screen.altFont;
            case 2:
                return Screen.extraFont;
            default:
                return Screen.defaultFont;
        }
    }

    /**
     * Column 0 of a text style is a colour id; 0 gives white and other ids index Screen.colors.
     */
    private static int dialogTextColor(int style) {
        short colorId = ActorData.textStyles[style][0];
        switch (colorId) {
            case 0:
                return 0xFFFFFF;
            default:
                return Screen.colors[colorId];
        }
    }

    /**
     * Advances and paints an animation once; returns true when flag 4 is set afterwards, false for
     * null.
     */
    public static boolean paintAnimation(Graphics g, Animation animation) {
        if (animation == null) {
            return false;
        }
        animation.update();
        animation.paint(g, null);
        if (animation.hasFlag(4)) {
            return true;
        }
        return false;
    }

    /**
     * Paints before updating, unlike paintAnimation, and ignores null.
     */
    private static void paintDialogAnimation(Graphics g, Animation animation) {
        if (animation == null) {
            return;
        }
        animation.paint(g);
        animation.update();
    }

    /**
     * Renders the world and, while the bonus tally is shown, the kill count and points.
     */
    private static void paintBonus(Graphics g) {
        paintWorld(g);
        updateActors();
        if (mapController != null && bonusActive) {
            // The message shows kills times 100 and the points, such as 7 kills giving 700.
            String msg = new StringBuffer().append("Ti\u00eau di\u00ea\u0323t: ").append(bonusCount).toString();
            msg = new StringBuffer().append(msg).append(" X 100 |").toString();
            msg = new StringBuffer().append(msg).append("\u0110i\u00ea\u0309m:  ").toString();
            msg = new StringBuffer().append(msg).append(bonusCount * 100).toString();
            // The count rises by one per painted frame and stops at bonusLimit.
            if (++bonusCount > bonusLimit) {
                bonusCount = bonusLimit;
            }
            EffectManager.drawFrame(g, 0, 100, Screen.width, 60, 0);
            // The message is wrapped to 210 px each frame before drawing.
            wrappedLines = GameUtils.wrapText(msg, Screen.defaultFont, 210);
            GameUtils.drawLines(wrappedLines, 10, 110, 0xFF1E, 0, 20);
        }
    }

    /**
     * Draws a centred title and left and right labels at the bottom corners; null skips a part.
     */
    private static void drawSoftKeys(Graphics g, String title, String left, String right, int color) {
        g.setColor(0xffffff);
        if (title != null) {
            g.drawString(title, Screen.centerX, Screen.centerY, Graphics.HCENTER | Graphics.TOP);
        }
        if (left != null) {
            g.drawString(left, 5, 315, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != null) {
            g.drawString(right, 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    protected final void paint(Graphics g) {
        // While hidden, only the pause overlay is drawn and the back key resumes; screenGraphics
        // and scenes are not touched.
        if (pausedByHide) {
            // Khi ung dung bi an
            g.setColor(0x000000);
            g.fillRect(0, 0, Screen.width, Screen.height);
            drawSoftKeys(g, "T\u1ea1m d\u1eebng tr\u00f2 ch\u01a1i", null, "Quay la\u0323i", 0xffffff);
            if (Input.isPressed(8192)) {
                Input.clear();
                pausedByHide = false;
            }
            return;
        }
        // Kept so helpers that use screenGraphics, such as paintHelp's title, draw on this frame's
        // context.
        screenGraphics = g;
        EffectManager.effectEnabled = EffectManager.getEventFlags();
        // Each case runs the scene's update first and returns without drawing when the update
        // switched scenes, so the new scene is drawn from the next frame on.
        switch (currentScene) {
            case 0:
                updateSplash();
                if (currentScene != 0) {
                    return;
                }
                fillScreen(g, 0xffffff);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, Screen.centerX, Screen.centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            case 2:
                updateMainMenu();
                if (currentScene != 2) {
                    return;
                }
                paintMainMenu(g);
                return;
            case 3:
                updateLoading();
                if (currentScene != 3) {
                    return;
                }
                fillScreen(g, 0);
                g.setColor(0xffff00);
                if (loadingImage1 == null) {
                    loadingImage1 = GameUtils.loadImage("li0");
                }
                if (loadingImage2 == null) {
                    loadingImage2 = GameUtils.loadImage("li1");
                }
                if (hintImages[0] == null) {
                    hintImages[0] = GameUtils.loadImage("hint1");
                }
                if (hintImages[1] == null) {
                    hintImages[1] = GameUtils.loadImage("hint2");
                }
                if (progressBarImage1 == null) {
                    progressBarImage1 = GameUtils.loadImage("PB1");
                }
                if (progressBarImage2 == null) {
                    progressBarImage2 = GameUtils.loadImage("PB2");
                }
                // The two loading images alternate every frame.
                g.drawImage(loadingFrame % 2 == 0 ? loadingImage1 : loadingImage2, Screen.centerX, 110, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(hintImages[hintIndex], Screen.centerX, 230, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(progressBarImage2, Screen.centerX, 300, Graphics.HCENTER | Graphics.TOP);
                // The filled part is loadProgress percent of the bar width: a 200 px bar at 40
                // gives 80 px.
                g.drawRegion(progressBarImage1, 0, 0, progressBarImage1.getWidth() * loadProgress / 100,
                        progressBarImage1.getHeight(), Sprite.TRANS_NONE, Screen.centerX - progressBarImage1.getWidth() / 2, 300,
                        Graphics.LEFT | Graphics.TOP);
                loadingFrame++;
                return;
            case 4:
                updateInGame();
                if (currentScene != 4) {
                    return;
                }
                paintInGame(g);
                return;
            case 7:
                updatePauseMenu();
                if (currentScene != 7) {
                    return;
                }
                paintPauseMenu(g);
                return;
            case 8: {
                // Thoat khoi tro choi
                updateExitConfirm();
                if (currentScene != 8) {
                    return;
                }
                fillScreen(g, 0);
                GameUtils.drawOutlinedString(g, "Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i ?", Screen.centerX, Screen.centerY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0x808080, 0xffffff);
                int titleHeight = 20;
                // Clears a black band at the top and bottom, each edged with three lines of
                // different colours.
                clearRegion(g, 0, 0, titleHeight);
                // vien tren
                g.setColor(0xadc1c7);
                g.drawLine(0, 22, Screen.width, 22);
                g.setColor(0xc4ccce);
                g.drawLine(0, 21, Screen.width, 21);
                g.setColor(0xd9e3e5);
                g.drawLine(0, 20, Screen.width, 20);
                // vien duoi
                clearRegion(g, 0, 300, titleHeight);
                g.setColor(0xadc1c7);
                g.drawLine(0, 300, Screen.width, 300);
                g.setColor(0xc4ccce);
                g.drawLine(0, 299, Screen.width, 299);
                g.setColor(0xd9e3e5);
                g.drawLine(0, 298, Screen.width, 298);
                String backLabel = "Quay la\u0323i";
                String confirmLabel = "Xa\u0301c nh\u00e2\u0323n";
                GameUtils.drawOutlinedString(g, confirmLabel, 0, Screen.height - Screen.lineHeight,
                        Graphics.LEFT | Graphics.TOP, 0x808080, 0xffffff);
                GameUtils.drawOutlinedString(g, backLabel, Screen.width, Screen.height - Screen.lineHeight,
                        Graphics.RIGHT | Graphics.TOP, 0x808080, 0xffffff);
                return;
            }
            case 9:
                updateHelp();
                if (currentScene != 9) {
                    return;
                }
                paintHelp(g);
                return;
            case 10:
                updateAbout();
                if (currentScene != 10) {
                    return;
                }
                paintAbout(g);
                return;
            case 15:
                updateNpcDialog();
                if (currentScene != 15) {
                    return;
                }
                paintNpcDialog(g);
                return;
            case 16:
                // The battle logic is paused while the bonus tally shows.
                if (!bonusActive) {
                    Battle.update();
                }
                // During the tally the first key finishes the count; the next one adds bonusLimit
                // * 100 to the score and ends the tally.
                if (mapController != null && bonusActive && Input.anyKeyPressed()) {
                    if (bonusCount < bonusLimit) {
                        bonusCount = bonusLimit;
                    } else {
                        bonusActive = false;
                        PlayerHero.score += bonusLimit * 100;
                        bonusCount = 0;
                    }
                }
                if (currentScene != 16) {
                    return;
                }
                paintBonus(g);
                return;
            case 17:
                updateCameraMove();
                if (currentScene != 17) {
                    return;
                }
                paintWorld(g);
                return;
            case 18:
                updateTextDialog();
                if (currentScene != 18) {
                    return;
                }
                paintTextDialog(g);
                return;
            case 19:
                updateScript();
                if (currentScene != 19) {
                    return;
                }
                paintScript(g);
                return;
            case 20: {
                // The back key returns to the game.
                if (Input.isPressed(8192)) {
                    switchScene(4);
                }
                if (currentScene != 20) {
                    return;
                }
                g.drawImage(statsImage, 0, 0, 0);
                g.setColor(0x000000);
                // Player stats are printed at fixed positions over the stats image.
                g.drawString(new StringBuffer().append(player.stats[19]).append("").toString(), 141, 36, 0);
                g.drawString(new StringBuffer().append(player.stats[7]).append("/").append(player.stats[15]).toString(),
                        141, 59, 0);
                g.drawString(new StringBuffer().append(player.stats[1]).append("/").append(player.stats[2]).toString(),
                        76, 92, 0);
                g.drawString(new StringBuffer().append(player.stats[3]).append("/").append(player.stats[4]).toString(),
                        76, 112, 0);
                g.drawString(new StringBuffer().append(player.stats[5]).append("").toString(), 76, 134, 0);
                g.drawString(new StringBuffer().append(player.stats[6]).append("").toString(), 76, 155, 0);
                if (statsIndex >= 0) {
                    // Moves the item text 2 px left per frame and restarts from statsRect[3] once
                    // it has fully left the area.
                    int textWidth = ScrollText.draw(g, Battle.itemTexts[2 * statsIndex + 1], statsScrollX -= 2,
                            statsRect[0], statsRect[1], statsRect[2], statsRect[3], 20);
                    if (-statsScrollX > textWidth) {
                        statsScrollX = statsRect[3];
                    }
                }
                return;
            }
            case 21: {
                updateSelection();
                if (Input.isPressed(20480)) {
                    // Confirming sets sound from the choice; back leaves it unchanged; both return
                    // to the previous scene.
                    soundEnabled = selectionIndex == 0;
                    switchScene(previousScene);
                } else if (Input.isPressed(8192)) {
                    switchScene(previousScene);
                }
                if (currentScene != 21) {
                    return;
                }
                fillScreen(g, 0);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                EffectManager.drawWindowBackgrounds(g);
                int textX = Screen.centerX;
                int textY = Screen.centerY - Screen.defaultFont.getHeight();
                GameUtils.drawOutlinedString(g, "B\u00e2\u0323t \u00e2m thanh nha ba\u0323n?", textX, textY,
                        Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, -1);
                g.setColor(0x808080);
                g.drawLine(textX / 2, textY, textX / 2 + textX, textY);
                paintDialogItems(g, new int[]{0, textX, textY, 60, 60}, 0xffffff, -1, Graphics.HCENTER | Graphics.TOP);
                EffectManager.drawLines(g);
                return;
            }
            case 22:
                return;
            case 23:
                if (deathCountdown > 0) {
                    deathCountdown--;
                    // A key during the countdown ends it at once and releases map data and
                    // animations.
                    if (Input.anyKeyPressed()) {
                        deathCountdown = 0;
                        releaseResources(true);
                    }
                } else {
                    // Continue reloads the saved record and the saved map in load mode 1; key 8192
                    // goes to the main menu.
                    if (Input.isPressed(4096)) {
                        // Tiep tuc choi game
                        if (mapController != null) {
                            mapController.reset();
                        }
                        eventPending = false;
                        SaveStore.loadRecord("CS_GAME", 1);
                        loadMode = 1;
                        switchScene(3);
                    }
                    if (Input.isPressed(8192)) {
                        switchScene(2);
                    }
                }
                if (currentScene != 23) {
                    return;
                }
                fillScreen(g, 0);
                if (deathCountdown > 0) {
                    GameUtils.drawOutlinedString(g, "B\u1ea1n \u0111\u00e3 ch\u1ebft .", Screen.centerX, Screen.centerY,
                            Graphics.HCENTER | Graphics.BOTTOM, 0xffffff, 0x808080);
                    return;
                }
                GameUtils.drawSoftKeys(g, "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i ?", "Co\u0301", "Kh\u00f4ng", 0xffffff,
                        0x808080);
                return;
            case 25:
                // Either key saves and returns to the pause menu when it opened the list,
                // otherwise to the main menu.
                if (Input.isPressed(4096)) {
                    SaveStore.saveRecord("CS_GAME", 1);
                    if (previousScene == 7) {
                        switchScene(7);
                    } else {
                        switchScene(2);
                    }
                }
                if (Input.isPressed(8192)) {
                    SaveStore.saveRecord("CS_GAME", 1);
                    if (previousScene == 7) {
                        switchScene(7);
                    } else {
                        switchScene(2);
                    }
                }
                if (currentScene != 25) {
                    return;
                }
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                EffectManager.drawWindowBackgrounds(g);
                // Prints rank, name and score for all six entries.
                for (int i = 0; i < highScores.length; i++) {
                    GameUtils.drawOutlinedString(g, new StringBuffer().append(i + 1).append(". ").append(highScoreNames[i])
                            .append("  ").append(highScores[i]).toString(), Screen.centerX, 40 + (Screen.lineHeight + 5) * i,
                            Graphics.HCENTER | Graphics.TOP, 0xffffff, -1);
                }
                EffectManager.drawLines(g);
                return;
            case 26:
                if (!nameEntryOpen) {
                    if (Input.isPressed(4096)) {
                        switchScene(2);
                    }
                    if (Input.isPressed(8192)) {
                        switchScene(2);
                    }
                } else {
                    if (Input.isPressed(4096)) {
                        // An empty name is replaced by a default before the score is inserted.
                        if (nameEntry.entered.length() == 0) {
                            nameEntry.entered = "V\u00f4 danh";
                        }
                        insertScore(PlayerHero.score, nameEntry.entered);
                        switchScene(25);
                    }
                    if (Input.isPressed(8192)) {
                        // In mode 0 the back key leaves only when nothing was typed; in mode 1 it
                        // returns to mode 0.
                        if (nameEntry.mode == 0) {
                            if (nameEntry.entered == null || nameEntry.entered.length() <= 0) {
                                switchScene(2);
                            }
                        } else if (nameEntry.mode == 1) {
                            nameEntry.mode = 0;
                        }
                    }
                    nameEntry.handleKeys();
                }
                if (currentScene != 26) {
                    return;
                }
                fillScreen(g, 0);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                EffectManager.drawWindowBackgrounds(g);
                EffectManager.drawLines(g);
                GameUtils.drawOutlinedString(g, new StringBuffer()
                        .append("\u0110i\u1ec3m s\u1ed1 hi\u1ec7n t\u1ea1i c\u1ee7a b\u1ea1n l\u00e0: ")
                        .append(PlayerHero.score).toString(), 5, 5, Graphics.LEFT | Graphics.TOP, 0xffffff, -1);
                if (nameEntryOpen) {
                    nameEntry.paint(g);
                }
                return;
            case 27:
                // When the first text is finished, loads the second image, resets the typing state
                // and moves to stage 1.
                if (storyStage == 2 && storyPending) {
                    backgroundImage = GameUtils.loadImage("story2");
                    storyPending = false;
                    resetTextState();
                    storyStage--;
                }
                // When the second text is finished, starts a new game on map 0.
                if (storyStage == 1 && storyPending) {
                    clearProgress();
                    loadMode = 0;
                    startLoading(0);
                }
                if (currentScene != 27) {
                    return;
                }
                fillScreen(g, 0);
                // Both texts are typed in a 230 px wide area from the screen's top left.
                if (storyStage == 2) {
                    typeText(g,
                            "Tr\u00e1i \u0111\u1ea5t 365 n\u0103m tr\u01b0\u1edbc m\u1ed9t cu\u1ed9c chi\u1ebfn tranh h\u1ea1t nh\u00e2n quy m\u00f4 l\u1edbn n\u1ed5 ra, ph\u00e1 h\u1ee7y h\u00e0ng ng\u00e0n n\u0103m v\u0103n minh nh\u00e2n lo\u1ea1i, t\u00e1i l\u1eadp thu\u1ed9c \u0111\u1ecba c\u1ee7a con ng\u01b0\u1eddi trong ch\u00ednh ph\u1ee7 l\u00e2m th\u1eddi Mars Galaxy, v\u00e0 v\u0103n h\u00f3a th\u00f4ng qua vi\u1ec7c chuy\u1ec3n \u0111\u1ed5i chi\u1ebfn s\u0129 con ng\u01b0\u1eddi \u0111\u1ec3 duy tr\u00ec v\u1ecb tr\u00ed th\u1ed1ng l\u0129nh c\u1ee7a h\u1ecd trong h\u1ec7 th\u1ed1ng n\u0103ng l\u01b0\u1ee3ng m\u1eb7t tr\u1eddi.",
                            new int[]{0, 0, 0, 230, 0});
                } else {
                    typeText(g,
                            "M\u00f4\u0323t \u0111\u1ed9ng c\u01a1 th\u1ea7m l\u0103\u0323ng, tuy nhi\u00ean cu\u1ed9c chi\u00ea\u0301n ch\u00f4\u0301ng ng\u01b0\u1eddi ngo\u00e0i ha\u0300nh tinh v\u00e2\u0303n \u0111ang di\u00ea\u0303n ra, va\u0300 ng\u01b0\u1eddi chi\u1ebfn binh du\u0309ng ca\u0309m ch\u1ed1ng cu\u00f4\u0323c x\u00e2m l\u01b0\u01a1\u0323c \u0111ang \u0111e d\u1ecda s\u1ef1 s\u1ed1ng c\u00f2n c\u1ee7a nh\u00e2n lo\u1ea1i.",
                            new int[]{0, 0, 0, 230, 0});
                }
                EffectManager.drawLines(g);
                return;
            case 28:
                // Any key goes to score entry; map data and animations are released on every
                // credits frame.
                if (Input.anyKeyPressed()) {
                    switchScene(26);
                }
                releaseResources(true);
                if (currentScene != 28) {
                    return;
                }
                g.setColor(0);
                g.fillRect(0, 0, Screen.width, Screen.height);
                g.setColor(0xffffff);
                g.drawString("Ch\u00fac m\u1eebng gi\u1ea3i ph\u00f3ng m\u1eb7t b\u1eb1ng !", Screen.centerX, 110,
                        Graphics.HCENTER | Graphics.TOP);
                for (int i = 0; i < creditsLineCount; i++) {
                    g.drawString(creditsLines[i], Screen.centerX, 130 + i * Screen.lineHeight, Graphics.HCENTER | Graphics.TOP);
                }
                g.drawString("Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 tr\u1edf l\u1ea1i", Screen.centerX, 270,
                        Graphics.HCENTER | Graphics.TOP);
                return;
            case 30:
                // Asks the platform to open a web address, then clears gameRunning so run() ends
                // and destroys the app.
                try {
                    CMIDlet.instance.platformRequest("http://download.example/more-games");
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                gameRunning = false;
                return;
            case 31:
                // Starts purchase 0 each frame this scene is shown.
                PurchaseStore.startPurchase(0);
                break;
            default:
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Key events arrive on the UI thread and only set bits in Input.state; the game thread
        // reads them on its next frame.
        int keyBits = Input.mapKey(keyCode);
        Input.setState(Input.state |= keyBits);
    }

    protected final void keyReleased(int keyCode) {
        // Clears only the released key's bits so other held keys stay set.
        int keyBits = Input.mapKey(keyCode);
        Input.setState(Input.state &= ~keyBits);
    }

    /**
     * Game loop: one update and repaint about every 60 ms.
     */
    public final void run() {
        while (gameRunning) {
            // Frames start at least 60 ms apart.
            long nextFrameMillis = System.currentTimeMillis() + 60L;
            // Cap nhat trang thai phim
            Input.update();
            // Goi paint
            repaint();
            // Blocks until paint() has finished, so every frame's update and drawing complete
            // before the wait.
            serviceRepaints();
            // Cho den frame tiep theo
            while (nextFrameMillis > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // Reached once scene 30 clears gameRunning.
        if (!gameRunning) {
            CMIDlet.instance.destroyApp(true);
        }
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // Resets the clip to the full screen before filling, undoing any clip left by earlier
        // drawing.
        g.setClip(0, 0, Screen.width, Screen.height);
        g.fillRect(0, 0, Screen.width, Screen.height);
    }

    /**
     * Drops the current map's actor tables, script data, events, dialog texts and bullets; with
     * animations true it also frees every animation set, module and the terrain cache.
     */
    public static void releaseResources(boolean animations) {
        ActorData.actorTable = null;
        ActorData.actorOffsets = null;
        actorSlots = null;
        actorCellMasks = null;
        if (worldMap != null) {
            worldMap.tileSet.release(animations);
        }
        if (animations) {
            for (int i = 0; i < ActorData.animCount; i++) {
                if (ActorData.animSets[i] != null) {
                    ActorData.animSets[i].release();
                    ActorData.animSets[i] = null;
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000realse animation[").append(i)
                            .append("].").toString());
                }
            }
            for (int i = 0; i < ActorData.modules.length; i++) {
                if (ActorData.modules[i] != null) {
                    ActorData.modules[i].release();
                    ActorData.modules[i] = null;
                }
            }
            TerrainFlags.cache = null;
        }
        ActorData.scriptLengths = null;
        ActorData.groupSizes = null;
        ActorData.groupMembers = null;
        ActorData.scriptData = null;
        // Resets script state to idle so no script continues after the release.
        scriptGroup = -1;
        scriptStep = -1;
        scriptFocus = -1;
        Battle.eventTable = null;
        Battle.eventIndex = null;
        Battle.dialogTexts = null;
        BulletManager.clear();
        BulletManager.bulletSprite = null;
        bonusLimit = 0;
        bonusActive = false;
        System.gc();
    }

    public static void setPendingClass(int id) {
        // For a negative id, the pending class is -1.
        pendingActorClass = id < 0 ? -1 : ActorData.typeClasses[ActorData.actorTable[0 + ActorData.actorOffsets[id]]];
    }

    /**
     * Takes a free actor shell, creates the actor class for the given id and links it into the active list.
     */
    public static Actor activateActor(int id, boolean force) {
        // Fails when no free slot is left or when the map actor is already active.
        Debug.assertTrue(freeActorHead >= 0, "No available actor shells!");
        Debug.assertTrue(id < 0 || actorSlots[id] < 0,
                new StringBuffer().append("actor #").append(id).append(" has been already activated.").toString());
        short idx = (short) freeActorHead;
        selectClass: {
            // A new class is picked only for a map actor or a forced activation; otherwise the
            // free slot's existing shell is reused.
            if (id >= 0 || force) {
                int classId;
                if (id >= 0) {
                    // Actors with bit 2 set in column 2 keep the existing shell unless forced.
                    if ((ActorData.actorTable[2 + ActorData.actorOffsets[id]] & 2) != 0 && !force) {
                        break selectClass;
                    }
                    short typeId = ActorData.actorTable[0 + ActorData.actorOffsets[id]];
                    classId = ActorData.typeClasses[typeId];
                } else {
                    classId = pendingActorClass;
                }
                // A negative class id is only logged, and the existing shell is used.
                if (classId < 0) {
                    Debug.logDebug("ClassID \u4e0d\u5b58\u5728 ");
                } else {
                    switch (classId) {
                        case 2:
                            actors[idx] = new Bomb();
                            break;
                        case 3:
                            actors[idx] = new MovingPlatform();
                            break;
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 68:
                            actors[idx] = new StateActor();
                            break;
                        case 27:
                        case 28:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 201:
                            actors[idx] = new Boss();
                            break;
                        default:
                            // The default branch keeps the player shell in its slot and makes
                            // plain actors for others.
                            if (actors[idx] != player) {
                                actors[idx] = new Actor();
                            }
                            break;
                    }
                    actors[idx].slot = -1;
                    // The pending class is used for one activation only.
                    if (pendingActorClass >= 0) {
                        pendingActorClass = -1;
                    }
                }
            }
        }
        if (idx < 0) {
            return null;
        }
        // spawn decides whether the actor is used; only then does the slot leave the free list and
        // join the front of the active list.
        if (actors[idx].spawn(idx, id, force)) {
            if (id >= 0) {
                actorSlots[id] = idx;
            }
            freeActorHead = actorNext[idx];
            if (freeActorHead >= 0) {
                actorPrev[freeActorHead] = -1;
            }
            // Pushing at the front makes the newest actor the first one updated and visited.
            actorNext[idx] = firstActor;
            if (firstActor >= 0) {
                actorPrev[firstActor] = idx;
            }
            firstActor = idx;
            Debug.incrementActorCount();
            return actors[idx];
        }
        return null;
    }

    /**
     * Unlinks an actor from the active list and returns its shell to the free list.
     */
    public static Actor deactivateActor(int slot) {
        int id = actors[slot].actorId;
        Debug.assertTrue(id < 0 || actorSlots[id] >= 0,
                new StringBuffer().append("actor ").append(id).append(" has not been activated yet.").toString());
        // Unlinks only when the actor agrees; then the slot goes to the front of the free list and
        // the actor is returned for disposal.
        if (actors[slot].tryDeactivate()) {
            if (id >= 0) {
                actorSlots[id] = -1;
            }
            // An actor with no predecessor is the list head, so firstActor moves to its successor.
            if (actorPrev[slot] >= 0) {
                actorNext[actorPrev[slot]] = actorNext[slot];
            } else {
                firstActor = actorNext[slot];
            }
            if (actorNext[slot] >= 0) {
                actorPrev[actorNext[slot]] = actorPrev[slot];
            }
            actorPrev[slot] = -1;
            actorNext[slot] = freeActorHead;
            if (freeActorHead >= 0) {
                actorPrev[freeActorHead] = slot;
            }
            freeActorHead = slot;
            Debug.activeActorCount--;
            return actors[slot];
        }
        return null;
    }

    /**
     * Returns the active actor for a map id, activating it with force and resetting it when it is
     * inactive; assumes the activation succeeds.
     */
    public static Actor getActor(int id) {
        if (actorSlots[id] < 0) {
            activateActor(id, true).reset();
        }
        return actors[actorSlots[id]];
    }

    /**
     * Sorts the visible actors by layer and paints them in that order.
     */
    private static void paintActors(Graphics g) {
        int head = -1;
        for (int i = firstActor; i >= 0; i = actorNext[i]) {
            int layer = actors[i].drawLayer;
            // Only actors with a non-negative drawLayer and the flag bits set are drawn. They go
            // into an insertion-sorted list in sortedActors with ascending drawLayer, so higher
            // values are painted on top. Equal values go in front of existing ones.
            if (layer >= 0 && actors[i].hasFlag(-2147483640)) {
                int cur = head;
                int prev = -1;
                // Walks past entries with a lower layer; example: layers 2, 1, 2 in active order
                // a, b, c give the draw order b, c, a.
                for (; cur >= 0 && actors[cur].drawLayer < layer; cur = sortedActors[cur]) {
                    prev = cur;
                }
                if (prev < 0) {
                    head = i;
                } else {
                    sortedActors[prev] = i;
                }
                sortedActors[i] = cur;
            }
        }
        sortedHead = head;
        while (sortedHead >= 0) {
            short classId = ActorData.typeClasses[actors[sortedHead].typeId];
            // Classes 52 and 201 are never drawn here; the controller draws them.
            if (classId != 52 && classId != 201) {
                actors[sortedHead].draw(g);
            }
            sortedHead = sortedActors[sortedHead];
        }
    }

    /**
     * Per-frame world update: actors, bullets, then either the script step or the camera, then the
     * map view.
     */
    private static void updateWorld() {
        updateActorStates();
        BulletManager.update();
        if (scriptGroup >= 0) {
            updateScriptStep();
        } else if (currentScene == 17) {
            Camera.update(false);
        } else {
            Camera.update(true);
        }
        worldMap.updateViewport(Camera.cameraX, Camera.cameraY, viewDirty);
        viewDirty = false;
    }

    /**
     * Activates actors that come into view, releases those that leave it, then updates the active ones.
     */
    private static void updateActorStates() {
        // Mask of the map cells the camera view covers, used against each actor's cached mask.
        long viewMask = computeVisibleMask(Camera.viewRect);
        // Walks all map actors from the last id down to the first.
        for (int i = ActorData.actorCount - 1; i >= 0; i--) {
            short flags = ActorData.actorTable[2 + ActorData.actorOffsets[i]];
            // Bit 4 in column 2 keeps an actor active even outside the view.
            boolean alwaysActive = (flags & 4) == 4;
            boolean inViewCells = (actorCellMasks[i] & viewMask) != 0L;
            boolean camVisible = GameUtils.rectsIntersect(Camera.viewRect, copyActorRect(i, Actor.tmpRectA));
            // Both tests are needed: the cell mask is a cheap coarse check and the exact rectangle
            // test confirms it.
            boolean activate = alwaysActive || (inViewCells && camVisible);
            boolean release = !activate;
            short slot = actorSlots[i];
            short typeId = ActorData.actorTable[0 + ActorData.actorOffsets[i]];
            short classId = ActorData.typeClasses[typeId];
            // Class ids 52 and 201 are never activated or painted here; initMapController links
            // them to the controller.
            if (classId != 52 && classId != 201) {
                if (activate) {
                    Actor actor;
                    // Activation can return null when spawn declines; reset exceptions are printed
                    // so one actor cannot stop the loop.
                    if (slot < 0 && (actor = activateActor(i, false)) != null) {
                        try {
                            actor.reset();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (release) {
                    Actor actor;
                    if (slot >= 0 && (actor = deactivateActor(slot)) != null) {
                        actor.dispose();
                    }
                    // When bits 0x40 and 0x02 are both set, the stored flag word loses bit 0x02 as
                    // the actor leaves the view.
                    if ((flags & 0x42) == 66) {
                        Actor.storeField(i, (short) 2, flags & ~2);
                    }
                }
            }
        }
        // Script actors are moved by their tracks only once the script has started.
        boolean scripted = scriptStep >= 0 && scriptGroup >= 0;
        int current = firstActor;
        while (current >= 0) {
            // Saves the next index first because an update may deactivate the current actor.
            sortedHead = actorNext[current];
            Actor actor = actors[current];
            if (ActorData.typeClasses[actor.typeId] != 52 && ActorData.typeClasses[actor.typeId] != 201) {
                // Actors in the running script tick and follow their track instead of their own
                // update.
                if (scripted && actor.trackIndex >= 0) {
                    actor.tick();
                    actor.runScriptStep();
                } else if (Battle.pushingCount > 0 && actor.pushed && currentScene != 19) {
                    actor.tick();
                    actor.updatePush();
                    if (!Battle.stepPush() && Battle.target != null && Battle.target.removed) {
                        switchScene(16);
                        return;
                    }
                } else if (Battle.shakingCount > 0 && actor.shaking && currentScene != 19) {
                    actor.updateShake();
                    if (!Battle.stepShake() && Battle.target != null && Battle.target.removed) {
                        switchScene(16);
                        return;
                    }
                } else {
                    actor.tick();
                    // During a camera move every actor but the player updates, so the player stays
                    // put.
                    if (currentScene == 17) {
                        if (actor != player) {
                            actor.update();
                        }
                    } else {
                        if ((Battle.shakingCount > 0 || Battle.pushingCount > 0) && actor == player) {
                            // While a push or shake is running, the loop stops at the player, so
                            // actors that come after it in the list are not updated this frame.
                            return;
                        }
                        actor.update();
                        // An update that switched to scene 16 stops the loop for this frame.
                        if (currentScene == 16) {
                            return;
                        }
                        // The camera follows Camera.target when set, otherwise the player after
                        // its own update.
                        if (Camera.target != null) {
                            Camera.target.focusCamera();
                        } else if (player == actor) {
                            player.focusCamera();
                        }
                    }
                }
                current = sortedHead;
                continue;
            }
            current = sortedHead;
        }
        // Lets the controller update the actors linked to it.
        if (mapControllerId != -1) {
            mapController.updateLinks();
        }
    }

    /**
     * Returns a bit mask of the 256-pixel map cells that the rectangle covers.
     */
    public static long computeVisibleMask(short[] rect) {
        // Each 256 px cell is one bit at row * rowWidth + col, with rect read as left, top, right,
        // bottom and clamped to the map. Distinct bits need at most 64 cells, since Java uses only
        // the low six bits of a long shift count.
        long visBits = 0L;
        int maxCol = worldMap.tileSet.pixelWidth - 1 >> 8;
        int maxRow = worldMap.tileSet.pixelHeight - 1 >> 8;
        int right = rect[2] >> 8;
        if (right > maxCol) {
            right = maxCol;
        }
        int bottom = rect[3] >> 8;
        if (bottom > maxRow) {
            bottom = maxRow;
        }
        int top = rect[1] >> 8;
        if (top < 0) {
            top = 0;
        }
        int left = rect[0] >> 8;
        if (left < 0) {
            left = 0;
        }
        int rowWidth = maxCol + 1;
        // Example: a 1024 x 512 map gives rowWidth 4; rect (300, 100, 700, 400) covers columns 1
        // to 2 and rows 0 to 1, setting bits 1, 2, 5 and 6, which is 0x66.
        long segment = 1L << top * rowWidth;
        for (; top <= bottom; top++) {
            for (int col = left; col <= right; col++) {
                visBits |= segment << col;
            }
            segment <<= rowWidth;
        }
        return visBits;
    }

    /**
     * Copies columns 10 to 13 of the actor's record, its rectangle, into rect and returns rect.
     */
    private static short[] copyActorRect(int id, short[] rect) {
        System.arraycopy(ActorData.actorTable, ActorData.actorOffsets[id] + 10, rect, 0, 4);
        return rect;
    }

    /**
     * Returns the first script group listing the actor id, or -1 when none does.
     */
    public static int findGroup(int id) {
        for (int group = 0; group < ActorData.groupCount; group++) {
            for (int i = 0; i < ActorData.groupSizes[group]; i++) {
                if (ActorData.groupMembers[group][i] == id) {
                    return group;
                }
            }
        }
        return -1;
    }

    /**
     * Ends the running script and gives control back to the player.
     */
    public static void endScript() {
        scriptGroup = -1;
        scriptStep = -1;
        scriptTick = -1;
        // Needs scriptFocus to hold a valid map actor id; its actor is taken out of scripted mode
        // only if active.
        short slot = actorSlots[scriptFocus];
        if (slot >= 0) {
            actors[slot].setScripted(false);
        }
        scriptFocus = -1;
        scriptLeader = null;
        EffectManager.setMode(3);
        // If the player took part in the script, it gets its motion and state reset and its flag
        // word masked and set again.
        if (player.trackIndex >= 0) {
            player.resetMotion();
            player.setState(0, -1, true);
            player.flags &= 0x300000ff;
            player.setFlag(1077936128);
        }
    }

    /**
     * Starts the event of the running script's leader (Battle, scene 16); a step of its cut-scene
     * asks for it.
     */
    public static void triggerEvent() {
        Battle.trigger(scriptLeader);
    }

    /**
     * Advances the running script by one step and moves the camera with its leader.
     */
    private static void updateScriptStep() {
        // On the first call the script starts: all track indexes are cleared, each group member is
        // activated and given its track position and first step.
        if (scriptStep < 0) {
            for (int i = firstActor; i >= 0; i = actorNext[i]) {
                actors[i].trackIndex = -1;
            }
            scriptStep = 0;
            scriptTick = 0;
            for (int i = 0; i < ActorData.groupSizes[scriptGroup]; i++) {
                Actor actor = getActor(ActorData.groupMembers[scriptGroup][i]);
                actor.trackIndex = i;
                actor.trackStep = 0;
                actor.runScriptStep();
            }
            // Leaders with attribute 16399 equal to 0 or 1 switch the effects to mode 0 for the
            // script.
            if (scriptLeader.getAttr(16399) == 0 || scriptLeader.getAttr(16399) == 1) {
                EffectManager.setMode(0);
            }
            return;
        }
        // In slow motion the step advances every third tick; otherwise each call adds 3 ticks and
        // one step, so scriptTick counts thirds of a step.
        if (EffectManager.slowMotion) {
            if (++scriptTick % 3 == 0) {
                scriptStep++;
            }
        } else {
            scriptTick += 3;
            scriptStep++;
        }
        // Past the group's length the script ends, and scene 19 returns to the scene it came from.
        if (scriptStep >= ActorData.scriptLengths[scriptGroup]) {
            endScript();
            if (currentScene == 19) {
                switchScene(previousScene);
                return;
            }
        } else if (scriptLeader.getAttr(16399) != 2 && scriptLeader.getAttr(16399) != 1) {
            Camera.centerX = scriptLeader.posX >> 8;
            Camera.centerY = scriptLeader.posY >> 8;
            if (scriptLeader.trackStep == 0) {
                Camera.update(true);
                return;
            }
            Camera.update(false);
        } else {
            // Types 1 and 2 update the camera with true; type 1 also puts the focus back on the
            // player.
            Camera.update(true);
            if (scriptLeader.getAttr(16399) == 1) {
                player.focusCamera();
                return;
            }
        }
    }

    /**
     * Saves the state of the current map's actors and starts loading another map.
     */
    public static void changeMap(int newMapId, int x, int y, int direction, boolean serialized) {
        eventX = x;
        eventY = y;
        eventDirection = direction;
        eventPending = true;
        // First writes each marked actor's flags, position in pixels, animation and last action
        // back into its table record.
        for (int i = firstActor; i >= 0; i = actorNext[i]) {
            Actor actor = actors[i];
            if (actor != null && actor.hasFlag(-2147483628)) {
                Actor.storeField(actor.actorId, (short) 2, actor.flags);
                Actor.storeField(actor.actorId, (short) 8, actor.posX >> 8);
                Actor.storeField(actor.actorId, (short) 9, actor.posY >> 8);
                Actor.storeField(actor.actorId, (short) 7, actor.animId);
                Actor.storeField(actor.actorId, (short) 3, actor.lastAction);
            }
        }
        // Then stores each marked actor's attribute values and stats as one array under kind 0 and
        // the current map, in the order the load restores them.
        int i = firstActor;
        while (i >= 0) {
            Actor actor = actors[i];
            byte[][] stateKeys;
            if (actor != null && actor.hasFlag(-2147483628) && (stateKeys = actor.getStateKeys()) != null) {
                if (stateKeys.length != 2) {
                    System.out.println(new StringBuffer().append("ERROR: ").append(actor)
                            .append(", \u0110\u01b0\u1ee3c b\u1ea3o qu\u1ea3n th\u00f4ng b\u00e1o l\u1ed7i ! \u0110\u1ed3ng \u00fd tr\u1ea3 l\u1ea1i cho m\u1ea3ng 2 chi\u1ec1u")
                            .toString());
                    continue;
                }
                int l0 = stateKeys[0] == null ? 0 : stateKeys[0].length;
                int l1 = stateKeys[1] == null ? 0 : stateKeys[1].length;
                short[] state = new short[l0 + l1];
                int pos = 0;
                if (stateKeys[0] != null) {
                    for (int key = 0; key < l0; key++) {
                        state[pos++] = actor.getAttr(stateKeys[0][key]);
                    }
                }
                if (stateKeys[1] != null) {
                    for (int key = 0; key < l1; key++) {
                        state[pos++] = actor.stats[stateKeys[1][key]];
                    }
                }
                // Stored under the map being left, because mapId changes only in startLoading
                // below.
                storeActorState(0, mapId, actor.actorId, state);
            }
            i = actorNext[i];
        }
        // Load mode 2 tells updateLoading to place the player at the saved event point.
        loadMode = 2;
        startLoading(newMapId);
    }

    private static void startLoading(int newMapId) {
        // previousMapId keeps the old map so loadStep can release that map's animations.
        previousMapId = mapId;
        // The new map id is set before scene 3 starts, so the loading stages read it.
        mapId = newMapId;
        switchScene(3);
    }

    /**
     * Builds the key from kind, map and id masked to 2, 6 and 24 bits: kind 0, map 2, id 15 gives
     * (2 << 24) | 15 = 33554447, stored as "33554447".
     */
    public static final void storeActorState(int kind, int map, int id, short[] values) {
        actorStateTable.put(String.valueOf((kind & 3) << 30 | (map & 0x3f) << 24 | id & 0xffffff), values);
    }

    /**
     * Draws the HP bars, bomb count and score at the top of the screen.
     */
    private static void paintHud(Graphics g) {
        // Bars and numbers are drawn only once the HUD images have loaded.
        if (images[0] != null) {
            // With attribute 16402 equal to 1 there are two bars, stats[3] over 80 px and stats[1]
            // over 53 px, both scaled by stats[2], which must not be 0.
            if (player.getAttr(16402) == 1) {
                g.setColor(16466191);
                g.fillRect(55, 6, 80 * player.stats[3] / player.stats[2], 9);
                g.setColor(58879);
                g.fillRect(81, 19, 53 * player.stats[1] / player.stats[2], 9);
            } else {
                g.setColor(16466191);
                if (player.stats[1] > 0) {
                    // Otherwise one bar: stats[1] 45 of 90 fills 80 * 45 / 90 = 40 px.
                    g.fillRect(55, 6, 80 * player.stats[1] / player.stats[2], 9);
                }
            }
            g.drawImage(images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(images[6], 150, 0, Graphics.LEFT | Graphics.TOP);
            // The digit image holds ten glyphs side by side, so one digit is a tenth of its width.
            int digitW = images[3].getWidth() / 10;
            int digitH = images[3].getHeight();
            // Halving then doubling rounds the width down to even: 3 digits of 7 px give 21 >> 1 =
            // 10, drawn 20 px wide.
            int halfW = String.valueOf(player.stats[37]).length() * digitW >> 1;
            GameUtils.drawDigits(g, images[3], String.valueOf(player.stats[37]),
                    new int[]{0, 150 + images[6].getWidth() + 5, 7, halfW << 1, digitH});
            g.drawImage(images[7], 150, 20, Graphics.LEFT | Graphics.TOP);
            int scoreHalfW = String.valueOf(PlayerHero.score).length() * digitW >> 1;
            GameUtils.drawDigits(g, images[3], String.valueOf(PlayerHero.score),
                    new int[]{0, 150 + images[6].getWidth() + 15, 25, scoreHalfW << 1, digitH});
        }
    }

    /**
     * Wipes all battle flags, counters and saved actor states so a new game starts with no
     * progress.
     */
    private static void clearProgress() {
        for (int i = 0; i < Battle.flags.length; i++) {
            Battle.flags[i] = 0;
        }
        for (int i = 0; i < Battle.counters.length; i++) {
            Battle.counters[i] = 0;
        }
        actorStateTable.clear();
    }

    /**
     * Marks the game as hidden; paint shows the pause overlay until the back key is pressed.
     */
    protected final void hideNotify() {
        pausedByHide = true;
    }

    /**
     * Adds the time since resumeTimeMillis to play time and drops keys held while hidden.
     */
    protected final void showNotify() {
        playTimeMillis += System.currentTimeMillis() - resumeTimeMillis;
        Input.clear();
    }

    /**
     * Loops media by rewinding to the start at end of media; a failing rewind is ignored.
     */
    public final void playerUpdate(Player p, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            try {
                p.setMediaTime(0L);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Returns the first rank the score beats strictly, or -1: with scores 500, 300, 200, 0, 0, 0 a
     * score of 300 gets rank 2, so ties rank below the existing entry.
     */
    private static int findScoreRank(int playerPoint) {
        // Tim vi tri cua diem trong bang diem cao
        int insIndex = -1;
        for (int i = 0; i < 6; i++) {
            if (playerPoint > highScores[i]) {
                insIndex = i;
                break;
            }
        }
        return insIndex;
    }

    /**
     * Shifts entries down from the rank and drops the last one; scene 26 calls it only when
     * nameEntryOpen, which was set when findScoreRank found a rank.
     */
    private static void insertScore(int point, String nickname) {
        int insertIndex = findScoreRank(point);
        for (int i = 5; i > insertIndex; i--) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i] = highScoreNames[i - 1];
        }
        highScores[insertIndex] = point;
        highScoreNames[insertIndex] = nickname;
    }

    /**
     * Puts the typewriter at the first character of the first page.
     */
    private static void resetTextState() {
        textPageIndex = 0;
        textLineIndex = 0;
        textPageCount = 0;
        textLineCount = 0;
        textCharIndex = 0;
        wrappedLines = null;
    }

    /**
     * Types the text out character by character, 8 lines per page; returns true after the last page.
     */
    private static boolean typeText(Graphics g, String text, int[] region) {
        if (text == null) {
            System.out.println("m_showString is null");
            return false;
        }
        int x = region[1] + 4;
        int y = region[2] + 9;
        int width = region[3];
        // The text is wrapped again every frame and split into 8-line pages: 13 lines give 2
        // pages, the second with 5 lines.
        wrappedLines = GameUtils.wrapText(text, Screen.defaultFont, width);
        textLineCount = wrappedLines.length;
        textPageCount = textLineCount % 8 == 0 ? textLineCount / 8 : textLineCount / 8 + 1;
        // The current line shows textCharIndex characters; earlier lines of the page are drawn in
        // full.
        GameUtils.drawOutlinedString(g, wrappedLines[textLineIndex + (textPageIndex << 3)].substring(0, textCharIndex), x,
                y + textLineIndex * (Screen.lineHeight + 5), Graphics.LEFT | Graphics.TOP, 16777215, 8421504);
        if (textLineIndex > 0) {
            for (int i = 0; i < textLineIndex; i++) {
                GameUtils.drawOutlinedString(g, wrappedLines[i + (textPageIndex << 3)], x,
                        y + i * (Screen.lineHeight + 5), Graphics.LEFT | Graphics.TOP, 16777215, 8421504);
            }
        }
        int showLength = wrappedLines[textLineIndex + (textPageIndex << 3)].length();
        int pageEnd;
        // pageEnd is 8 on full pages and the remainder on the last one.
        if (textLineCount >= textPageIndex + 1 << 3) {
            pageEnd = 8;
        } else {
            pageEnd = textLineCount % 8;
        }
        // A confirm while a line is still typing shows the whole page at once.
        if (textCharIndex != showLength && Input.isPressed(16384)) {
            textLineIndex = pageEnd - 1;
            textCharIndex = wrappedLines[textLineIndex + (textPageIndex << 3)].length();
            Input.clear();
            return false;
        }
        if (textCharIndex <= showLength) {
            textCharIndex++;
        }
        if (textCharIndex > showLength) {
            // Finishing a line starts the next; finishing the page holds it until confirmed.
            if (++textLineIndex < pageEnd) {
                textCharIndex = 0;
            }
            if (textLineIndex == pageEnd && textPageIndex < textPageCount) {
                textLineIndex = pageEnd - 1;
                textCharIndex = showLength;
                if (Input.isPressed(16384)) {
                    textLineIndex = 0;
                    textPageIndex++;
                    textCharIndex = 0;
                    // Confirming the last page keeps it on screen, sets storyPending and returns
                    // true.
                    if (textPageIndex == textPageCount) {
                        textPageIndex = textPageCount - 1;
                        textLineIndex = pageEnd - 1;
                        textCharIndex = showLength;
                        storyPending = true;
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * True when any bit of flag is set in ActorData.flags.
     */
    public static boolean hasFlag(byte flag) {
        if ((ActorData.flags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Binds the controller actor of the map and links the actors it drives to it.
     */
    public static void initMapController() {
        boolean found = false;
        // A controller id already known from an earlier binding is reused without searching.
        if (mapControllerId != -1) {
            found = true;
            mapController.assign(mapControllerId);
            mapController.spriteId = -1;
            mapController.eventId = mapController.getAttr(5);
            mapController.start();
        }
        for (int i = ActorData.actorCount - 1; i >= 0; i--) {
            short typeId = ActorData.actorTable[0 + ActorData.actorOffsets[i]];
            short classId = ActorData.typeClasses[typeId];
            // The first class-200 actor found gives the controller id from column 15; setting i to
            // actorCount restarts the scan from the top so class 52 and 201 actors passed earlier
            // can be linked.
            if (classId == 200 && !found) {
                mapControllerId = ActorData.actorTable[15 + ActorData.actorOffsets[i]];
                mapController.assign(mapControllerId);
                mapController.spriteId = -1;
                mapController.eventId = mapController.getAttr(5);
                mapController.start();
                i = ActorData.actorCount;
                found = true;
            } else if ((classId == 52 || classId == 201) && found) {
                // getActor takes the free-list head, so slot then names the slot the actor was
                // placed in.
                int slot = freeActorHead;
                Actor npc;
                if (actorSlots[i] >= 0) {
                    slot = actorSlots[i];
                    npc = (Boss) actors[slot];
                } else {
                    npc = (Boss) getActor(i);
                }
                // Links only the actors whose group (waveId) is the controller.
                if (npc.waveId == mapController.actorId) {
                    mapController.linkActor(slot);
                }
            }
        }
    }

    private void loadHelpText() {
        // Tai noi dung huong dan va gioi thieu
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/help_about.bin"));
        try {
            int helpCount = dis.readInt();
            helpText = new String[helpCount];
            for (int i = 0; i < helpCount; i++) {
                helpText[i] = dis.readUTF();
            }
            int aboutCount = dis.readInt();
            aboutText = new String[aboutCount];
            for (int i = 0; i < aboutCount; i++) {
                aboutText[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the loading code read the current stage.
     */
    static int getLoadStage() {
        return loadStage;
    }

    /**
     * Runs one step of map loading and returns the next stage number.
     */
    static int loadStep() {
        // Stage 1 releases the previous map's data and the animation sets and modules it used
        // before anything new loads.
        if (loadStage == 1) {
            if (loadStage == 1) {
                releaseResources(false);
                if (previousMapId != -1) {
                    int prevMap = previousMapId;
                    int[] prevMapAnims;
                    if (prevMap == -1) {
                        prevMapAnims = null;
                    } else {
                        // Builds a bitset of the animations used by the previous map, one long per
                        // 64 animations. Example: anim 70 sets bit 6 of usedMask[1].
                        long[] usedMask = new long[ActorData.animCount / 64 + 1];
                        for (int i = ActorData.mapAnimations[prevMap].length - 1; i >= 0; i--) {
                            short anim = ActorData.mapAnimations[prevMap][i];
                            usedMask[anim / 64] |= 1L << anim % 64;
                        }
                        int[] used = new int[ActorData.animCount];
                        int count = 0;
                        for (int i = 0; i < ActorData.animCount; i++) {
                            if ((usedMask[i / 64] & 1L << i % 64) != 0L) {
                                used[count] = i;
                                count++;
                            }
                        }
                        prevMapAnims = new int[count];
                        System.arraycopy(used, 0, prevMapAnims, 0, count);
                    }
                    releasedAnims = prevMapAnims;
                    AnimSet[] animSets = ActorData.animSets;
                    Module[] modules = ActorData.modules;
                    // Each released animation set marks its modules in clearMask, and every marked
                    // module is released after all sets are done.
                    long[] clearMask = new long[modules.length / 64 + 1];
                    for (int i = 0; i < prevMapAnims.length; i++) {
                        if (animSets[prevMapAnims[i]] != null) {
                            animSets[prevMapAnims[i]].markModules(clearMask);
                            animSets[prevMapAnims[i]].release();
                            System.out.println(new StringBuffer().append("DEBUG >>\u3000\release m_animations[")
                                    .append(i).append("]").toString());
                        }
                    }
                    for (int i = 0; i < modules.length; i++) {
                        if ((clearMask[i / 64] & 1L << i % 64) != 0L) {
                            modules[i].release();
                        }
                    }
                }
            }
        } else if (loadStage == 15) {
            TerrainFlags terrain = TerrainFlags.create();
            terrain.loadLevel(mapId, "/bin/map.bin");
            worldMap = new MapRenderer(terrain);
        } else if (loadStage == 25) {
            // Stage 25 collects the animation ids the map needs, and stage 59 loads them.
            animTable = AnimSet.collectAnimSets(mapId);
        } else if (loadStage == 59) {
            AnimSet.loadAll("/bin/animation.bin", animTable, ActorData.animSets, ActorData.modules);
            AnimSet.modules = ActorData.modules;
            loadStage = 59;
        } else if (loadStage == 80) {
            Battle.load(mapId);
            gameData.load(mapId);
            MapRenderer.loadLevel(mapId);
        }
        // Every call advances one stage, even when nothing runs, so 100 calls reach the 100 that
        // updateLoading waits for.
        return ++loadStage;
    }
}
