package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the MIDlet's start to the title menu and its jobs; one game, in method name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    static int menuState() throws Exception {
        return ((Integer) field(top(), "menuState")).intValue();
    }

    @Test
    public void a_startLeadsThroughSoundQuestionAndLoadingToTitleMenu() throws Exception {
        waitForTop(MenuScreen2.class);
        press(SOFT_LEFT);
        assertTrue(MusicPlayer.getInstance().audible);
        waitForTop(TitleMenuScreen.class);
        assertEquals(0, menuState());
    }

    @Test
    public void b_soundPageRaisesAndLowersTheVolume() throws Exception {
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, menuState());
        press(FIRE);
        int volume = MusicPlayer.getInstance().volume;
        press(RIGHT);
        assertEquals(Math.min(5, volume + 1), MusicPlayer.getInstance().volume);
        press(LEFT);
        press(LEFT);
        assertEquals(Math.max(0, volume - 1), MusicPlayer.getInstance().volume);
        press(SOFT_RIGHT);
        assertFalse(((Boolean) field(top(), "dialogOpen")).booleanValue());
    }

    @Test
    public void c_helpAndAboutShowTheInfoFile() throws Exception {
        assertEquals("info72", new String(Game.titleChars));
        assertEquals("help", new String(Game.infoChars));
        press(RIGHT);
        press(FIRE);
        assertTrue(((Boolean) field(top(), "dialogOpen")).booleanValue());
        press(SOFT_RIGHT);
        press(RIGHT);
        assertEquals(4, menuState());
    }

    @Test
    public void d_pauseWaitsForAKeyRelease() throws Exception {
        Game.midlet.pauseApp();
        paint();
        assertEquals(2, Game.canvas.state);
        assertFalse("the music stops", MusicTest.playing());
        int state = menuState();
        press(RIGHT);
        assertEquals(0, Game.canvas.state);
        assertTrue("and starts again", MusicTest.playing());
        assertEquals(state, menuState());
    }

    @Test
    public void e_linkPageBrowsesTheLinksOfTheLinkFile() throws Exception {
        press(SOFT_RIGHT);
        assertTrue(((Boolean) field(top(), "showingLinks")).booleanValue());
        press(RIGHT);
        assertEquals(1, field(top(), "selectedIndex"));
        press(SOFT_RIGHT);
        assertFalse(((Boolean) field(top(), "showingLinks")).booleanValue());
        assertTrue(Game.canvas.running);
    }

    @Test
    public void f_exitAsksThenEndsTheGameFromTheLinkPage() throws Exception {
        press(RIGHT);
        assertEquals(5, menuState());
        press(FIRE);
        assertTrue(((DialogBox) field(top(), "dialogBox")).isOpen());
        frames(8);
        press(FIRE);
        assertTrue(((Boolean) field(top(), "exitMode")).booleanValue());
        press(SOFT_RIGHT);
        waitFor("the game to end", () -> !Game.canvas.running);
    }
}
