package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cost.Cost;

/**
 * The story gate (opcode 61) that the NPC's second answer reaches: the story goes on only when bought, and once
 * bought the mini-game's revive is no longer free.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryGateTest {

    @BeforeClass
    public static void startNewGame() throws Exception {
        newGame();
    }

    /** Talks to the NPC, answers "story", says yes to the purchase and sends the SMS. */
    static void askForTheStory() throws Exception {
        // Answer 1 reaches opcode 61, whose box (action 20) offers the purchase.
        talk(1);
        waitForBox();
        assertEquals(20, Game.battle.messageBox.action);
        press(FIRE);
        assertTrue(Game.menu.confirmPending);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
    }

    /** Reads on (the SMS screen's last text, message boxes) until a talk line shows or the script has ended. */
    static void readOn() throws Exception {
        // Up to 12 rounds of 4 frames. It stops as soon as a talk line shows and otherwise gives
        // up quietly, leaving the asserts to judge.
        for (int i = 0; i < 12; i++) {
            frames(4);
            if (Game.menu.isBusy()) {
                press(SOFT_LEFT);
            } else if (Game.battle.messageBox.isOpen()) {
                waitForBox();
                press(FIRE);
            } else if (Game.battle.menuScreen.isOpen()) {
                return;
            }
        }
    }

    @Test
    public void a_unpaidTheGateKeepsTheStoryClosed() throws Exception {
        askForTheStory();
        assertEquals("102", new String((char[]) field(Game.menu, "altMessageText")));
        readOn();
        assertFalse(SmsScreen.allStoryUnlocked);
        // Stat "113" stays 0 unpaid; paid, it becomes 1.
        assertEquals(0, Game.getStat("113"));
        assertFalse("the line behind the gate is not said", Game.battle.menuScreen.isOpen());
    }

    @Test
    public void b_paidTheGateOpensTheStoryAndGivesItsGifts() throws Exception {
        int gold = Game.hero.gold;
        // While answerPaid is set, the billing reports success. It is cleared in finally so later
        // tests see unpaid purchases again.
        Cost.answerPaid = true;
        try {
            askForTheStory();
            // Paid, the SMS screen takes two more left soft presses than unpaid.
            press(SOFT_LEFT);
            press(SOFT_LEFT);
        } finally {
            Cost.answerPaid = false;
        }
        readOn();
        assertTrue(SmsScreen.allStoryUnlocked);
        assertEquals(1, Game.getStat("113"));
        assertEquals(Menu.TALK, Game.battle.menuScreen.phase);
        assertEquals("t3", new String(Game.battle.menuScreen.bodyText));
        press(FIRE);
        // The gift's potions and keys may already have finished the item mission, for 50 gold.
        int mission = MissionManager.getInstance().getMission((short) 5).inProgress ? 50 : 0;
        // The gift is 40000 gold, plus 50 when the item mission has been paid for too.
        assertEquals(gold + 40000 + mission, Game.hero.gold);
    }

    @Test
    public void c_onceBoughtTheMiniGamesReviveIsPaidAndUnpaidItEndsAtTheTombstone() throws Exception {
        // The item mission that the gift's keys finish shows its box first.
        readMessageBoxes();
        talk(2);
        assertTrue(Game.battle.outsideMode);
        // At 20 hit points, the hero soon falls in the mini-game.
        Game.hero.hp[0] = 20;
        waitFor("the hero to fall", () -> Game.battle.messageBox.isOpen());
        waitForBox();
        assertEquals("132", new String((char[]) field(Game.battle.messageBox, "text")));
        press(FIRE);
        assertTrue(Game.menu.confirmPending);
        // Type 2 is the revive's purchase. Unpaid, the tombstone text follows and the hit points
        // stay at or below 0.
        assertEquals(2, Game.menu.smsType);
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals("102", new String((char[]) field(Game.menu, "altMessageText")));
        press(FIRE);
        assertTrue(new String((char[]) field(Game.battle.messageBox, "text")).startsWith("迪诺的墓碑上写着："));
        assertTrue(Game.hero.hp[0] <= 0);
    }
}
