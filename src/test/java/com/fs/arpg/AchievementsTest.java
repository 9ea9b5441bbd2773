package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import cost.Cost;

/** An achievement earned by a purchase of gold, shown on the in-game menu's achievements page. */
public class AchievementsTest {

    @BeforeClass
    public static void startNewGame() throws Exception {
        newGame();
    }

    @Test
    public void aGoldPurchaseEarnsItsAchievementWithItsRewardAndItHeadsItsTier() throws Exception {
        Cost.answerPaid = true;
        try {
            SmsTest.buyGold();
            // Two messages of one unit make the price of 2: the second is confirmed in the prompt.
            press(SOFT_LEFT);
            press(SOFT_LEFT);
        } finally {
            Cost.answerPaid = false;
        }
        assertEquals(30000, Game.scene.expPool);
        assertEquals("the purchase saved", 1, SmsTest.savedRecords());
        // The SMS screen's text, the reward's box, then the SMS menu closes.
        press(SOFT_LEFT);
        waitForBox();
        press(FIRE);
        press(SOFT_RIGHT);
        waitFor("the achievement", () -> QuestManager.getInstance().completed[31]);
        assertEquals(32000, Game.scene.expPool);
        assertTrue(QuestManager.getInstance().points > 0);
        openPage(4);
        // Tab 0 is the summary, tabs 1 to 4 the tiers: back twice to the third tier.
        press(LEFT);
        press(LEFT);
        Menu menu = Game.battle.menuScreen;
        assertEquals(Menu.ACHIEVEMENTS, menu.phase);
        assertEquals(QuestManager.getInstance().titles[31], ((String[]) field(menu, "rows"))[0]);
        press(FIRE);
        assertEquals(new String(QuestManager.getInstance().buildDescription(31)),
                new String((char[]) field(menu, "detail")));
    }
}
