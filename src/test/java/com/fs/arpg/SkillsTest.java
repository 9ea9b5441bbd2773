/*
 * Follows one new game through the training talk with NPC 4, the companion switch on key 49, the
 * chest that pays merit and page 3's skill list. Each test relies on the state the previous one
 * leaves, in name order. Rows read as the skill's id and its rank.
 */
package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The NPC's training (level 40, a companion to switch to), then the skills page, paid with the merit of a mission. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsTest {

    @BeforeClass
    public static void startNewGame() throws Exception {
        newGame();
    }

    /**
     * Valid only while page 3's list is the open menu.
     */
    static String[] rows() throws Exception {
        return (String[]) field(Game.battle.menuScreen, "rows");
    }

    @Test
    public void a_trainingRaisesTheLevelAndACompanionJoins() throws Exception {
        talk(4);
        readMessageBoxes();
        // The first entry of the private levels array is the hero's.
        assertEquals(40, ((int[]) field(Game.hero, "levels"))[0]);
        assertNotNull(Game.hero.companions[0]);
    }

    @Test
    public void b_key1SwitchesToTheCompanionAndBack() throws Exception {
        // 49 is the code for '1'; a second press switches back, and the stat 控制 follows
        // controlledRole.
        press(49);
        assertEquals(1, Game.hero.controlledRole);
        assertEquals(1, Game.getStat("控制"));
        press(49);
        assertEquals(0, Game.hero.controlledRole);
    }

    @Test
    public void c_learningASkillSpendsMeritRankByRank() throws Exception {
        // Opening the chest finishes the composite mission (talked and opened): 600 merit.
        hold(LEFT, 1);
        press(FIRE);
        readMessageBoxes();
        frames(20);
        readMessageBoxes();
        assertEquals(600, Game.hero.merit);
        openPage(3);
        assertEquals("0 Lv0", rows()[0]);
        // Merit goes 600 to 500 for rank 1, then to 300 for rank 2: the cost rises by rank.
        press(FIRE);
        assertEquals("0 Lv1", rows()[0]);
        assertEquals(500, Game.hero.merit);
        press(FIRE);
        assertEquals("0 Lv2", rows()[0]);
        assertEquals(300, Game.hero.merit);
    }

    @Test
    public void d_aSkillWhosePredecessorIsNotLearntIsRefused() throws Exception {
        // Skill 3 needs skill 1 (the second row), not learnt yet.
        for (int i = 0; i < 3; i++) {
            // The selection is still on row 0 from the previous test, so three presses reach row
            // 3.
            press(DOWN);
        }
        press(FIRE);
        // Refused: the rank stays 0 and merit stays 300.
        assertEquals("条件不足", new String((char[]) field(Game.battle.menuScreen, "detail")));
        assertEquals("3 Lv0", rows()[3]);
        assertEquals(300, Game.hero.merit);
    }
}
