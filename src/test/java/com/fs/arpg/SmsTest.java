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

import cost.Cost;

/** SMS purchases from the in-game menu's shop row, through the billing stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

    @BeforeClass
    public static void startNewGame() throws Exception {
        newGame();
    }

    static int savedRecords() throws Exception {
        RecordStore store = RecordStore.openRecordStore("knightssms", true);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    /** Opens the SMS menu from the in-game menu and buys its second row (type 1, gold). */
    static void buyGold() throws Exception {
        press(SOFT_LEFT);
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertTrue(Game.menu.isBusy());
        press(DOWN);
        press(FIRE);
        assertTrue(Game.menu.confirmPending);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
    }

    @Test
    public void a_unpaidPurchaseShowsTheFailureTextAndChangesNothing() throws Exception {
        int gold = Game.scene.expPool;
        buyGold();
        assertEquals("102", new String((char[]) field(Game.menu, "altMessageText")));
        assertEquals(gold, Game.scene.expPool);
        assertEquals(0, savedRecords());
        assertFalse(SmsScreen.allStoryUnlocked);
    }

    @Test
    public void b_paidPurchaseGrantsAndSavesTheReward() throws Exception {
        press(FIRE);
        while (Game.menu.isBusy()) {
            press(SOFT_RIGHT);
        }
        int gold = Game.scene.expPool;
        Cost.answerPaid = true;
        try {
            buyGold();
            // Two messages of one unit make the price of 2: the second is confirmed in the prompt.
            press(SOFT_LEFT);
            press(SOFT_LEFT);
        } finally {
            Cost.answerPaid = false;
        }
        assertEquals(gold + 30000, Game.scene.expPool);
        assertEquals(1, savedRecords());
    }
}
