package com.fs.arpg;

/**
 * Battle's play-session switches (battle.session): what holds the hero's input, whether the
 * dragon flight is open, and the player's settings.
 */
public final class Session {

    /** A panel the hero waits on (the shop, the results); null when none is open. */
    Object pendingDialog;

    /** Hero input held: a dialog, a panel, a script or InputState holds the keys. */
    boolean suspended;

    /** Hero input held: a menu page is open. */
    boolean frozen;

    /** Dragon flight: 0 not open yet, 1 usable, 2 open but not bought. */
    int flightStatus;

    /** Rage is gained and shown. */
    boolean rageEnabled = true;

    /** The new-skill hint was shown once. */
    boolean seenHint;
}
