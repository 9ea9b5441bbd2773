/*
 * Buys and sells in the gold shop by key presses, reading the shop's rows, selection and detail
 * text by reflection. The tests share one open shop and run in name order, each starting from the
 * gold the previous one left: 1000 added, 100 paid for i12 and 50 back from its mission, 500 paid
 * for i4, then 125 from selling it.
 */
package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The gold shop, the first row of the shop menu that the in-game menu opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /**
     * Set once in openTheShop; every test reads its fields.
     */
    static Menu shop;

    @BeforeClass
    public static void openTheShop() throws Exception {
        newGame();
        Game.hero.addGold(1000);
        openPage(5);
        // A busy menu shows page 5 took over; FIRE then opens its first row, the gold shop.
        assertTrue(Game.menu.isBusy());
        press(FIRE);
        shop = Game.battle.menuScreen;
        assertEquals(Menu.SHOP, shop.phase);
    }

    /** The row of the shop that shows the item. */
    static String row(String item) throws Exception {
        return ((String[]) field(shop, "rows"))[indexOf(item)];
    }

    static int indexOf(String item) throws Exception {
        String[] rows = (String[]) field(shop, "rows");
        int row = 0;
        // Has no bound: an item missing from the list runs past the array and throws, failing the
        // test.
        while (!rows[row].startsWith(item + " ")) {
            row++;
        }
        return row;
    }

    /** Moves the selection to the row that sells the item and buys one. */
    static void buy(String item) throws Exception {
        int row = indexOf(item);
        // Moves one row per key press from the current selection, with no wrap-around.
        int selected = ((Integer) field(shop, "selected")).intValue();
        for (; selected < row; selected++) {
            press(DOWN);
        }
        for (; selected > row; selected--) {
            press(UP);
        }
        press(FIRE);
    }

    static String detail() throws Exception {
        return new String((char[]) field(shop, "detail"));
    }

    @Test
    public void a_aBoughtKeyIsPaidAndTheItemMissionTakesItForItsReward() throws Exception {
        buy("i12");
        assertEquals(900, Game.hero.gold);
        assertEquals(1, Game.hero.countItem((short) 12));
        // Up to ten rounds of six frames while gold stays at 900, closing any box the mission
        // opens until its reward lands.
        for (int i = 0; i < 10 && Game.hero.gold == 900; i++) {
            frames(6);
            if (Game.battle.messageBox.isOpen()) {
                waitForBox();
                press(FIRE);
            }
        }
        assertEquals(0, Game.hero.countItem((short) 12));
        assertEquals(950, Game.hero.gold);
        assertEquals(Menu.SHOP, shop.phase);
    }

    @Test
    public void b_eachPurchaseRaisesThePriceUntilGoldFallsShort() throws Exception {
        buy("i4");
        assertEquals(450, Game.hero.gold);
        // After one purchase the row shows 600, up from the 500 paid.
        assertEquals("i4  600", row("i4"));
        buy("i4");
        // With 450 gold the 600 price is refused; gold and the count stay unchanged.
        assertEquals("金钱不足", detail());
        assertEquals(450, Game.hero.gold);
        assertEquals(1, Game.hero.countItem((short) 4));
    }

    @Test
    public void c_sellingPaysAQuarterOfThePrice() throws Exception {
        // LEFT switches to the selling list, where i4 is the first row and sells for 125, a
        // quarter of the 500 paid.
        press(LEFT);
        assertEquals(0, indexOf("i4"));
        assertEquals("i4 x1  125", row("i4"));
        press(FIRE);
        assertEquals(575, Game.hero.gold);
        assertEquals(0, Game.hero.countItem((short) 4));
    }
}
