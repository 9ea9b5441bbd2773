/*
 * Plays one new game's talk, save, chest and mission log by key presses, each test depending on
 * the hero's position, stats and missions that the previous one leaves, in name order. The last
 * test builds its own DialogBox to check the choice list's paging and taps.
 */
package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Talking to the NPC below the hero, its choices (the last, the save point), the chest to the left and the missions they finish. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTest {

    @BeforeClass
    public static void startNewGame() throws Exception {
        newGame();
    }

    /** Closes message boxes with FIRE, as a player reads them, until none is left. */
    static void readUntilClosed() throws Exception {
        // At most 20 FIRE presses while a box or menu is open, waiting on an open box first.
        for (int i = 0; i < 20 && (Game.battle.messageBox.isOpen() || Game.battle.menuScreen.isOpen()); i++) {
            if (Game.battle.messageBox.isOpen()) {
                waitForBox();
            }
            press(FIRE);
        }
    }

    @Test
    public void a_talkShowsTheLineThenTheChoiceAndFinishesTheQuestStep() throws Exception {
        // FIRE facing the NPC opens the talk page with line t1; the next FIRE brings up the choice
        // box.
        press(FIRE);
        Menu talk = Game.battle.menuScreen;
        assertEquals(Menu.TALK, talk.phase);
        assertEquals("t1", new String(talk.bodyText));
        press(FIRE);
        waitForBox();
        // The last answer, "bye", asks for nothing more.
        int last = ((int[]) field(Game.battle.messageBox, "segmentLengths")).length - 1;
        for (int i = 0; i < last; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(last, Game.getStat("answer"));
        assertEquals(1, Game.getStat("talked"));
        assertEquals("任务:m2 21", boxText());
        readUntilClosed();
        // The quest step pays 50 experience.
        assertEquals(50, Game.hero.expProgress[0]);
    }

    @Test
    public void b_theSaveAnswerSavesTheGame() throws Exception {
        assertFalse(Game.hasSaveData());
        // No DOWN is pressed, so the answer picked is index 0.
        press(FIRE);
        press(FIRE);
        waitForBox();
        press(FIRE);
        assertEquals(0, Game.getStat("answer"));
        assertEquals("保存成功", boxText());
        assertTrue(Game.hasSaveData());
        readUntilClosed();
        // Talking again pays no more experience.
        assertEquals("the quest step paid once", 50, Game.hero.expProgress[0]);
    }

    @Test
    public void c_theChestInFrontGivesItsItems() throws Exception {
        hold(LEFT, 1);
        press(FIRE);
        readUntilClosed();
        assertEquals(1, Game.getStat("opened"));
        assertEquals(1, Game.hero.countItem((short) 13));
        assertEquals(1, Game.hero.countItem((short) 100));
    }

    @Test
    public void d_talkingAndOpeningFinishTheCompositeMissionAndTheChestGivesOnce() throws Exception {
        // Twenty frames give the mission check time to run before its box is read.
        frames(20);
        readUntilClosed();
        assertTrue(MissionManager.getInstance().getMission((short) 4).inProgress);
        assertEquals(600, Game.hero.merit);
        assertEquals(2, Game.hero.countItem((short) 1));
        // The chest gives once.
        press(FIRE);
        readUntilClosed();
        assertEquals(2, Game.hero.countItem((short) 1));
        assertEquals(1, Game.hero.countItem((short) 13));
        assertEquals(1, Game.getStat("开宝箱"));
    }

    @Test
    public void e_theMissionLogListsOpenMissionsBeforeFinishedOnes() throws Exception {
        // SOFT_LEFT opens the in-game menu and FIRE picks its first row, the mission log; rows
        // marked ● come before those marked ○.
        press(SOFT_LEFT);
        press(FIRE);
        assertEquals(Menu.MISSIONS, Game.battle.menuScreen.phase);
        String[] rows = (String[]) field(Game.battle.menuScreen, "rows");
        assertEquals("● m1|● m3|● m5|○ m2|○ m4", rows[0] + "|" + rows[1] + "|" + rows[2] + "|" + rows[3] + "|" + rows[4]);
    }

    @Test
    public void f_aTapOnALongChoiceListPicksTheRowShownThere() throws Exception {
        // Twelve answers under a one-line title: a page of nine rows.
        int[] lengths = new int[12];
        // Twelve answers "aA" to "aL", two characters each.
        StringBuffer answers = new StringBuffer();
        for (int i = 0; i < 12; i++) {
            answers.append("a").append((char) ('A' + i));
            lengths[i] = 2;
        }
        DialogBox box = new DialogBox();
        box.showList(answers.toString().toCharArray(), "t".toCharArray(), lengths);
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Painting until the animation ends leaves the layout fields at their final values.
        while (((Boolean) field(box, "animating")).booleanValue()) {
            box.paint(g);
        }
        // Ten presses select answer 10; with nine rows a page, the offset becomes 10 - 9 + 1 = 2.
        for (int i = 0; i < 10; i++) {
            box.handleKey(DOWN);
        }
        assertEquals("answer 10, the page from 2", "10 2", field(box, "selectedIndex") + " " + field(box, "scrollOffset"));
        // A tap on the top row shown picks answer 2, not the one the row would be unscrolled.
        int rowsTop = (Integer) field(box, "listY") + 7 + (Integer) field(box, "textHeight") - 9 * 16;
        box.handlePointer((Integer) field(box, "listX") + 10, rowsTop + 8);
        assertEquals(2, field(box, "selectedIndex"));
        // DOWN from there scrolls only past the page's last row, down to the last answer.
        for (int i = 0; i < 9; i++) {
            // From answer 2 on a page from 2, the first seven presses stay inside the page;
            // pressing past row 10 scrolls, so answer 11 gives an offset of 3.
            box.handleKey(DOWN);
            box.paint(g);
        }
        assertEquals("11 3", field(box, "selectedIndex") + " " + field(box, "scrollOffset"));
    }
}
