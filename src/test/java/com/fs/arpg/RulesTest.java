package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * Rules on the game's own objects, with no game running: script conditions (opcodes 12, 13), script
 * steps that wait, item stacks and an achievement's statistic.
 */
public class RulesTest {

    /**
     * Game's fields are static, so each test gets a fresh hero and item table: ids 0 and 1 of kind
     * 0, id 200 of kind 1.
     */
    @Before
    public void aNewHeroAndThreeItems() {
        Game.hero = new Hero();
        Game.itemTable = new ObjectTable(3);
        // Level 0, a potion (ids 0 and 1), is kept as one stack; level 1, a weapon (200), one entry a copy.
        for (int id = 0; id < 3; id++) {
            Item item = new Item();
            item.id = (short) (id < 2 ? id : 200);
            item.kind = (byte) (id < 2 ? 0 : 1);
            Game.itemTable.put(item.id, item);
        }
    }

    /** The bytes of the values as DataOutputStream writes them: Short, Byte, Integer, String (UTF), byte[]. */
    static byte[] bytes(Object... values) throws IOException {
        TestFiles.Data out = new TestFiles.Data();
        for (Object v : values) {
            if (v instanceof Short) out.writeShort((Short) v);
            else if (v instanceof Byte) out.writeByte((Byte) v);
            else if (v instanceof String) out.writeUTF((String) v);
            else if (v instanceof byte[]) out.write((byte[]) v);
            else out.writeInt((Integer) v);
        }
        return out.bytes();
    }

    /** An operand: its kind (2, a nested comparison), then its arguments. */
    static byte[] operand(int kind, Object... args) throws IOException {
        // The kind as a short, then the arguments' bytes as they are.
        return bytes((short) kind, bytes(args));
    }

    /** Parses the comparison as opcode 12 does, checks that it read all its bytes, and evaluates it. */
    static int evaluate(byte[] left, int op, byte[] right) throws IOException {
        // The SpriteSheet serves as the reader over the bytes, with its position advanced by the
        // parse.
        SpriteSheet sheet = new SpriteSheet(bytes(left, (short) op, right));
        Comparison comparison = new Comparison();
        comparison.parse(sheet);
        // The position must reach the end of the buffer, so a parse that reads too few or too many
        // bytes fails here.
        assertEquals("bytes read", sheet.buffer.length, sheet.position);
        return comparison.evaluate();
    }

    /** A yes/no operand's value. */
    static int truth(int kind, Object... args) throws IOException {
        // Compared with the literal 1 by op 0, so the value is 1 only when the operand evaluates
        // to exactly 1.
        return evaluate(operand(kind, args), 0, operand(0, 1));
    }

    @Test
    public void eachOperatorComparesAStatOrLiteralAndAndOrTakeNestedComparisons() throws Exception {
        Game.setStat("s", 5);
        byte[] three = operand(0, 3), five = operand(0, 5), s = operand(1, "s");
        // Ops 0 == 1 != 2 < 3 <= 4 > 5 >=, each on 3:5, 5:5 and 5:3.
        String[] expected = {"010", "101", "100", "110", "001", "011"};
        for (int op = 0; op < 6; op++) {
            assertEquals("op " + op, expected[op], "" + evaluate(three, op, s) + evaluate(s, op, five) + evaluate(s, op, three));
        }
        assertEquals("an unset stat is 0", 0, evaluate(operand(1, "unset"), 1, operand(0, 0)));
        // 6 and, 7 or: an operand holds when it is above 0.
        byte[] yes = operand(2, s, (short) 0, five), no = operand(2, s, (short) 2, five), minus = operand(0, -1);
        assertEquals("100", "" + evaluate(yes, 6, yes) + evaluate(yes, 6, no) + evaluate(minus, 6, yes));
        assertEquals("10", "" + evaluate(no, 7, yes) + evaluate(no, 7, minus));
        assertEquals("an unknown op", 0, evaluate(five, 8, five));
    }

    @Test
    public void missionItemGoldAndPartyOperandsReadTheGame() throws Exception {
        Task task = MissionManager.getInstance().getMission((short) 1);
        // Kinds 3 active, 4 active and done, 5 over (no longer active, done or rewarded), 8 rewarded,
        // for active, done and rewarded as given.
        String[] cases = {"000 0000", "100 1000", "110 1100", "010 0010", "001 0011"};
        for (int i = 0; i < cases.length; i++) {
            task.active = cases[i].charAt(0) == '1';
            task.inProgress = cases[i].charAt(1) == '1';
            task.done = cases[i].charAt(2) == '1';
            String got = "" + truth(3, (short) 1) + truth(4, (short) 1) + truth(5, (short) 1) + truth(8, (short) 1);
            assertEquals(cases[i], cases[i].substring(4), got);
        }
        Hero hero = Game.hero;
        hero.addItemsById((short) 1, 3);
        // Three of id 1 are held: "at least 3" holds and "at least 4" does not.
        assertEquals("at least 3 items", "10", "" + truth(6, (short) 1, (byte) 3) + truth(6, (short) 1, (byte) 4));
        hero.gold = 500;
        // Kind 10 takes a sub-op byte and an int amount: 500 gold is at least 500 but not at least
        // 501.
        assertEquals("gold at least", "10", "" + truth(10, (byte) 11, 500) + truth(10, (byte) 11, 501));
        assertEquals("only op 11 is known", 0, truth(10, (byte) 12, 0));
        // Kind 7: party member n is flag bit n-1. Kind 9: the count.
        Field flags = Hero.class.getDeclaredField("flags");
        flags.setAccessible(true);
        flags.setByte(hero, (byte) 2);
        assertEquals("10", "" + truth(7, 2) + truth(7, 1));
        hero.mapsCleared = 3;
        // Kind 9 takes no arguments and reads mapsCleared.
        assertEquals(1, evaluate(operand(9), 0, operand(0, 3)));
    }

    /** Runs a script of one instruction until it waits or ends; true when it ended. */
    static boolean ends(int opcode, Object... operands) throws Exception {
        byte[] args = bytes(operands);
        // The length short counts the opcode byte as well as its operands.
        TestFiles.write("rule.script", bytes((short) 0, (short) 1, (short) (args.length + 1), (byte) opcode, args));
        ScriptRunner.init();
        ScriptRunner runner = new ScriptRunner("rule.script");
        // The file is deleted right after the runner is built, so the runner must have read it in
        // its constructor.
        TestFiles.delete("rule.script");
        runner.execute();
        return runner.hasEnded();
    }

    @Test
    public void aStepWithNothingToWaitForGoesOnAndAnEventForTheWaitingStepBringsItsValue() throws Exception {
        // 25 on a mission already done, 47 naming no NPC of the scene, 101 false (the hit log reset).
        MissionManager.getInstance().getMission((short) 1).done = true;
        assertTrue("25", ends(25, (short) 1));
        assertTrue("47", ends(47, (short) 1, "", "nobody", (short) 0));
        assertTrue("101", ends(101, (byte) 0));
        // 115, the talk window: the answer's index goes to the stat talkIndex.
        ScriptRunner runner = new ScriptRunner();
        // The runner is put into the waiting state of opcode 115 by hand. The event must be taken,
        // its value stored and the pause cleared.
        runner.opcode = 115;
        runner.paused = true;
        assertTrue(runner.handleEvent(115, 0, 3, null));
        assertEquals(3, Game.getStat("talkIndex"));
        assertFalse(runner.paused);
    }

    @Test
    public void allPerfectWeaponsCountsThePerfectWeapons() {
        QuestManager quests = QuestManager.getInstance();
        Game.setStat("完美防具", 24);
        quests.checkAll();
        // The first stat at 24 leaves achievement 19 open; only the second one completes it.
        assertFalse(quests.completed[19]);
        Game.setStat("完美武器", 24);
        quests.checkAll();
        assertTrue(quests.completed[19]);
    }

    @Test
    public void potionsStackWeaponsDoNotAndTheLastPotionLeavesTheAutoPotionSlot() {
        Hero hero = Game.hero;
        hero.addItemsById((short) 1, 2);
        hero.addItemById((short) 1);
        hero.addItemById((short) 0);
        hero.addItemById((short) 200);
        hero.addItemById((short) 200);
        // Id 1 is one stack of 2 + 1. Id 0 is another entry, and each weapon is an entry of its
        // own: 4 in all.
        assertEquals(3, hero.countItem((short) 1));
        assertEquals(2, hero.countItem((short) 200));
        assertEquals("one entry a stack and a weapon", 4, hero.itemCount);
        // The auto potion is id 0 before id 1; when the last of it is used, the next takes its place.
        Skill first = hero.getItemById((short) 0);
        assertSame(first, hero.fastHealPotion);
        hero.consumeItems((short) 1, 2);
        assertEquals(1, hero.countItem((short) 1));
        // Using the last of id 0 removes its entry, and the auto potion slot moves on to id 1.
        hero.consumeItemTimes(first, 1);
        assertNull(hero.getItemById((short) 0));
        assertEquals(3, hero.itemCount);
        assertSame(hero.getItemById((short) 1), hero.fastHealPotion);
        hero.consumeItemTimes(hero.fastHealPotion, 1);
        assertNull(hero.fastHealPotion);
        assertTrue("two weapons held", hero.hasItemCount((short) 200, 2));
        // Asking for 3 weapons with 2 held takes both and leaves none.
        hero.consumeItems((short) 200, 3);
        assertEquals(0, hero.countItem((short) 200));
        assertEquals(0, hero.itemCount);
        assertNull("the last copy leaves the inventory", hero.getItemById((short) 200));
        hero.addItemsById((short) 200, 2);
        assertNotSame("each copy its own", hero.items[0], hero.items[1]);
    }

    @Test
    public void equipEffectsReadEachOperandAndAWornItemCountsInEveryColumn() throws Exception {
        Hero hero = Game.hero;
        // Kind 24 (regeneration) carries an int before kind 6 (attack +5); each entry has its length first.
        Item ring = new Item();
        ring.kind = 11;
        // Two entries. Each length of 6 covers a short kind and an int value: kind 24 with 10,
        // then kind 6 with 5.
        ring.data = bytes((short) 2, (short) 6, (short) 24, 10, (short) 6, (short) 6, 5);
        Skill worn = new Skill(ring);
        worn.equipToSlot(0);
        assertEquals(5, hero.gearAttack[0]);
        worn.unequipFromSlot(0);
        assertEquals(0, hero.gearAttack[0]);
        // Put in column 5, the ring is still found for row 0.
        hero.equipment[0][5] = worn;
        assertTrue(hero.hasItemInRow(ring, 0, 0));
        // A layer's opcode 1 keeps its short and byte: opcode 6 after it adds 7 to dodge.
        EffectSprite layer = new EffectSprite();
        layer.load(new DataInputStream(new ByteArrayInputStream(bytes((byte) 0, "n", "", (byte) 0, (byte) 0, (byte) 0,
                (byte) 2, (byte) 1, (short) 5, (byte) 3, (byte) 6, (short) 7))));
        layer.apply();
        assertEquals(7, hero.dodgeBonus[0]);
    }
}
