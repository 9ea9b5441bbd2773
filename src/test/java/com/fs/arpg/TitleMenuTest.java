/*
 * Drives one running game, started once, through the sound prompt, the title menu's pages, a
 * pause, the link page and the exit. Tests run in name order because each starts from the screen
 * and menuState the previous one leaves, with RIGHT moving menuState one step. Key presses, waits
 * and private field reads go through GameDriver's helpers.
 */
package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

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

    /**
     * Reads the top scene's private menuState, boxed as an Integer by the reflection helper.
     */
    static int menuState() throws Exception {
        return ((Integer) field(top(), "menuState")).intValue();
    }

    @Test
    public void a_startLeadsThroughSoundQuestionAndLoadingToTitleMenu() throws Exception {
        waitForTop(SoundPromptScreen.class);
        // The left soft key turns sound on, so the player is audible before loading reaches the
        // menu.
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
        // Volume moves one step per key within 0 to 5: from 5, RIGHT keeps 5 and two LEFTs give 4;
        // from 0, RIGHT gives 1 and two LEFTs give 0.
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
        // From 2, RIGHT and FIRE open the page at 3 as a dialog, the right soft key closes it, and
        // RIGHT reaches 4.
        press(RIGHT);
        press(FIRE);
        assertTrue(((Boolean) field(top(), "dialogOpen")).booleanValue());
        press(SOFT_RIGHT);
        press(RIGHT);
        assertEquals(4, menuState());
        // Wrapped lines keep an 18 px margin at each side: 204 px and one glyph more make two lines.
        BitmapFont font = BitmapFont.getInstance();
        // Glyph count is 204 over one glyph's advance, rounded down, plus one; the expected 32 is
        // twice the 16 passed in, one per line.
        char[] text = new char[204 / font.getCharAdvance('是') + 1];
        Arrays.fill(text, '是');
        assertEquals(32, font.drawWrappedShadowed(Image.createImage(240, 320).getGraphics(), text, 16, 0, 0, 0, 0));
    }

    @Test
    public void d_pauseWaitsForAKeyRelease() throws Exception {
        Game.midlet.pauseApp();
        paint();
        assertEquals(2, Game.canvas.state);
        assertFalse("the music stops", MusicTest.playing());
        // The resuming key must not also move the menu, so menuState is compared after it.
        int state = menuState();
        press(RIGHT);
        assertEquals(0, Game.canvas.state);
        assertTrue("and starts again", MusicTest.playing());
        assertEquals(state, menuState());
    }

    @Test
    public void e_linkPageBrowsesTheLinksOfTheLinkFileAndShowsALoneOne() throws Exception {
        press(SOFT_RIGHT);
        Scene title = top();
        assertTrue(((Boolean) field(title, "showingLinks")).booleanValue());
        press(RIGHT);
        assertEquals(1, field(title, "selectedIndex"));
        // A link file of one link: its page paints.
        Game.canvas.pauseGame();
        waitFor("the paused loop", () -> Game.canvas.state == 2);
        Field icons = TitleMenuScreen.class.getDeclaredField("linkIcons"), names = TitleMenuScreen.class.getDeclaredField("linkNames"),
                index = TitleMenuScreen.class.getDeclaredField("selectedIndex");
        icons.setAccessible(true);
        names.setAccessible(true);
        index.setAccessible(true);
        Image[] allIcons = (Image[]) icons.get(title);
        String[] allNames = (String[]) names.get(title);
        icons.set(title, new Image[] {allIcons[0]});
        names.set(title, new String[] {allNames[0]});
        index.setInt(title, 0);
        title.paint(Image.createImage(240, 320).getGraphics());
        icons.set(title, allIcons);
        names.set(title, allNames);
        // A RIGHT key event with false resumes the paused canvas before the right soft key leaves
        // the link page.
        key(false, RIGHT);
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
        // frames(8) lets the open dialog run before the second FIRE answers it, which puts the
        // screen in exitMode.
        frames(8);
        press(FIRE);
        assertTrue(((Boolean) field(top(), "exitMode")).booleanValue());
        press(SOFT_RIGHT);
        waitFor("the game to end", () -> !Game.canvas.running);
    }
}
