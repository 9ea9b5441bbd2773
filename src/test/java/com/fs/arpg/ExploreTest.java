package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game: the opening script, walking, walls, a trigger cell to the second map, and a map's backdrop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExploreTest {

    /**
     * One game for all tests; name order makes each start where the last stopped.
     */
    @BeforeClass
    public static void startNewGame() throws Exception {
        newGame();
    }

    @Test
    public void a_openingScriptPutsTheHeroOnTheFirstMap() throws Exception {
        assertEquals("1", Game.tileMap.mapName);
        assertEquals(128, Game.hero.posX);
        assertEquals(160, Game.hero.posY);
        assertTrue(Game.hero.hitPoints > 0);
    }

    @Test
    public void b_heldKeysWalkAndWallsStop() throws Exception {
        // Three frames are enough to leave 160 but not to reach the wall.
        hold(UP, 3);
        int y = Game.hero.posY;
        assertTrue("walked up from 160 to " + y, y < 160);
        hold(UP, 40);
        y = Game.hero.posY;
        hold(UP, 5);
        assertEquals("the top wall holds", y, Game.hero.posY);
        // The wall is the top 16-pixel row, so the hero stops in the second row, y 16 to 31.
        assertTrue("stopped below the wall row, y " + y, y >= 16 && y < 32);
        hold(DOWN, 3);
        assertTrue(Game.hero.posY > y);
    }

    @Test
    public void c_triggerCellLeadsToTheSecondMap() throws Exception {
        // Back on row 160 first, the row of the trigger cell to the right.
        while (Game.hero.posY < 160) {
            hold(DOWN, 1);
        }
        hold(RIGHT, 40);
        waitFor("map 2", () -> "2".equals(Game.tileMap.mapName));
        // The map is loaded before the arrival script places the hero: its frame is let finish.
        frames(1);
        // The arrival script's spot on map 2.
        assertEquals(64, Game.hero.posX);
        assertEquals(160, Game.hero.posY);
    }

    @Test
    public void d_aMapOneScreenWideDrawsItsPanningBackdrop() throws Exception {
        // Paused so the game loop does not change the map while the test edits and draws it.
        Game.canvas.pauseGame();
        waitFor("the paused loop", () -> Game.canvas.state == 2);
        // Fifteen columns and a backdrop (image 242) that pans with the view (mode 0); render
        // draws the backdrop while mapReady is false.
        Game.battle.mapReady = false;
        TileMap map = Game.tileMap;
        // 240 pixels is one screen wide, 15 columns of 16.
        map.mapWidth = 240;
        Field backdrop = TileMap.class.getDeclaredField("backdropId"), mode = TileMap.class.getDeclaredField("backdropMode");
        backdrop.setAccessible(true);
        mode.setAccessible(true);
        backdrop.setShort(map, (short) 242);
        mode.setInt(map, 0);
        // Passes as long as drawing throws nothing; there is no assertion.
        map.render(Image.createImage(240, 320).getGraphics(), 0, 0);
    }
}
