package com.fs.arpg;

/**
 * Input flags that scripts set during cut scenes: blocked keeps the player's keys from the hero,
 * locked is cleared with it when the script hands control back.
 */
public final class InputState {

    /**
     * Static, so one pair of flags serves the whole game.
     */
    public static boolean locked;

    public static boolean blocked;
}
