/*
 * Drives one game through key presses: a new game from the title menu, a save from page 6 of the
 * in-game menu, then a freshly pushed title menu whose Load rebuilds the hero. The second test
 * runs on in the same game, relying on the name order, and saves and reloads the scene's respawn
 * timers directly. Game, Clock and the SceneObjects singleton are shared, so the first test must
 * leave a running game behind.
 */
package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving from the in-game menu, then Load from a title menu shown again; one game, in method name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    @Test
    public void loadBringsBackTheSavedGame() throws Exception {
        start();
        waitForTop(SoundPromptScreen.class);
        press(SOFT_LEFT);
        waitForTop(TitleMenuScreen.class);
        // No save exists yet, so the later hasSaveData check can only pass because of page 6.
        assertTrue(!Game.hasSaveData());
        press(FIRE);
        // Keys reach the map only once the hero exists and the opening script has finished.
        waitFor("the opening script", () -> Game.hero != null && Game.eventScript == null);
        hold(UP, 4);
        Game.hero.addItemsById((short) 1, 3);
        Game.hero.addGold(77);
        Game.setStat("answer", 5);
        // Captured after the changes and before the save, then compared after Load.
        int x = Game.hero.posX, y = Game.hero.posY, gold = Game.hero.gold;
        int potions = Game.hero.countItem((short) 1);
        assertTrue("a weapon worn", Game.hero.equipment[0][0] != null);
        // The worn weapon's bonus is already inside these totals, so a load that adds it again
        // would change attack.
        int attack = Game.hero.attack[0], defense = Game.hero.defense[0];
        openPage(6);
        assertTrue(Game.hasSaveData());

        // The player leaves: the title menu comes back and Load continues the saved game.
        Hero saved = Game.hero;
        // Popping the battle and pushing a new title with showLoading imitates leaving to the
        // title screen.
        ScreenManager.popScreen();
        TitleMenuScreen title = new TitleMenuScreen();
        ScreenManager.pushScreen(title);
        title.showLoading();
        waitForTop(TitleMenuScreen.class);
        assertEquals(1, field(title, "menuState"));
        // LEFT and FIRE pick a new game; because a save exists, a box with action 21 asks first,
        // and DOWN then FIRE declines, so the title stays on top.
        press(LEFT);
        press(FIRE);
        DialogBox box = (DialogBox) field(title, "dialogBox");
        assertTrue("a new game asks before it overwrites the save", box.isOpen());
        assertEquals(21, box.action);
        frames(8);
        press(DOWN);
        press(FIRE);
        assertTrue(top() == title);
        // RIGHT and FIRE pick Load.
        press(RIGHT);
        press(FIRE);
        waitForTop(Battle.class);
        // A different Hero instance shows the state was rebuilt from the save.
        assertTrue(Game.hero != saved);
        assertEquals("1", Game.tileMap.mapName);
        assertEquals(x, Game.hero.posX);
        assertEquals(y, Game.hero.posY);
        assertEquals(gold, Game.hero.gold);
        assertEquals(potions, Game.hero.countItem((short) 1));
        assertEquals(5, Game.getStat("answer"));
        assertEquals("the worn items' bonuses counted once", attack, Game.hero.attack[0]);
        assertEquals(defense, Game.hero.defense[0]);
        waitFor("the title's track, loaded afresh, playing on", () -> MusicTest.playing());
    }

    @Test
    public void waitingUnitWaitsOnAfterALoadFromWhereTheSaveLeftIt() throws Exception {
        // Pausing stops the loop from advancing Clock.ticks or touching the scene while the test
        // edits them.
        Game.canvas.pauseGame();
        waitFor("the paused loop", () -> Game.canvas.state == 2);
        SceneObjects objects = SceneObjects.getInstance();
        Unit npc = objects.findActor("npc");
        // Only a respawning actor goes into the pending list when destroyed.
        npc.setRespawns(true);
        objects.destroyActor(npc);
        // It has waited 500 of the 600 ticks before it comes back.
        Clock.ticks += 500;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        objects.save(new DataOutputStream(bytes));
        // Loaded by a game whose clock started afresh.
        Clock.ticks = 7;
        objects.reset();
        objects.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1, objects.pendingCount);
        // Load rebases the wait on the new clock: with ticks at 7 the stored time must be -493, so
        // 500 ticks have passed and 100 remain.
        assertEquals(500, Clock.ticks - ((int[]) field(objects, "pendingTimes"))[0]);
    }
}
