package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ambush of map 2: an encounter, a potion drunk by itself, FIRE against its enemy, and what the kill pays. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    /**
     * The tests share one game and run in name order, so each one starts where the previous one
     * left the hero.
     */
    @BeforeClass
    public static void walkToTheSecondMap() throws Exception {
        newGame();
        walkUntil(RIGHT, "map 2", () -> "2".equals(Game.tileMap.mapName));
        // The arrival mission's reward: its upgrade prompt is declined.
        readBoxes();
    }

    @Test
    public void a_theAmbushCellStartsAnEncounterAndTheEnemyHitsTheHero() throws Exception {
        walkUntil(RIGHT, "the encounter", () -> Game.battle.phase == 2);
        int hp = Game.hero.hitPoints;
        waitFor("a blow", () -> Game.hero.hitPoints < hp);
    }

    @Test
    public void b_belowThirtyPercentOfItsHpTheHeroDrinksAPotionByItself() throws Exception {
        Hero hero = Game.hero;
        // Two potions, so drinking one leaves exactly one to wait for.
        hero.addItemsById((short) 1, 2);
        // Worn down to 60 of 310.
        hero.hitPoints = 60;
        // The wait stops as soon as one potion is gone, whichever way it was used.
        waitFor("a potion", () -> hero.countItem((short) 1) == 1);
        assertEquals(1, Game.getStat("使用大生命药"));
        assertTrue("healed 50, " + hero.hitPoints, hero.hitPoints > 60);
    }

    @Test
    public void c_fireKillsTheEnemyAndTheKillPaysExperienceGoldAndItsDrop() throws Exception {
        Hero hero = Game.hero;
        // The loop is capped at 40 presses and stops as soon as the encounter ends; the assertion
        // below fails a fight that outlasts them.
        for (int i = 0; i < 40 && Game.battle.phase == 2; i++) {
            press(FIRE);
        }
        assertEquals("the encounter ended", 0, Game.battle.phase);
        assertEquals(1, Game.getStat("杀死敌人"));
        // 200 experience: level 2 at 180, with its 30 merit and a full heal.
        assertEquals(2, ((int[]) field(hero, "levels"))[0]);
        assertEquals(20, hero.expProgress[0]);
        assertEquals(30, hero.merit);
        assertEquals(hero.maxHitPoints, hero.hitPoints);
        assertEquals(1, hero.countItem((short) 100));
        // The enemy's 20 gold unless its roll fails (one in 101), then the kill-count mission's 100.
        int gold = hero.gold;
        assertTrue("gold " + gold, gold == 20 || gold == 0);
        readBoxes();
        assertTrue(MissionManager.getInstance().getMission((short) 1).inProgress);
        assertEquals(gold + 100, hero.gold);
    }
}
