/*
 * Drives the in-game menu as a player would, on what the first map's chest gives: a potion, a
 * recipe, a weapon swap and paid upgrades. The tests share one game and run in name order, so each
 * starts from the menu state the one before leaves, and c equips the item 218 that b crafts.
 */
package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu's item and equipment pages, on what the first map's chest gives. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {

    @BeforeClass
    public static void openTheChest() throws Exception {
        newGame();
        hold(LEFT, 1);
        press(FIRE);
        // The chest's pickup boxes and the rewards of the missions it finishes.
        readMessageBoxes();
    }

    /**
     * Reads the private row labels the page shows, such as "i1 x2".
     */
    static String[] rows(Menu menu) throws Exception {
        return (String[]) field(menu, "rows");
    }

    @Test
    public void a_aPotionFromTheItemPageHealsAndIsUsedUp() throws Exception {
        Hero hero = Game.hero;
        // Taking 100 HP leaves room for the potion's 50 to show in full; one of the two potions
        // remains.
        hero.hitPoints -= 100;
        int hp = hero.hitPoints;
        Menu menu = openPage(1);
        assertEquals(Menu.ITEMS, menu.phase);
        assertEquals("i1 x2", rows(menu)[0]);
        press(FIRE);
        assertEquals(hp + 50, hero.hitPoints);
        assertEquals(1, hero.countItem((short) 1));
    }

    @Test
    public void b_aRecipeCraftsItsResultFromItsMaterialAndWithoutItMakesNothingAndStays() throws Exception {
        Hero hero = Game.hero;
        Menu menu = Game.battle.menuScreen;
        press(DOWN);
        assertEquals("i13 x1", rows(menu)[1]);
        // Crafting uses up recipe 13 and material 100 and gives item 218.
        press(FIRE);
        assertEquals(0, hero.countItem((short) 13));
        assertEquals(0, hero.countItem((short) 100));
        assertEquals(1, hero.countItem((short) 218));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // A second recipe without material 100 must fail and keep both the recipe and item 218.
        hero.addItemsById((short) 13, 1);
        openPage(1);
        press(DOWN);
        assertEquals("i13 x1", rows(menu)[1]);
        press(FIRE);
        assertEquals("材料不足", new String((char[]) field(menu, "detail")));
        assertEquals(1, hero.countItem((short) 13));
        assertEquals(1, hero.countItem((short) 218));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
    }

    @Test
    public void c_equippingSwapsTheWeaponAndTakingItOffLowersAttack() throws Exception {
        Hero hero = Game.hero;
        int attack = hero.attack[0];
        Menu menu = openPage(2);
        assertEquals(Menu.EQUIP, menu.phase);
        assertEquals("i218 +1", rows(menu)[2]);
        // Two downs reach row 2; equipping 218 puts the weapon it replaces, 200, in that row, and
        // attack stays as it was.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(218, hero.equipment[0][0].template.id);
        assertEquals("i200 +1", rows(menu)[2]);
        assertEquals(attack, hero.attack[0]);
        // Row 0 takes the weapon off, and attack falls by 5.
        press(UP);
        press(UP);
        press(FIRE);
        assertNull(hero.equipment[0][0]);
        assertEquals(attack - 5, hero.attack[0]);
    }

    @Test
    public void d_theUpgradePagePaysEachLevelAndRefusesWithoutGoldOrPastTheLast() throws Exception {
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        // Map 2's arrival mission gives item 14, whose prompt opens the upgrade page.
        walkUntil(RIGHT, "map 2", () -> "2".equals(Game.tileMap.mapName));
        // Up to 10 boxes are read until the yes/no prompt (action 118) is up; FIRE then accepts
        // it, where readBoxes would decline it.
        for (int i = 0; i < 10 && Game.battle.messageBox.action != 118; i++) {
            waitForBox();
            press(FIRE);
        }
        waitForBox();
        press(FIRE);
        Menu menu = Game.battle.menuScreen;
        assertEquals(Menu.UPGRADE, menu.phase);
        Skill item = (Skill) ((Object[]) field(menu, "rowObjects"))[0];
        // With no gold the first upgrade is refused and the level stays 1.
        assertEquals(0, Game.hero.gold);
        press(FIRE);
        assertEquals("无法强化", new String((char[]) field(menu, "detail")));
        assertEquals(1, item.level);
        assertEquals(0, Game.hero.gold);
        // 50 gold pays level 1 to 2, leaving 0.
        Game.hero.addGold(50);
        press(FIRE);
        assertEquals("强化成功", new String((char[]) field(menu, "detail")));
        assertEquals(2, item.level);
        assertEquals(0, Game.hero.gold);
        // The data holds three levels: the third is the last.
        Game.hero.addGold(100);
        // Of 100 gold, level 3 takes 50; the second FIRE is refused at the last level and 50
        // remains.
        press(FIRE);
        press(FIRE);
        assertEquals("无法强化", new String((char[]) field(menu, "detail")));
        assertEquals(3, item.level);
        assertEquals(50, Game.hero.gold);
    }
}
