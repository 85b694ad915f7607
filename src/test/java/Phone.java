import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMidlet the way the phone does: MicroEmulator without a window, records kept in
 * memory. Keys go to the live canvas and the tests read what the game leaves.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    static GameScreen start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (GameMidlet.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameMidlet.canvas;
    }

    /** Waits until the mode word equals want; false after the time runs out. */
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

    static void press(int key) throws InterruptedException {
        GameMidlet.canvas.keyPressed(key);
        Thread.sleep(60);
        GameMidlet.canvas.keyReleased(key);
        Thread.sleep(60);
    }

    static void hold(int key, long millis) throws InterruptedException {
        GameMidlet.canvas.keyPressed(key);
        Thread.sleep(millis);
        GameMidlet.canvas.keyReleased(key);
        Thread.sleep(60);
    }

    /** What the game draws for its mode now, as a 176x220 image. */
    static Image screen() {
        Image image = Image.createImage(176, 220);
        GameMidlet.canvas.paintState(image.getGraphics(), GameMidlet.canvas.mode);
        return image;
    }
}
