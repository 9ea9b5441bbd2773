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
 * The ends of the ambush fight of map 2 while the story is locked: the "杀" of key 0 (breakAttack) and the
 * hero's death (fightOver), each offered free by opcode 61.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightEndTest {

    /**
     * The tests share one fight and run in name order: b revives the hero whom c then needs
     * standing.
     */
    @BeforeClass
    public static void startInTheAmbush() throws Exception {
        newGame();
        walkIntoTheAmbush();
    }

    /** Answers the open yes/no prompt: yes, or no (down, then fire). */
    static void answer(boolean yes) throws Exception {
        waitForBox();
        if (!yes) {
            press(DOWN);
        }
        press(FIRE);
        // Lets the answer's script run before the checks.
        frames(4);
    }

    static Unit enemy() {
        return SceneObjects.getInstance().findActor("enemy");
    }

    @Test
    public void a_theStrikeDeclinedKillsNoOne() throws Exception {
        // 48 is the key code of the 0 key.
        press(48);
        assertEquals(122, Game.battle.messageBox.action);
        assertTrue(boxText().startsWith("您还未开启关卡，是否免费释放“杀”？"));
        answer(false);
        // The strike's counter stays 0 when it is declined.
        assertEquals(0, Game.getStat("113"));
        assertTrue("the enemy stands", enemy().hitPoints > 0);
        assertEquals(2, Game.battle.phase);
        assertEquals("the script has ended", null, Game.currentScript);
    }

    @Test
    public void b_theHeroFallsDeclinesTheReviveIsAskedAgainAndRisesWithFullHp() throws Exception {
        Hero hero = Game.hero;
        // Worn down to its last point; the enemy's next blow fells it.
        hero.hitPoints = 1;
        // Polled because the hero falls only when the enemy's next blow lands.
        waitFor("the revive's prompt", () -> Game.battle.messageBox.isOpen() && Game.battle.messageBox.action == 109);
        waitForBox();
        assertTrue(hero.downed);
        // The death counter goes back to 0 on reviving.
        assertEquals(1, Game.getStat("迪诺死亡"));
        assertEquals("您还未开启关卡，是否免费原地复活？", boxText());
        answer(false);
        // Everyone is still down: fightOver runs again and asks again, "yes" selected anew.
        waitFor("the prompt again", () -> Game.battle.messageBox.isOpen() && Game.battle.messageBox.action == 109
                && ((Boolean) field(Game.battle.messageBox, "yesSelected")).booleanValue());
        assertTrue(hero.downed);
        answer(true);
        assertFalse(hero.downed);
        assertEquals(hero.maxHitPoints, hero.hitPoints);
        assertEquals(0, Game.getStat("迪诺死亡"));
        assertEquals(2, Game.battle.phase);
    }

    @Test
    public void c_theStrikeTakenKillsEveryEnemyAndEndsTheFight() throws Exception {
        press(48);
        answer(true);
        assertEquals(1, Game.getStat("113"));
        // The strike was free, so nothing counts as bought.
        assertEquals(0, Game.getStat("购买破"));
        // The enemy's drop and the kill-count mission are announced before the fight ends.
        for (int i = 0; i < 5 && Game.battle.phase == 2; i++) {
            readBoxes();
        }
        assertEquals(0, Game.battle.phase);
        assertEquals(1, Game.getStat("杀死敌人"));
        // Item 100 is the enemy's drop.
        assertEquals(1, Game.hero.countItem((short) 100));
    }
}
