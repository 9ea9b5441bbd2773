package com.fs.arpg;

import static com.fs.arpg.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A blow, experience, a mission's progress and a unit's walk and zone scripts, in a new game paused (nothing else runs) with loaded dice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroRulesTest {

    @BeforeClass
    public static void startAndPause() throws Exception {
        // Paused, so the game loop neither moves the hero nor draws from the dice while a test
        // sets them.
        newGame();
        Game.canvas.pauseGame();
        waitFor("the paused loop", () -> Game.canvas.state == 2);
    }

    /** The next draws of Game.random: randomInt(0, 100) gives the value, randomInt(-50, 50) the value - 50. */
    static void rolls(int... values) throws Exception {
        // Only nextInt() is overridden; draws made through other Random methods, such as
        // nextInt(int), get real values.
        Field random = Game.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random() {
            int next;
            public int nextInt() {
                return next < values.length ? values[next++] : super.nextInt();
            }
        });
    }

    static Unit unit(boolean boss, int power) {
        Unit unit = new Unit();
        unit.unitType = new SpriteData();
        unit.unitType.isBoss = boss;
        unit.power = power;
        return unit;
    }

    /** The hit points the hero loses to a blow of the unit, or the unit to the hero's. */
    static int blow(Unit from, Unit to) {
        // A null target means the unit strikes the hero; otherwise the hero strikes the unit.
        Actor target = to == null ? Game.hero : to;
        int hp = target.hitPoints;
        if (to == null) Game.hero.takeMeleeHit(from); else to.hitBy(Game.hero);
        return hp - target.hitPoints;
    }

    @Test
    public void a_anEnemysBlowIsDodgedOrLandsAttackLessDefenceWithinTenPercentAboveAFloor() throws Exception {
        Hero hero = Game.hero;
        hero.evasion = 50;
        hero.armor = 20;
        hero.hitPoints = 300;
        Unit enemy = unit(false, 100), weak = unit(false, 15), boss = unit(true, 15), owned = unit(false, 15);
        owned.summoner = boss;
        // Evasion 50 dodges a roll below 50/5 + 10 = 20: the miss shows, no rage. Else 100 - 20 = 80,
        // +10 % on the highest spread (a second roll of 100 here), -10 % on the lowest (0).
        rolls(19, 20, 100, 20, 0, 20, 50, 20, 50, 20, 50);
        assertEquals(0, blow(enemy, null));
        // A dodge starts a miss timer of 5 and leaves rage at 0; a landed blow raises it to 2.
        assertEquals("5 0", field(hero, "missTimer") + " " + hero.rage);
        assertEquals(88, blow(enemy, null));
        assertEquals(2, hero.rage);
        assertEquals(72, blow(enemy, null));
        // Weaker than the defence: 1; from a boss, or from a unit a boss owns: 10.
        assertEquals("1 10 10", blow(weak, null) + " " + blow(boss, null) + " " + blow(owned, null));
    }

    @Test
    public void b_theHerosBlowCritsOnLuckForHalfAgainOrItsCritPercent() throws Exception {
        Hero hero = Game.hero;
        hero.power = 50;
        hero.luck = 100;
        Unit enemy = unit(true, 0);
        enemy.armor = 10;
        // A boss with 1000 HP, so none of these blows kills it.
        enemy.setMaxHitPoints(1000);
        // Luck 100 crits on a roll below 100/5 + 10 = 30: 40 is 60, or 200 % of 36.
        rolls(30, 50, 29, 50, 29, 0, 30, 50);
        assertEquals("40 60", blow(null, enemy) + " " + blow(null, enemy));
        hero.critDamagePct[0] = 200;
        assertEquals(72, blow(null, enemy));
        // Back to 0, the half-again crit that gave 60 above.
        hero.critDamagePct[0] = 0;
        // Armour above the blow: 1, though a boss.
        enemy.armor = 100;
        assertEquals(1, blow(null, enemy));
    }

    @Test
    public void c_experienceCrosses180TimesLevelSquaredCarriesOverAndGrowsTheStats() throws Exception {
        Hero hero = Game.hero;
        int[] levels = (int[]) field(hero, "levels");
        // 179 stays below the 180 that level 1 needs (180 x 1 x 1).
        hero.awardExp(179, false);
        assertEquals(1, levels[0]);
        hero.awardExp(1, false);
        assertEquals("2 0", levels[0] + " " + hero.expProgress[0]);
        int rank = hero.merit, maxHp = hero.maxHp[0], attack = hero.attack[0], defense = hero.defense[0], hit = hero.baseHit[0];
        // Set to 1, so the full heal on level-up shows in hp.
        hero.hp[0] = 1;
        // One award across two levels: 720 at level 2, 1620 at level 3, 7 over; none for no companion.
        int[] earned = hero.awardExp(720 + 1620 + 7, false);
        assertEquals("4 7 2347 0", levels[0] + " " + hero.expProgress[0] + " " + earned[0] + " " + earned[1]);
        // Each level: 30 merit, 30 HP, 15 attack, 5 defence, and a full heal.
        assertEquals(rank + 60, hero.merit);
        assertEquals((maxHp + 60) + " " + (attack + 30) + " " + (defense + 10) + " " + (maxHp + 60),
                hero.maxHp[0] + " " + hero.attack[0] + " " + hero.defense[0] + " " + hero.hp[0]);
        // Growth adds its percent; a downed hero earns 30 % when the award says so.
        hero.expBonusPct[0] = 50;
        hero.awardExp(100, false);
        // With the 50 % bonus still set, the downed award is 30 % of 150, which is 45.
        hero.downed = true;
        hero.awardExp(100, true);
        hero.downed = false;
        assertEquals(7 + 150 + 45, hero.expProgress[0]);
        // Hit rises each level to 9 (3 to 9 since read), then every (L / 10 + 1)th: 11 ... 19, 20 ... 29;
        // level 31 is a rising one, but hit stops at its cap of 40.
        hero.raiseLevels(26, 0);
        assertEquals(hit + 7 + 5 + 4, hero.baseHit[0]);
        // Already at the cap, so the rise that level 31 would give is dropped.
        hero.baseHit[0] = 40;
        hero.raiseLevels(1, 0);
        assertEquals(40, hero.baseHit[0]);
    }

    @Test
    public void d_aKillCountCountsUpToItsTargetAndWaitsForTheMissionBeforeIt() throws Exception {
        Object[] fields = {(short) 0, (short) 0, (short) 0, (short) 9, (byte) 0};
        // Two kills of "k", after an arrival at "there" (a step with no name of its own).
        Task task = MissionManager.createMission(1);
        task.readFrom(new DataInputStream(new ByteArrayInputStream(RulesTest.bytes((short) 3, (short) -1,
                RulesTest.bytes(fields), "", "", "", 0, (short) 0, "there", RulesTest.bytes(fields), "m", "", "", 0,
                (short) 0, (short) 1, "k", (short) 2))));
        // Activated directly, not through the mission manager.
        task.active = true;
        Game.setStat("k", 1);
        task.onTick();
        assertFalse(task.inProgress);
        Game.setStat("k", 2);
        task.onTick();
        // Two kills meet the target, but the earlier arrival step must hold first.
        assertFalse("not before the arrival", Game.battle.pendingTask == task);
        Game.setStat("there", 1);
        task.onTick();
        assertSame("its rewards shown", task, Game.battle.pendingTask);
    }

    @Test
    public void e_aFixedUnitWalksStraightToItsDestinationAndStopsThere() throws Exception {
        SpriteData fixed = new SpriteData();
        fixed.load("role30.dat");
        fixed.isFixed = true;
        Unit walker = new Unit();
        walker.unitType = fixed;
        walker.active = true;
        walker.hitPoints = 1;
        walker.speed = 4;
        walker.posX = 100;
        walker.posY = 100;
        // 4 px a step on the longer axis, its share on the other: 104,101 108,102 110,103.
        walker.setDestination(110, 103);
        // Three steps reach the destination; the extra acts show the unit stays, and destination
        // reads 0 once it is reached.
        for (int i = 0; i < 6; i++) {
            walker.act();
        }
        assertEquals("110 103 0", walker.posX + " " + walker.posY + " " + walker.destination);
    }

    /** A zone of a unit type: its condition always holds (type 5), then its steps. */
    static TriggerScript zone(Object... steps) throws Exception {
        TriggerScript zone = new TriggerScript();
        zone.load(new DataInputStream(new ByteArrayInputStream(RulesTest.bytes((byte) 1, (byte) 5, RulesTest.bytes(steps)))));
        return zone;
    }

    /**
     * A scan that never ended would hang here; the timeout fails it instead.
     */
    @Test(timeout = 20000)
    public void f_aZoneScriptThatEndsEndsItsRunAndTheScan() throws Exception {
        Unit unit = unit(false, 0);
        SpriteData type = unit.unitType;
        // One zone of one step (9, a flag) that ends in the pass that starts it: the scan ends too.
        type.zones = new TriggerScript[] {zone((byte) 1, (byte) 9, (byte) 1)};
        type.updateZones(unit);
        assertFalse(unit.inZone);
        // A wait of 10 ms (step 8), then two flag steps that end in the pass that resumes it: the
        // pass after that starts the zone afresh.
        type.zones = new TriggerScript[] {zone((byte) 3, (byte) 8, 1000, (byte) 9, (byte) 1, (byte) 9, (byte) 1)};
        type.updateZones(unit);
        assertTrue(unit.inZone);
        // Moving Clock.now 10 ahead ends the wait without sleeping.
        Clock.now += 10;
        type.updateZones(unit);
        type.updateZones(unit);
        assertEquals("waiting again", "true 0", unit.inZone + " " + unit.triggerIndex);
    }

    @Test
    public void g_whileTheHeroIsDownInAFightRightScrollsTheViewUpToTheMapsRightEdge() throws Exception {
        Hero hero = Game.hero;
        Field form = Hero.class.getDeclaredField("form");
        form.setAccessible(true);
        form.setInt(hero, 1);
        hero.downed = true;
        Game.battle.fieldMode = false;
        // Bit 12 is key index 12, the code -4 that GameDriver calls RIGHT.
        Game.battle.keys.keyBits = 1 << 12;
        // Ten acts go far enough to reach the clamp: the offset stops at mapWidth - 240, the last
        // full view of 240 pixels.
        for (int i = 0; i < 10; i++) {
            hero.act();
        }
        assertEquals(Game.tileMap.mapWidth - 240, Game.battle.scrollOffset);
    }
}
