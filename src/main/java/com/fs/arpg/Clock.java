package com.fs.arpg;

/**
 * The game's clocks: a frame counter that the in-game scene advances once per frame, and a
 * millisecond clock that the game loop refreshes and that stands still between stop and start.
 */
public final class Clock {

    /** Game frames counted so far. */
    public static int ticks;

    /** Milliseconds of running time since the game started; stopped time is left out. */
    public static int now;

    private static long base = System.currentTimeMillis();
    private static boolean running = true;

    /**
     * Brings now up to the current time while the clock runs. Called once per frame.
     */
    public static void update() {
        if (running) {
            now = (int) (System.currentTimeMillis() - base);
        }
    }

    /** Lets now run on from where stop left it. */
    public static void start() {
        if (!running) {
            // Setting base back by the held value makes the next update resume from it, so the
            // stopped span is never counted.
            base = System.currentTimeMillis() - now;
            running = true;
        }
    }

    /** Holds now at the current time until start. */
    public static void stop() {
        // Updating first holds now at the moment of stopping rather than at the last frame's
        // value.
        update();
        running = false;
    }
}
