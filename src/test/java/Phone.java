import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet the way the phone does: MicroEmulator without a window, records kept in files
 * under a home folder of this JVM's own, so a restart finds them. Keys go to the live canvas and
 * the tests read what the game leaves.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, STAR = 42;
    static final int MENUS = 0x20002000, IN_GAME = 0x20003000;

    static GameScreen start() throws Exception {
        if (System.getProperty("phone.home") == null) {
            File home = File.createTempFile("phone", "");
            home.delete();
            home.mkdirs();
            System.setProperty("phone.home", home.getPath());
            System.setProperty("user.home", home.getPath());
            System.setProperty("java.awt.headless", "true");
        }
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (GameMidlet.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameMidlet.canvas;
    }

    /** Exits the MIDlet the way the phone ends it, then starts it anew. */
    static GameScreen restart() throws Exception {
        GameMidlet.canvas.engine.destroyApp(true);
        return start();
    }

    /** First start: picks language 0, answers the sound question, waits for the main menu. */
    static GameScreen toMainMenu(boolean sound) throws Exception {
        GameScreen screen = start();
        waitStage(216);
        press(FIRE);
        waitStage(0);
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitStage(240);
        return screen;
    }

    /** Waits until the menu frame is shown, running, with its text all revealed. */
    static boolean waitStage(int stage) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            GameScreen s = GameMidlet.canvas;
            if (s != null && s.mode == MENUS && s.currentStage == stage) {
                short[] layout = (short[]) field("layoutData");
                int slot = (Integer) field(stage == 280 ? "nameSlot" : "menuSlot");
                if ((layout[slot + 50] & 4) == 0) {
                    return true;
                }
            }
            Thread.sleep(10);
        }
        return false;
    }

    static boolean waitMode(int want, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            GameScreen s = GameMidlet.canvas;
            if (s != null && s.mode == want) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits until a field of the canvas holds the value. */
    static boolean waitField(String name, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (value.equals(field(name))) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** A press and a release, each seen by a frame of its own. */
    static void press(int key) throws InterruptedException {
        hold(key, 0);
    }

    static void hold(int key, long millis) throws InterruptedException {
        GameScreen s = GameMidlet.canvas;
        s.keyPressed(key);
        for (int i = 0; i < 400 && s.keyDownBits != 0L; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(millis);
        s.keyReleased(key);
        for (int i = 0; i < 400 && s.releasedKeys != 0L; i++) {
            Thread.sleep(5);
        }
    }

    /** Presses the key until done: keys wait for a page's text to be shown. */
    static void pressUntil(int key, Callable<Boolean> done) throws Exception {
        for (int n = 0; n < 100 && !done.call(); n++) {
            press(key);
            Thread.sleep(150);
        }
        if (!done.call()) {
            throw new AssertionError("not reached by key " + key);
        }
    }

    static boolean stage(int frame) {
        GameScreen c = GameMidlet.canvas;
        return c != null && c.mode == MENUS && c.currentStage == frame;
    }

    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameMidlet.canvas);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(GameMidlet.canvas, value);
    }
}
