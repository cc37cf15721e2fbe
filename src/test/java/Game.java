import java.util.function.BooleanSupplier;

/** Starts the real MIDlet once in MicroEmulator without a window and drives it with keys. */
final class Game {
    private static boolean started;

    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "ARPGMIDlet"}));
            host.setDaemon(true);
            host.start();
        }
        waitFor(() -> ARPGMIDlet.canvas != null, 20000);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
