package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The joint super (key 9): the trained companion picks its own foe and hits it, both rages fill
 * over two fights (the arena, then the ambush of map 2), and key 9 runs superStart and superEnd.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SuperTest {

    @BeforeClass
    public static void trainAndGetACompanion() throws Exception {
        newGame();
        talk(4);
        // Training gives the companion that fights on its own in both fights.
        readBoxes();
    }

    /** Waits up to a minute: the fights here are fought by the companion alone. */
    static void waitLong(String what, Check check) throws Exception {
        // Three rounds of waitFor: the first two failures are swallowed and only the third is
        // thrown. The loop stops early once the check holds.
        for (int i = 0; i < 3 && !check.done(); i++) {
            try {
                waitFor(what, check);
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
    }

    @Test
    public void a_inTheArenaTheCompanionPicksTheRivalAndFightsIt() throws Exception {
        talk(3);
        press(FIRE);
        // Phase 2 is the fight under way; c_ waits for it to return to 0.
        waitFor("the encounter", () -> Game.battle.phase == 2);
        Unit companion = Game.hero.companions[0];
        waitFor("the companion's target", () -> companion.hasTarget && companion.target != null);
        waitLong("the rival beaten and the results shown", () -> Game.battle.menuScreen.phase == Menu.RESULT);
        // The results, and the kill-count mission's box that may come over them.
        readBoxes();
        // The arena brings the hero back to 128, 160, beside the NPC.
        waitFor("the hero by the NPC", () -> Game.hero.posX == 128 && Game.hero.posY == 160);
        assertTrue("the companion's blows fill its rage", companion.rage > 0);
        readBoxes();
    }

    @Test
    public void b_inTheAmbushKey9StartsTheSuperWhenBothRagesAreFull() throws Exception {
        Hero hero = Game.hero;
        Unit companion = hero.companions[0];
        walkIntoTheAmbush();
        waitLong("the super ready", () -> hero.superReady);
        Unit enemy = (Unit) companion.target;
        // The super is ready when both rages stand at 50.
        assertEquals(50, hero.rage);
        assertEquals(50, companion.rage);
        assertTrue(enemy.hitPoints > 0);
        // Key code 57 is '9'.
        press(57);
        // superStart casts (the pair's superPending), superEnd fells the target and ends the turn.
        waitFor("the super's start", () -> hero.inSuper || hero.superCountdown != 0);
        waitFor("the super's end", () -> !hero.inSuper && hero.superCountdown == 0);
        // endTurn clears inSuper first and activeSlot last: the frame that ends the turn is let finish.
        frames(1);
        assertEquals(0, hero.rage);
        assertEquals(0, companion.rage);
        assertFalse(hero.superReady);
        // activeSlot is cleared to -1 last, on the frame that ends the turn.
        assertEquals(-1, hero.activeSlot);
        assertTrue("the target falls", enemy.hitPoints <= 0);
    }

    @Test
    public void c_theFightEndsWithTheKill() throws Exception {
        // Up to five rounds of reading boxes, until the fight's phase returns to 0.
        for (int i = 0; i < 5 && Game.battle.phase == 2; i++) {
            readBoxes();
        }
        assertEquals(0, Game.battle.phase);
        // Two kills: the arena's rival and the ambush's target.
        assertEquals(2, Game.getStat("杀死敌人"));
    }
}
