/*
 * Plays the outdoor mini-game that the NPC's third answer opens, keeping its scene so later tests
 * can read it after the game drops it. The tests share one game in name order: a fall and free
 * revive, slot compaction while paused, then FIRE until the kills end it.
 */
package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The outdoor mini-game (opcode 86) that the NPC's third answer starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {

    static OutsideScene game;

    @BeforeClass
    public static void startTheMiniGame() throws Exception {
        newGame();
        // Answer index 2 is the third choice; the mini-game must be running before any test.
        talk(2);
        assertTrue(Game.battle.outsideMode);
        game = Game.outsideScene;
    }

    @Test
    public void a_enemiesWearTheHeroDownAndTheReviveIsFreeWhileTheStoryIsLocked() throws Exception {
        // Worn down already: the first blows fell him.
        Game.hero.hp[0] = 20;
        waitFor("the hero to fall", () -> Game.battle.messageBox.isOpen());
        waitForBox();
        assertTrue(Game.hero.hp[0] <= 0);
        // Action 109 is the free-revive prompt; FIRE accepts it.
        assertEquals(109, Game.battle.messageBox.action);
        assertEquals("您还未开启关卡，是否免费原地复活？", new String((char[]) field(Game.battle.messageBox, "text")));
        press(FIRE);
        // Back on his feet (the enemies around him may strike again at once).
        assertFalse(Game.battle.messageBox.isOpen());
        assertTrue(Game.hero.hp[0] > 0);
    }

    @Test
    public void ab_anEnemyMovedIntoADeadOnesSlotTakesItsSpriteAlong() throws Exception {
        // A blow right after the revive may have opened another box, so it is closed before
        // pausing.
        if (Game.battle.messageBox.isOpen()) {
            waitForBox();
            press(FIRE);
        }
        // Pausing stops the loop, so the enemy slots can be rewritten without it moving them.
        Game.canvas.pauseGame();
        waitFor("the paused loop", () -> Game.canvas.state == 2);
        Game.hero.hp[0] = Game.hero.maxHp[0];
        // Slot 0 has ended its death, slot 1 walks in from the right.
        int[][] enemies = (int[][]) field(game, "enemies");
        enemies[0][0] = -1;
        enemies[1] = new int[] {1000, 300, 200, 0, 0, 0, 6, 0};
        Field count = OutsideScene.class.getDeclaredField("enemyCount");
        count.setAccessible(true);
        count.setInt(game, 2);
        Sprite walker = game.enemySprites[1];
        // Painting compacts the slots: dead slot 0 is dropped, the count goes from 2 to 1, and
        // slot 1's sprite moves with it into slot 0.
        game.paint(Image.createImage(240, 320).getGraphics());
        assertEquals(1, count.getInt(game));
        assertSame(walker, game.enemySprites[0]);
        key(false, FIRE);
    }

    @Test
    public void b_fifteenKillsEndTheMiniGameAndTheScriptGoesOn() throws Exception {
        // Up to 400 rounds of one FIRE tap each, closing any box first, until the mini-game ends.
        for (int i = 0; i < 400 && Game.battle.outsideMode; i++) {
            if (Game.battle.messageBox.isOpen()) {
                waitForBox();
                press(FIRE);
            }
            key(true, FIRE);
            frames(1);
            key(false, FIRE);
        }
        assertFalse(Game.battle.outsideMode);
        assertNull(Game.outsideScene);
        // The kept reference still gives the kill count after the game clears its own.
        assertTrue("kills " + game.killCount, game.killCount >= 15);
        // Back in the talk script, which completes the quest step.
        waitFor("the quest step", () -> MissionManager.getInstance().getMission((short) 2).inProgress);
    }
}
