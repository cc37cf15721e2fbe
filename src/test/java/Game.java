import java.util.function.BooleanSupplier;

/**
 * Starts the real MIDlet in MicroEmulator without a window (one per test class, as surefire
 * forks a JVM for each) and drives it with key codes.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static boolean started;

    static synchronized GameCanvas start() throws InterruptedException {
        if (!started) {
            started = true;
            Thread host = new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "ARPGMIDlet"}));
            host.setDaemon(true);
            host.start();
        }
        waitFor(() -> ARPGMIDlet.canvas != null, 20000);
        return ARPGMIDlet.canvas;
    }

    /** Answers the sound prompt and stands on the title menu at the given entry. */
    static GameCanvas title(int entry) throws InterruptedException {
        GameCanvas canvas = start();
        waitFor(() -> GameCanvas.phase == 50 || GameCanvas.phase == 2, 20000);
        if (GameCanvas.phase == 50) {
            press(FIRE);
        }
        while (canvas.cursorIndex != entry) {
            press(DOWN);
        }
        return canvas;
    }

    /** Backs out of any screen, and out of play through the system menu, to the title. */
    static GameCanvas toTitle() throws InterruptedException {
        start();
        for (int i = 0; i < 10 && GameCanvas.phase != 2 && GameCanvas.phase != 6 && GameCanvas.phase != 47; i++) {
            if (GameCanvas.phase == 13 || GameCanvas.phase == 30 || GameCanvas.phase == 50) {
                waitFor(() -> GameCanvas.phase == 2 || GameCanvas.phase == 50, 20000);
                break;
            }
            press(RIGHT_SOFT);
        }
        if (GameCanvas.phase == 6 || GameCanvas.phase == 47) {
            press(RIGHT_SOFT);
            press(UP);
            press(FIRE);
        }
        return title(0);
    }

    /** Starts a new game from the title and waits for the first map. */
    static GameCanvas newGame() throws InterruptedException {
        GameCanvas canvas = toTitle();
        press(FIRE);
        waitFor(() -> GameCanvas.phase == 6, 20000);
        return canvas;
    }

    /** Presses a key, lets the game take it in, and lets it go. */
    static void press(int code) throws InterruptedException {
        GameCanvas canvas = ARPGMIDlet.canvas;
        canvas.keyPressed(code);
        waitFor(() -> !canvas.keyPending, 5000);
        frames(2);
        canvas.keyReleased(code);
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int code, int frames) throws InterruptedException {
        ARPGMIDlet.canvas.keyPressed(code);
        frames(frames);
        ARPGMIDlet.canvas.keyReleased(code);
    }

    static void frames(int count) throws InterruptedException {
        GameCanvas canvas = ARPGMIDlet.canvas;
        int end = canvas.frameCounter + count;
        waitFor(() -> canvas.frameCounter >= end || canvas.frameCounter < end - count, 20000);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in phase " + GameCanvas.phase);
            }
            Thread.sleep(5);
        }
    }
}
