package game;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.Injected;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

import unnamed.Input;

/**
 * Runs a test class inside MicroEmulator as the emulator runs the game: the headless device with
 * its memory record stores, and the class (with the game's classes) loaded through the emulator's
 * MIDlet class loader, which serves /bin/ resources to the game's loaders. Each test class gets
 * its own loader (and, by the pom, its own JVM), so the game starts fresh for it.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {

    /**
     * Headless.main runs once per JVM, and later test classes in the same JVM reuse the running
     * emulator.
     */
    private static boolean started;
    private final ClassLoader loader;

    public MidletRunner(Class testClass) throws Exception {
        super(load(testClass));
        // Kept so run() can hand this class's loader to the resource loader.
        loader = getTestClass().getJavaClass().getClassLoader();
    }

    /**
     * Synchronized so two runners built at once cannot both start the emulator.
     */
    private static synchronized Class load(Class testClass) throws Exception {
        if (!started) {
            Headless.main(new String[0]);
            started = true;
        }
        MIDletClassLoader loader = new MIDletClassLoader(MidletRunner.class.getClassLoader());
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(Serializable.class);
        // The test class is loaded as written, without the loader's class preprocessing.
        loader.disableClassPreporcessing(testClass.getName());
        // Both class directories go on this loader, relative to the working directory, so the test
        // class and the game classes it uses are defined by it, with statics of their own.
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        return loader.loadClass(testClass.getName());
    }

    /** Starts the game as the emulator starts a MIDlet (context, record stores, startApp, display). */
    public static MainGameCanvas startGame() throws Exception {
        // startMidlet is not public, so it is reached by reflection.
        Method start = Common.class.getDeclaredMethod("startMidlet", new Class[] {Class.class, MIDletAccess.class});
        start.setAccessible(true);
        start.invoke(MIDletBridge.getMicroEmulator(), new Object[] {CMIDlet.class, MIDletBridge.getMIDletAccess()});
        // Waits at most 100 x 50 ms = 5 s. If another screen is still current after that, the cast
        // below throws.
        for (int i = 0; i < 100 && !(Display.getDisplay(CMIDlet.instance).getCurrent() instanceof MainGameCanvas); i++) {
            Thread.sleep(50);
        }
        return (MainGameCanvas) Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    /** Starts the game, answers the sound question and plays a new game into play on map 0. */
    public static MainGameCanvas newGame() throws Exception {
        MainGameCanvas canvas = startGame();
        Assert.assertTrue(waitScene(21));
        // Confirms the sound question with its cursor where it starts.
        press(canvas, -6);
        Assert.assertTrue(waitScene(2));
        // Up to 40 fire presses step through the screens until scene 3 or 4; waitScene then covers
        // 3 passing on to 4.
        for (int i = 0; i < 40 && MainGameCanvas.currentScene != 3 && MainGameCanvas.currentScene != 4; i++) {
            press(canvas, -5);
        }
        Assert.assertTrue("play on map 0", waitScene(4));
        Assert.assertEquals(0, MainGameCanvas.mapId);
        return canvas;
    }

    /** From play: holds play in the pause menu, so that actors are set up between two frames. */
    public static void pause(MainGameCanvas canvas) throws Exception {
        press(canvas, -7);
        Assert.assertTrue("paused in scene " + MainGameCanvas.currentScene, waitScene(7));
    }

    /** From the pause menu, or a screen that play goes on from: continues until play runs. */
    public static void resume(MainGameCanvas canvas) throws Exception {
        for (int i = 0; i < 40 && MainGameCanvas.currentScene != 4; i++) {
            press(canvas, -6);
        }
        Assert.assertTrue("in play", waitScene(4));
    }

    /** From play: the pause menu's way back to the main menu, confirmed. */
    public static void pauseToMainMenu(MainGameCanvas canvas) throws Exception {
        press(canvas, -7);
        Assert.assertTrue(waitScene(7));
        // Two downs go from continue past help to the main menu entry; the first confirm opens the
        // question and the second answers it.
        press(canvas, -2);
        press(canvas, -2);
        press(canvas, -6);
        press(canvas, -6);
        Assert.assertTrue(waitScene(2));
    }

    /** The value of one of the canvas's private static fields. */
    public static Object field(String name) throws Exception {
        // Only fields declared on MainGameCanvas itself are found, and get(null) needs a static
        // field. Primitives come back boxed, such as Short or Boolean.
        Field f = MainGameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Waits up to thirty seconds of game frames for the scene; true when it is reached. The frame
     * that switched may still save and clear the keys after it, so a reached scene waits that
     * frame out before the test's next key.
     */
    public static boolean waitScene(int scene) throws InterruptedException {
        // 600 x 50 ms = 30 s. The 200 ms below is slept whether or not the scene was reached.
        for (int i = 0; i < 600 && MainGameCanvas.currentScene != scene; i++) {
            Thread.sleep(50);
        }
        boolean reached = MainGameCanvas.currentScene == scene;
        Thread.sleep(200);
        return reached;
    }

    /** A player's key press and release; returns once the game has played the frame that saw it. */
    public static void press(MainGameCanvas canvas, int keyCode) throws InterruptedException {
        // Released at once: the press waits in Input's latch until a frame's update reads it.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        try {
            Field latched = Input.class.getDeclaredField("downSinceUpdate");
            Field pressed = Input.class.getDeclaredField("pressed");
            latched.setAccessible(true);
            pressed.setAccessible(true);
            // the frame's update takes the press; the next frame's update clears it after the paint
            for (int i = 0; i < 6000 && (latched.getInt(null) != 0 || pressed.getInt(null) != 0); i++) {
                Thread.sleep(5);
            }
            // and a few more frames, as a player's next key comes
            Thread.sleep(150);
        } catch (ReflectiveOperationException e) {
            // Unchecked, so callers only have to declare InterruptedException.
            throw new IllegalStateException(e.toString());
        }
    }

    public void run(RunNotifier notifier) {
        // The resource loader is static, so it is set when this class's tests run rather than when
        // the runner is built. Otherwise the runner built last would serve resources for every
        // class.
        MIDletResourceLoader.classLoader = loader;
        super.run(notifier);
    }
}
