package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Saving from the in-game menu, then Load from a title menu shown again. */
public class SaveLoadTest {

    @Test
    public void loadBringsBackTheSavedGame() throws Exception {
        start();
        waitForTop(MenuScreen2.class);
        press(SOFT_LEFT);
        waitForTop(TitleMenuScreen.class);
        assertTrue(!Game.hasSaveData());
        press(FIRE);
        waitFor("the opening script", () -> Game.scene != null && Game.eventA == null);
        hold(UP, 4);
        Game.scene.addItemsById((short) 1, 3);
        Game.scene.addGold(77);
        Game.setStat("answer", 5);
        int x = Game.scene.posX, y = Game.scene.posY, gold = Game.scene.expPool;
        int potions = Game.scene.countItem((short) 1);
        assertTrue("a weapon worn", Game.scene.equipment[0][0] != null);
        int attack = Game.scene.attack[0], defense = Game.scene.defense[0];
        openPage(6);
        assertTrue(Game.hasSaveData());

        // The player leaves: the title menu comes back and Load continues the saved game.
        Hero saved = Game.scene;
        ScreenManager.popScreen();
        TitleMenuScreen title = new TitleMenuScreen();
        ScreenManager.pushScreen(title);
        title.showLoading();
        waitForTop(TitleMenuScreen.class);
        assertEquals(1, field(title, "menuState"));
        press(LEFT);
        press(FIRE);
        DialogBox box = (DialogBox) field(title, "dialogBox");
        assertTrue("a new game asks before it overwrites the save", box.isOpen());
        assertEquals(21, box.action);
        frames(8);
        press(DOWN);
        press(FIRE);
        assertTrue(top() == title);
        press(RIGHT);
        press(FIRE);
        waitForTop(Battle.class);
        assertTrue(Game.scene != saved);
        assertEquals("1", Game.timer.mapName);
        assertEquals(x, Game.scene.posX);
        assertEquals(y, Game.scene.posY);
        assertEquals(gold, Game.scene.expPool);
        assertEquals(potions, Game.scene.countItem((short) 1));
        assertEquals(5, Game.getStat("answer"));
        assertEquals("the worn items' bonuses counted once", attack, Game.scene.attack[0]);
        assertEquals(defense, Game.scene.defense[0]);
        waitFor("the title's track, loaded afresh, playing on", () -> MusicTest.playing());
    }
}
