package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hero's own fight in the ambush of map 2, after the NPC's training and the six skills learnt
 * on the skills page: the combo of held FIRE, the skills of keys 1, 3 and 7 with their stamina and
 * cooldowns, and the status effects their hits carry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightSkillsTest {
    /**
     * Shared by all tests; its HP is raised so the same enemy lasts through them.
     */
    static Unit enemy;

    @BeforeClass
    public static void learnTheSkillsAndMeetTheAmbush() throws Exception {
        newGame();
        talk(4);
        readBoxes();
        // The chest finishes the composite mission: 600 merit, one rank of each of the six skills.
        hold(LEFT, 1);
        press(FIRE);
        // At most three rounds of boxes, stopping once the 600 merit is paid.
        for (int i = 0; i < 3 && Game.hero.merit < 600; i++) {
            readBoxes();
        }
        openPage(3);
        // Fire learns the selected skill, down moves to the next of the six.
        for (int i = 0; i < 6; i++) {
            press(FIRE);
            press(DOWN);
        }
        // Learning all six spends the 600 merit exactly.
        assertEquals(0, Game.hero.merit);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        walkIntoTheAmbush();
        // Looked up by name once the ambush has spawned it.
        enemy = (Unit) SceneObjects.getInstance().actorsByName.get("enemy");
        // Enough HP to live through every test.
        enemy.hitPoints = enemy.maxHitPoints = 100000;
        // Within 40 pixels, so the combo's hits can reach it.
        waitFor("the enemy close", () -> Math.abs(enemy.posX - Game.hero.posX) < 40);
    }

    /** Waits for the hero to stand, the hint gone, just after a stamina regeneration (every 16 ticks). */
    static void settle() throws Exception {
        waitFor("the hero standing", () -> Game.hero.state == 2 && !Game.battle.messageBox.isOpen());
        // Stamina regenerates every 16 ticks, so gains between reading and pressing would upset
        // the exact checks.
        waitFor("a regeneration", () -> (Clock.ticks & 15) == 2);
    }

    @Test
    public void a_heldFireChainsTheThreeStagesOfTheCombo() throws Exception {
        Hero hero = Game.hero;
        int hp = enemy.hitPoints;
        Set<Integer> stages = new HashSet<Integer>();
        key(true, FIRE);
        // Records each frameCounter value seen while the hero is attacking (state 0) over 14
        // frames.
        for (int i = 0; i < 14; i++) {
            frames(1);
            if (hero.state == 0) {
                stages.add(hero.frameCounter);
            }
        }
        key(false, FIRE);
        // Facing the enemy (not facingRight) the combo plays the second half of the animation's steps.
        assertTrue("stages " + stages, stages.containsAll(Arrays.asList(3, 4, 5)));
        assertTrue(enemy.hitPoints < hp);
        waitFor("the combo's end", () -> hero.state == 2);
    }

    @Test
    public void b_keys1And3SpendStaminaAndWaitOutTheirCooldownsKey7WantsMoreStamina() throws Exception {
        Hero hero = Game.hero;
        settle();
        // The health field holds stamina.
        int stamina = hero.health;
        // Key codes 49, 51 and 55 are the 1, 3 and 7 keys; the first two cost 50 and 150.
        press(49);
        assertEquals(stamina - 50, hero.health);
        assertTrue(hero.skillCooldowns[0] > 0);
        // On cooldown key 1 does nothing.
        press(49);
        assertEquals(stamina - 50, hero.health);
        settle();
        stamina = hero.health;
        press(51);
        assertEquals(stamina - 150, hero.health);
        assertTrue(hero.skillCooldowns[1] > 0);
        settle();
        stamina = hero.health;
        // Below 200, so key 7 must be refused.
        assertTrue(stamina < 200);
        press(55);
        assertEquals("体力不足", new String((char[]) field(Game.battle.messageBox, "text")));
        assertEquals(stamina, hero.health);
        // A refused skill starts no cooldown.
        assertEquals(0, hero.skillCooldowns[5]);
    }

    @Test
    public void c_key7sHitHurtsOverTimeWhileTheEnemyFightsOnThenItWearsOff() throws Exception {
        Hero hero = Game.hero;
        hero.restoreEnergySlot(0);
        settle();
        press(55);
        waitFor("the damage over time", () -> enemy.attack != null && enemy.attack.type == 1);
        Attack dot = enemy.attack;
        int hp = enemy.hitPoints;
        // An array, so the lambda can record a blow.
        boolean[] blows = {false};
        waitFor("its end", () -> {
            // State 0 is an attack, so a blow during the effect is recorded.
            blows[0] |= enemy.state == 0;
            return enemy.attack != dot || !dot.enabled;
        });
        // It lasted its 50 ticks, through the enemy's own blows, which carry no effect, taking 1 %
        // of the enemy's HP every 8 ticks.
        assertTrue("the enemy fought on", blows[0]);
        assertSame(dot, enemy.attack);
        assertTrue(Clock.ticks - dot.lastTick >= 50);
        // 1 % of 100000 is 1000 a hit; 50 ticks hold six 8-tick hits, and the check asks for five
        // to leave room.
        assertTrue(hp - enemy.hitPoints >= 5000);
    }

    @Test
    public void d_theLastFiftyStaminaPayForKey1WhoseKnockUpAlwaysTakesHold() throws Exception {
        Hero hero = Game.hero;
        settle();
        // Exactly the cost of key 1, so it is paid down to 0.
        hero.health = 50;
        press(49);
        assertEquals(0, hero.health);
        // State 5 is the knock-up.
        waitFor("the knock-up", () -> enemy.state == 5);
    }
}
