package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The music calls as the game makes them: the title's track (TitleMenuTest pauses it), the scripts'
 * opcodes 36 (music on) and 37 (a map's track), the mini-game's track. Headless, MicroEmulator's
 * MIDI player finds no sound device, yet it is made and started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {

    /**
     * The tests run in name order against the one game started here, so each begins where the
     * previous one left off.
     */
    @BeforeClass
    public static void startTheTitleMenu() throws Exception {
        start();
        waitForTop(SoundPromptScreen.class);
        press(SOFT_LEFT);
        waitForTop(TitleMenuScreen.class);
    }

    static String track() throws Exception {
        return (String) field(MusicPlayer.getInstance(), "track");
    }

    static boolean playing() throws Exception {
        Player player = (Player) field(MusicPlayer.getInstance(), "player");
        // False before the first track loads, when there is no player yet, and false once the
        // player is paused or stopped.
        return player != null && player.getState() == Player.STARTED;
    }

    /** Waits for the track to be loaded (a player is made in a second or less) and started. */
    static void waitForTrack(String name) throws Exception {
        waitFor(name, () -> name.equals(track()) && playing());
    }

    @Test
    public void a_theTitlePlaysItsTrack() throws Exception {
        assertEquals("main.mid", track());
        assertTrue(playing());
    }

    @Test
    public void b_aNewGameStopsTheTitlesTrackAndTheOpeningScriptTurnsTheMusicOn() throws Exception {
        press(FIRE);
        waitForTop(Battle.class);
        // A hero and no running event script means the opening script has finished.
        waitFor("the opening script", () -> Game.hero != null && Game.eventScript == null);
        waitForTrack("main.mid");
    }

    @Test
    public void c_eachMapPlaysItsTrack() throws Exception {
        walkUntil(RIGHT, "map 2", () -> "2".equals(Game.tileMap.mapName));
        waitForTrack("map2.mid");
        // Boxes opened on map 2 are read away first, so the walk back is not held up by one.
        readBoxes();
        // Coming back must bring main.mid again: map 1's track is loaded afresh, not map 2's kept.
        walkUntil(LEFT, "map 1", () -> "1".equals(Game.tileMap.mapName));
        waitForTrack("main.mid");
    }

    @Test
    public void d_theMiniGamePlaysItsTrack() throws Exception {
        // Back above the NPC, facing it (the hero steps 8 pixels a press).
        while (Game.hero.posX > 128) {
            press(LEFT);
        }
        press(DOWN);
        // Answer 2 leads into the mini-game, which sets outsideMode.
        talk(2);
        assertTrue(Game.battle.outsideMode);
        waitForTrack("outside.mid");
    }
}
