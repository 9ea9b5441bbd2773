/*
 * Checks that an unpaid SMS purchase changes nothing: gold, the record store "knightssms" and the
 * unlock flags stay as they were, and the failure text "102" shows. Tests run in name order; the
 * second closes the menu the first left open, then reaches a type 8 purchase through key 42 once
 * the flight status is set.
 */
package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SMS purchases from the in-game menu's shop row, through the billing stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

    @BeforeClass
    public static void startNewGame() throws Exception {
        newGame();
    }

    static int savedRecords() throws Exception {
        // Opened with create set, so a missing store counts as 0 records.
        RecordStore store = RecordStore.openRecordStore("knightssms", true);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    /** Opens the SMS menu from the in-game menu and buys its second row (type 1, gold). */
    static void buyGold() throws Exception {
        openPage(5);
        assertTrue(Game.menu.isBusy());
        // DOWN reaches the second row; confirmPending marks the confirm step, and two SOFT_LEFT
        // presses confirm and send.
        press(DOWN);
        press(FIRE);
        assertTrue(Game.menu.confirmPending);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
    }

    @Test
    public void a_unpaidPurchaseShowsTheFailureTextAndChangesNothing() throws Exception {
        int gold = Game.hero.gold;
        buyGold();
        assertEquals("102", new String((char[]) field(Game.menu, "altMessageText")));
        assertEquals(gold, Game.hero.gold);
        assertEquals(0, savedRecords());
        assertFalse(SmsScreen.allStoryUnlocked);
    }

    /**
     * FIRE closes the failure text, then SOFT_RIGHT backs out with no limit until the menu is no
     * longer busy.
     */
    static void closeSms() throws Exception {
        press(FIRE);
        while (Game.menu.isBusy()) {
            press(SOFT_RIGHT);
        }
    }

    @Test
    public void b_dragonMountAsksForThePurchaseAndStaysUnpaid() throws Exception {
        closeSms();
        // 42 is the code for '*'; before the flight is opened the box that shows is not the
        // purchase prompt, action 20.
        press(42);
        assertTrue(Game.battle.messageBox.isOpen());
        assertFalse(Game.battle.messageBox.action == 20);
        frames(8);
        press(FIRE);
        // Nothing in the game opens the dragon flight yet: the test opens it, as a story would.
        Game.battle.session.flightStatus = 2;
        press(42);
        // With flightStatus 2 the same key opens the purchase prompt, and FIRE leads to the
        // confirm step for type 8.
        assertEquals(20, Game.battle.messageBox.action);
        frames(8);
        press(FIRE);
        assertTrue(Game.menu.confirmPending);
        assertEquals(8, Game.menu.smsType);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals("102", new String((char[]) field(Game.menu, "altMessageText")));
        // The dragon flag stays off and no record is written.
        assertFalse(SmsScreen.hasDragonFly);
        assertEquals(0, savedRecords());
    }
}
