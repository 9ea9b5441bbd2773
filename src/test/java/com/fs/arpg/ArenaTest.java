/*
 * Drives one new game through the arena, with tests run in name order so that the second one picks
 * up where the first stops: the encounter still going and the arena's map in place. The field map
 * kept before any test runs lets both tests tell the arena's copy from the field by object
 * identity.
 */
package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The arena (opcode 113) that the NPC's fourth answer opens: its page, the rebuilt map, the rival, the way back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {

    /**
     * The first map of the new game; test b waits until Game.tileMap is this same object again.
     */
    static TileMap field;

    @BeforeClass
    public static void startNewGame() throws Exception {
        newGame();
        field = Game.tileMap;
    }

    @Test
    public void a_thePageShowsTheChallengeThenTheArenaIsBuiltAndTheRivalComes() throws Exception {
        talk(3);
        Menu menu = Game.battle.menuScreen;
        assertEquals(Menu.ARENA, menu.phase);
        assertEquals("a1", new String((char[]) field(menu, "detail")));
        press(FIRE);
        waitFor("the encounter", () -> Game.battle.phase == 2);
        assertTrue("a copy of the map", Game.tileMap != field);
        // Cell (12, 10) in 16-pixel tiles holds the field's trigger to map 2.
        assertNull("the field's triggers are put aside", Game.tileMap.getObject(12 * 16, 10 * 16));
    }

    @Test
    public void b_beatingTheRivalPaysAndShowsTheResultsThenEndsTheArenaOnTheFieldAgain() throws Exception {
        Menu menu = Game.battle.menuScreen;
        int gold = Game.hero.gold;
        // At most 40 presses; the loop stops as soon as the results window shows.
        for (int i = 0; i < 40 && menu.phase != Menu.RESULT; i++) {
            press(FIRE);
        }
        assertTrue("the results window", menu.isOpen() && menu.phase == Menu.RESULT);
        String[] lines = (String[]) field(menu, "resultLines");
        // The rival's 20 gold drop unless its roll fails (one in 101).
        int paid = Game.hero.gold - gold;
        assertTrue(paid == 20 || paid == 0);
        assertEquals("获得金钱" + paid, lines[0]);
        assertTrue(lines[1], lines[1].startsWith(Hero.characterNames[0] + " 经验+200"));
        // The results, and the kill-count mission's box that may come over them.
        readBoxes();
        assertEquals(0, Game.battle.phase);
        waitFor("the field", () -> Game.tileMap == field);
        assertNotNull("the trigger cell to map 2 is back", Game.tileMap.getObject(12 * 16, 10 * 16));
        // 128, 160 is the spot where the opening script first puts the hero.
        waitFor("the hero by the NPC", () -> Game.hero.posX == 128 && Game.hero.posY == 160);
    }
}
