package com.fs.arpg;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI tracks (resources named like main.mid), one at a time and looping. Sound
 * is heard while audible is set, volume (0 to 5) is above 0 and the game is not paused. A track
 * that is missing or cannot be played leaves the game silent.
 */
public final class MusicPlayer {

    private static MusicPlayer instance;

    public boolean paused;
    public boolean audible = true;
    public int volume = 3;

    private Player player;
    private String track;
    private boolean stopped = true;
    private int appliedVolume = -1;

    private MusicPlayer() {
    }

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    /**
     * Starts the named track from the jar root, looping. Asking for the track that is already
     * loaded only starts it again.
     */
    public final void play(String name) {
        // A null player also covers a track whose load failed, so asking for the same name again
        // retries the load.
        if (player == null || !name.equals(track)) {
            release();
            track = name;
            load();
        }
        stopped = false;
        // Starts only if the flags allow it: a muted or paused game stays silent.
        update();
    }

    /** Stops the music; resume or play starts it again. */
    public final void stop() {
        stopped = true;
        halt();
    }

    /** Ends a pause and starts the current track again. */
    public final void resume() {
        paused = false;
        stopped = false;
        update();
    }

    /** Closes the player and forgets the track. */
    public final void release() {
        halt();
        if (player != null) {
            player.close();
        }
        player = null;
        track = null;
    }

    /** Loads the current track afresh and plays it again from its beginning. */
    public final void reload() {
        // Kept aside because release() clears track.
        String name = track;
        release();
        track = name;
        load();
        // Only clears the stop flag: the player starts on the next update().
        stopped = false;
    }

    /**
     * Called once per frame: starts or stops the player to follow audible, volume, paused and
     * stop, and passes volume changes to the player.
     */
    public final void update() {
        if (player == null) {
            return;
        }
        // Any one of mute, zero volume, pause or stop keeps the player stopped.
        boolean wanted = audible && volume > 0 && !paused && !stopped;
        try {
            // After load() appliedVolume is -1, so a new player always gets the current level on
            // its first update.
            if (appliedVolume != volume) {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    // Volume 0 to 5 maps to a level of 0 to 100 in steps of 20; 3 gives 60.
                    control.setLevel(volume * 20);
                }
                // Recorded even without a VolumeControl, so the lookup is not repeated every
                // frame.
                appliedVolume = volume;
            }
            if (wanted && player.getState() != Player.STARTED) {
                player.start();
            } else if (!wanted && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void volumeUp() {
        if (volume < 5) {
            ++volume;
        }
        // Going up from 0 turns sound back on; reaching 0 mutes.
        audible = volume > 0;
        update();
    }

    public final void volumeDown() {
        if (volume > 0) {
            --volume;
        }
        audible = volume > 0;
        update();
    }

    private void load() {
        if (track == null) {
            return;
        }
        try {
            // The leading slash makes the name absolute from the jar root.
            InputStream in = getClass().getResourceAsStream("/" + track);
            if (in == null) {
                System.out.println("No music " + track);
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track until it is stopped.
            player.setLoopCount(-1);
            appliedVolume = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed load leaves no player, so update() does nothing and the game stays silent.
            player = null;
        }
    }

    private void halt() {
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
