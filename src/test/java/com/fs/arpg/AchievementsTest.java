package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cost.Cost;

/** An achievement earned by a purchase of gold, shown on the in-game menu's achievements page; the counters the achievements read. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AchievementsTest {

    /**
     * One game serves both tests, and name order runs them in turn, so b starts where a left off.
     */
    @BeforeClass
    public static void startNewGame() throws Exception {
        newGame();
    }

    @Test
    public void a_aGoldPurchaseEarnsItsAchievementWithItsRewardAndItHeadsItsTier() throws Exception {
        // Reset in finally so a failed assertion leaves no later purchase paid automatically.
        Cost.answerPaid = true;
        try {
            SmsTest.buyGold();
            // Two messages of one unit make the price of 2: the second is confirmed in the prompt.
            press(SOFT_LEFT);
            press(SOFT_LEFT);
        } finally {
            Cost.answerPaid = false;
        }
        assertEquals(30000, Game.hero.gold);
        assertEquals("the purchase saved", 1, SmsTest.savedRecords());
        // The SMS screen's text, the reward's box, then the SMS menu closes.
        press(SOFT_LEFT);
        waitForBox();
        press(FIRE);
        press(SOFT_RIGHT);
        // Polled because the achievement is marked a few frames after the menu closes.
        waitFor("the achievement", () -> QuestManager.getInstance().completed[31]);
        // The achievement is marked before its rewards are paid: the frame that pays them is let finish.
        frames(1);
        // 2000 more than the 30000 after the purchase is the achievement's reward.
        assertEquals(32000, Game.hero.gold);
        assertTrue(QuestManager.getInstance().points > 0);
        openPage(4);
        // Tab 0 is the summary, tabs 1 to 4 the tiers: back twice to the third tier.
        press(LEFT);
        press(LEFT);
        Menu menu = Game.battle.menuScreen;
        assertEquals(Menu.ACHIEVEMENTS, menu.phase);
        // The earned achievement must be the first row of its tier's page.
        assertEquals(QuestManager.getInstance().titles[31], ((String[]) field(menu, "rows"))[0]);
        press(FIRE);
        assertEquals(new String(QuestManager.getInstance().buildDescription(31)),
                new String((char[]) field(menu, "detail")));
    }

    @Test
    public void b_theGoldShopCountsWhatItSpendsAndTheCountersFollowGoldAndMeritAfterAKill() throws Exception {
        // Backs out of what test a left open before the shop page is opened.
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        openPage(5);
        press(FIRE);
        ShopTest.shop = Game.battle.menuScreen;
        // Read before buying, so the check is relative to what was spent earlier.
        int spent = Game.getStat("花费金钱");
        ShopTest.buy("i12");
        assertEquals(spent + 100, Game.getStat("花费金钱"));
        while (Game.menu.isBusy() || Game.battle.menuScreen.isOpen()) {
            press(SOFT_RIGHT);
        }
        readBoxes();
        walkIntoTheAmbush();
        // At most 40 presses, so a fight that never ends fails instead of hanging; phase 2 is the
        // fight.
        for (int i = 0; i < 40 && Game.battle.phase == 2; i++) {
            press(FIRE);
        }
        readBoxes();
        assertTrue("the kill's merit", Game.hero.merit > 0);
        assertEquals(Game.hero.gold, Game.getStat("拥有金钱"));
        assertEquals(Game.hero.merit, Game.getStat("功勋点数"));
    }
}
