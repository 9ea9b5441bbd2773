/*
 * Keeps the whole player party in one actor. The leader is this actor itself and up to four
 * companions are Units. Five-entry arrays hold each member's level, experience, base, gear and
 * percent stats, rage and equipment, a 30-entry table holds skill ranks, and the item bag is kept
 * both as a list and as a table keyed by template id. recalcStats derives each member's combat
 * stats and copies them onto its actor, and tickParty copies hit points, energy and rage back
 * every tick, so the arrays and the actors stay in step. act runs the leader each frame;
 * enterBattle, canActivate, castSkill, finishSkill and endBattle drive the companions through a
 * battle; write and read store and restore everything in one fixed order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every per-party array below has five entries indexed by slot. Slot 0 is the leader, whose live
 * values sit in the inherited actor fields (hitPoints, health, power, armor, evasion, rage); slots
 * 1 to 4 are companions[slot - 1]. The arrays hold the lasting numbers: copyStatsToMember copies
 * them onto the actors, and tickParty copies hit points, energy and rage back.
 */
public final class Hero extends Actor {
    /**
     * Set to 0 whenever the hero starts walking, starts a skill or counter stage, enters a battle
     * or ends a super.
     */
    public int level;
    /**
     * Number of ordinary maps cleared. read recounts it as the positive entries among the first 60
     * clearCounts, and prepareRewards raises it by one when the cleared map index is at or past
     * the current count.
     */
    public int mapsCleared = 0;
    /**
     * Clear count per map index. Indices 0 to 59 are the ordinary maps (tier * 20 + grade), 60 to
     * 65 the arena rounds and 66 to 74 the challenges; the final reward branch of prepareRewards
     * also counts under the last index, 74. Each entry is saved as a short.
     */
    public short[] clearCounts = new short[75];
    /**
     * Inside this area the role key runs the changeActor script instead of cycling roles, and the
     * mount key is refused with a message.
     */
    public boolean inGodsDomain = false;
    /**
     * While set, the mount key shows a refusal message instead of summoning the mount.
     */
    public boolean sneaking = false;
    /**
     * Set by die; cleared by respawn, endTurn, endBattle, newGame and read. While set, slot 0
     * takes no healing or energy, awardExp can cut the leader's share to 30%, act only scrolls the
     * camera, and tickParty checks whether any companion still stands.
     */
    boolean downed;
    /**
     * Merit points. Each levelUp adds 30 and advanceSkill spends the meritNeeds price of the next
     * rank; addMerit keeps the achievement stat in step.
     */
    int merit;
    /**
     * Raised by addItem whenever an elite template is added; newGame and setCompanion lower it
     * again after handing out starting gear.
     */
    boolean gotNewGear;
    /**
     * Display names by slot, 0 to 4. Several stat names are built by appending a fixed suffix to
     * one of them.
     */
    public static final String[] characterNames = {
        "\u8fea\u8bfa", "\u72c4\u5b89\u5a1c", "\u9732\u9732", "\u8c79\u738b", "\u5a01\u5c14"};
    /**
     * Level per slot; the save stores each one as a short.
     */
    private int[] levels = new int[5];
    /**
     * Experience collected toward the next level, per slot. awardExp subtracts expLimits[slot] at
     * each level gained, so after awardExp returns the value is below the current limit.
     */
    long[] expProgress = new long[5];
    /**
     * Experience needed for the next level, set by recalcStats to 180 × level²: level 1 needs 180,
     * level 3 needs 1620 and level 10 needs 18000.
     */
    long[] expLimits = new long[5];
    /**
     * Current and maximum energy per slot. For the leader, mp[0] mirrors the inherited health
     * field, which is the value stamina costs are compared against.
     */
    int[] mp = new int[5];
    int[] maxMp = new int[5];
    /**
     * Derived stats. recalcStats rebuilds them from base, gear and percent values and copies them
     * onto the actors; hit, crit and dodge are capped at 100.
     */
    int[] attack = new int[5];
    int[] defense = new int[5];
    int[] hit = new int[5];
    int[] crit = new int[5];
    int[] dodge = new int[5];
    /**
     * speedBonus capped at 4. enterBattle adds it to each member's battle animation and endBattle
     * subtracts it again, so it must not change between those two calls.
     */
    private int[] battleSpeed = new int[5];
    /**
     * Flat totals from worn equipment, added to the base values before any percent step. The save
     * keeps them with the worn items' share included, which is why read takes each worn item off
     * and puts it back on.
     */
    int[] gearHp = new int[5];
    int[] gearMp = new int[5];
    int[] gearAttack = new int[5];
    int[] gearDefense = new int[5];
    int[] gearHit = new int[5];
    int[] gearCrit = new int[5];
    int[] gearDodge = new int[5];
    /**
     * Values without gear. newGame sets them from the start tables and levelUp raises them by the
     * growth tables.
     */
    int[] baseHp = new int[5];
    int[] baseMp = new int[5];
    int[] baseAttack = new int[5];
    int[] baseDefense = new int[5];
    int[] baseHit = new int[5];
    int[] baseCrit = new int[5];
    int[] baseDodge = new int[5];
    /**
     * Energy restored to the slot every 16 ticks, together with energyRegenBonus; newGame sets 5
     * for every slot.
     */
    int[] energyEffectValues = new int[5];
    /**
     * Skill-derived percents, regeneration and flat bonuses. recalcSkillBonuses rebuilds them
     * after clearSkillBonuses zeroes them.
     */
    private int[] extraAttackPct = new int[5];
    private int[] extraDefensePct = new int[5];
    /**
     * Timed attack percent. recalcStats applies it as a separate step after the other attack
     * percents, so it compounds with them. castSkill sets 50 for a self-bleeding skill, and
     * tickParty or endBattle set it back to 0 when attackPctTimers runs out.
     */
    int[] attackPct = new int[5];
    private int[] extraHpPct = new int[5];
    private int[] extraMpPct = new int[5];
    private int[] energyRegenBonus = new int[5];
    /**
     * Flat hit and dodge points from skills of kind 4 and 5. They are added after the gear and
     * percent steps and before the cap at 100.
     */
    int[] hitBonus = new int[5];
    int[] dodgeBonus = new int[5];
    /**
     * Battle speed bonus per slot, saved as a byte; recalcStats caps the value used in battle at
     * 4.
     */
    int[] speedBonus = new int[5];
    /**
     * Experience bonus in percent, applied by awardExp to each slot's share.
     */
    int[] expBonusPct = new int[5];
    /**
     * Rage per slot, mirrored from the actors by tickParty; a super needs the leader and one
     * companion both at 50 or more.
     */
    int[] rageMeters = new int[5];
    /**
     * Worn items: one row per slot and one column per equipment slot, with column = equipSlot - 1;
     * null marks an empty column.
     */
    Skill[][] equipment = new Skill[5][6];
    /**
     * Set pieces worn per slot and set, saved and loaded with the rest of the state.
     */
    int[][] setPiecesWorn = new int[5][10];
    /**
     * Percent bonuses that recalcStats applies together with the matching skill percents;
     * clearSkillBonuses leaves them untouched.
     */
    int[] hpPct = new int[5];
    int[] mpPct = new int[5];
    int[] attackBonusPct = new int[5];
    int[] defensePct = new int[5];
    int[] hitPct = new int[5];
    int[] critPct = new int[5];
    int[] dodgePct = new int[5];
    /**
     * Every item instance in the bag, in insertion order. A stackable template appears once and
     * carries its quantity; a non-stackable template appears once per copy. The array grows by
     * half when full.
     */
    Skill[] items = new Skill[100];
    /**
     * Number of used entries at the front of items.
     */
    int itemCount = 0;
    /**
     * One entry per template id, used for lookup. For a stackable it is the one instance holding
     * the quantity; for a non-stackable it is the first instance added. removeItem drops the key
     * when no copy is left in items.
     */
    private ObjectTable inventory = new ObjectTable();
    /**
     * Count of owned armor pieces of rarity 2 or more per set, for set ids 150 + index.
     */
    private int[] setPiecesOwned = new int[10];
    /**
     * Stage most recently started by enterStage; act and canActivate read it.
     */
    public int stage = 0;
    /**
     * While true, the next act reloads the shot assets through loadAssets. It starts true, read
     * sets it, and tickParty sets it when the whole party is down.
     */
    public boolean assetsPending = true;
    /**
     * Animation table loaded by load, indexed [form][state]. Row 1 is the battle form, and its
     * column 0 also names the image loader used by getImageIds.
     */
    private ScriptValue[][] animations;
    /**
     * Current form. 1 is the battle form, 6 the mount, and the roleForms values select the field
     * form of each controllable role.
     */
    private int form;
    /**
     * Stage sprites by stage number, as read by load. enterStage takes the animation and attack
     * from effectsArr[stage], and the learned flag of every entry is saved.
     */
    EffectSprite[] effectsArr;
    /**
     * Second sprite list read by load; here only its learned flags are used, through the save.
     */
    EffectSprite[] partySlots;
    /**
     * Sprite of the stage that is playing. resetState removes it, and each hit the hero survives
     * re-applies it.
     */
    private EffectSprite currentStage;
    /**
     * Cleared by read.
     */
    boolean eventLocked;
    /**
     * Attack carried by the current stage. act enables it every frame, takeMeleeHit reflects
     * damage with it when its type is 5, and fireAttack hands it to the arrow or projectile.
     */
    public Attack skillEffect;
    /**
     * Gold. Here it changes only through addGold, so the achievement stat stays in step.
     */
    int gold = 0;
    /**
     * When false, act and update return at once, and paint returns after drawing the status
     * effect.
     */
    private boolean alive = true;
    /**
     * Raised on the leader's level-up while the session has not yet recorded its hint as seen.
     */
    public static boolean levelUpHint = false;
    /**
     * Starting values per slot, used by newGame; crit always starts at 20 and energy regeneration
     * at 5.
     */
    private int[] startHp = {310, 300, 300, 350, 330};
    private int[] startMp = {300, 300, 300, 300, 300};
    private int[] startAttack = {25, 35, 40, 50, 30};
    private int[] startDefense = {5, 7, 5, 10, 6};
    private int[] startHit = {10, 13, 12, 15, 8};
    private int[] startDodge = {10, 12, 13, 6, 8};
    /**
     * Base stat gains per level-up, per slot.
     */
    private int[] hpGrowth = {30, 28, 30, 40, 32};
    private int[] mpGrowth = {0, 5, 5, 0, 0};
    private int[] attackGrowth = {15, 17, 17, 19, 12};
    private int[] defenseGrowth = {5, 4, 5, 3, 6};
    /**
     * From level 10 on, hit and dodge grow only up to these caps; below level 10 they grow every
     * level with no cap.
     */
    private int[] hitCap = {40, 43, 42, 45, 38};
    private int[] dodgeCap = {40, 42, 43, 46, 38};
    /**
     * Item ids of the starting weapon and armor per slot. newGame equips slot 0's pair and
     * setCompanion the others'.
     */
    private final int[] startWeapons = {200, 236, 254, 221, 218};
    private final int[] startArmors = {272, 287, 287, 275, 272};
    /**
     * Together with flying, selects Game.frontLayer over Game.mainLayer for placement. Summoning
     * the mount and enterBattle clear it, and endBattle restores it.
     */
    private boolean onUpperLayer;
    /**
     * Rank per skill, from 0 (unlearned) to 3. Skill index = slot * 6 + column, so each slot owns
     * six consecutive entries.
     */
    public int[] skillLevels = new int[skillTitles.length];
    /**
     * How many of the slot's six unlock thresholds have been reached; levelUp uses it so each new
     * skill is announced once.
     */
    private int[] unlockedCounts = new int[5];
    /**
     * Unlock level per skill, six per slot. 0 means newGame learns the skill at rank 1, and
     * countUnlockedSkills treats any threshold of 2 or less as reached.
     */
    final int[] skillUnlockLevels = {2, 10, 15, 20, 30, 40, 0, 10, 24, 32, 38, 41, 0, 0, 0, 12, 18, 22, 8,
        12, 23, 26, 37, 42, 5, 15, 25, 30, 35, 40};

    /** Skill names, by skill index (six per party slot); placeholders hold the skill's number. */
    static final String[] skillTitles = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17",
        "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29"};
    /** Skill descriptions for describeSkill, by skill index; placeholders hold the skill's number. */
    static final String[] skillDescriptions = skillTitles;
    /**
     * Three entries per skill, one per level: the low 16 bits are the amount of the skill's main
     * effect (effectTypes & 15: a percent, a chance, a time or the attack percent of an attack
     * skill), the high 16 bits the value of its extra effect (effectTypes >> 4) or, for kind 13,
     * the seconds of self-bleeding.
     */
    final int[] effectAmounts = {
        150, 200, 250, 150, 200, 250,
        5, 10, 15, 170, 190, 210,
        5, 10, 15, (3 << 16) | 150, (4 << 16) | 200, (5 << 16) | 250,
        150, 200, 250, 150, 200, 250,
        3, 4, 5, (3 << 16) | 150, (4 << 16) | 200, (5 << 16) | 250,
        5, 10, 15, (3 << 16) | 150, (4 << 16) | 200, (5 << 16) | 250,
        150, 200, 250, 150, 200, 250,
        3, 6, 9, 5, 10, 15,
        (3 << 16) | 150, (4 << 16) | 200, (5 << 16) | 250, 150, 200, 250,
        150, 200, 250, 150, 200, 250,
        (5 << 16) | 150, (7 << 16) | 200, (9 << 16) | 250, 3, 6, 9,
        (3 << 16) | 150, (4 << 16) | 200, (5 << 16) | 250, (3 << 16) | 150, (4 << 16) | 200, (5 << 16) | 250,
        150, 200, 250, 5, 10, 15,
        150, 200, 250, (3 << 16) | 150, (4 << 16) | 200, (5 << 16) | 250,
        5, 10, 15, 150, 200, 250};
    /** Merit needed for each level of each skill: three entries per skill. */
    final int[] meritNeeds = {
        100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400,
        100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400,
        100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400,
        100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400,
        100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400, 100, 200, 400};
    /** Per companion, the orders in which its AI tries skills 0 to 4 of its row. */
    private final int[][][] skillOrders = {
        {{0, 1, 2, 3, 4}, {1, 0, 3, 2, 4}},
        {{0, 1, 2, 3, 4}, {2, 0, 1, 4, 3}},
        {{0, 1, 2, 3, 4}, {3, 2, 1, 0, 4}},
        {{0, 1, 2, 3, 4}, {4, 3, 0, 1, 2}}};
    /** Rewards of the challenges 301 to 309, as "id*count|" lists. */
    private final String[] challengeRewards = {"1*2|100*2", "1*2|101*2", "1*3|102*2", "1*3|103*2", "1*3|104*2",
        "1*4|115*3", "1*4|116*3", "1*5|117*3", "1*5|12*1|118*3"};
    /** Rewards of the arena rounds 201 to 206, as "id*count|" lists. */
    private final String[] arenaRewards = {"1*2|105*1", "1*2|106*1", "1*3|107*1", "1*3|108*1", "1*4|109*1",
        "1*5|12*1"};
    /** First-clear drops: map index + 1, then item id and count pairs. */
    private final int[][] firstClearDrops = {{20, 12, 1, 115, 2}, {40, 12, 1, 116, 2}, {60, 12, 1, 117, 2}};
    /**
     * Five rows per map tier: three pools of item ids drawn by buildDropString, then the gold and
     * the experience of a clear.
     */
    private final short[][] dropPools = {
        {100, 101, 102}, {103, 104, 1}, {115, 116, 1}, {2000}, {1000},
        {105, 106, 107}, {108, 109, 1}, {117, 118, 1}, {4000}, {2000},
        {110, 111, 112}, {113, 114, 1}, {119, 120, 12}, {8000}, {4000}};

    /**
     * Save order: sprite flags, skill ranks, clear counts, position and hero flags, then 22 values
     * per slot, image ids, items, the equipment grid, set counters and Skill's static counters.
     * read consumes exactly this sequence with the same widths, so any added or moved field must
     * change both. Most per-slot stats are written as shorts, so a value above 32767 wraps on
     * reload.
     */
    public final void write(DataOutputStream dos) throws IOException {
        int i;
        // Both flag lists follow the sprite counts that load read, so load must have run on the
        // same data before write or read.
        for (i = 0; i < this.effectsArr.length; i++) {
            dos.writeBoolean(this.effectsArr[i].learned);
        }
        for (i = 0; i < this.partySlots.length; i++) {
            dos.writeBoolean(this.partySlots[i].learned);
        }
        // One byte per skill; ranks 0 to 3 fit easily.
        int[] skillLevels = this.skillLevels;
        for (int j : skillLevels) {
            dos.writeByte(j);
        }
        short[] cooldowns = this.clearCounts;
        for (short j : cooldowns) {
            dos.writeShort(j);
        }
        // Label, position and facing. read sends the position through moveTo so the hero is placed
        // again on a layer.
        dos.writeUTF(this.label);
        dos.writeShort(this.posX);
        dos.writeShort(this.posY);
        dos.writeByte(this.facing);
        dos.writeInt(this.gold);
        dos.writeInt(this.merit);
        dos.writeBoolean(this.alive);
        // The form is saved here, but read applies it only at the very end, through setState,
        // after the rest of the state is restored.
        dos.writeByte(this.form);
        dos.writeBoolean(this.onUpperLayer);
        dos.writeBoolean(this.inGodsDomain);
        dos.writeBoolean(this.sneaking);
        // flags holds one bit per companion slot; read recreates a companion for each set bit.
        dos.writeByte(this.flags);
        for (i = 0; i < 5; i++) {
            dos.writeShort(this.levels[i]);
            dos.writeLong(this.expProgress[i]);
            dos.writeShort(this.hp[i]);
            dos.writeShort(this.mp[i]);
            dos.writeShort(this.gearHp[i]);
            dos.writeShort(this.gearMp[i]);
            dos.writeShort(this.gearAttack[i]);
            dos.writeShort(this.gearDefense[i]);
            dos.writeShort(this.gearHit[i]);
            dos.writeShort(this.gearCrit[i]);
            dos.writeShort(this.gearDodge[i]);
            dos.writeShort(this.baseHp[i]);
            dos.writeShort(this.baseMp[i]);
            // Base attack and defense are the only per-slot stats given 32 bits.
            dos.writeInt(this.baseAttack[i]);
            dos.writeInt(this.baseDefense[i]);
            dos.writeShort(this.baseHit[i]);
            dos.writeShort(this.baseCrit[i]);
            dos.writeShort(this.baseDodge[i]);
            dos.writeShort(this.energyEffectValues[i]);
            // The last three per-slot values are single bytes, which read gets back signed.
            dos.writeByte(this.speedBonus[i]);
            dos.writeByte(this.expBonusPct[i]);
            dos.writeByte(this.rageMeters[i]);
        }
        // The number of ids written depends on the current loader's imageIds. read() expects the
        // same count from getImageIds(), so the loader must be in the same state on load.
        for (short v : getImageIds()) {
            dos.writeShort(v);
        }
        // Item count, then each instance in list order through Skill.save; read rebuilds both the
        // table and the list from these records.
        dos.writeShort(this.itemCount);
        for (i = 0; i < this.itemCount; i++) {
            this.items[i].save(dos);
        }
        // Presence flag and template id per equipment cell. read skips these ids and rebuilds the
        // grid from each item's wornBy.
        for (int r = 0; r < this.equipment.length; r++) {
            for (int s = 0; s < 6; s++) {
                if (this.equipment[r][s] == null) {
                    dos.writeBoolean(false);
                } else {
                    dos.writeBoolean(true);
                    dos.writeShort(this.equipment[r][s].template.id);
                }
            }
        }
        // Ten set counters per slot, then the ten owned-set counters.
        for (i = 0; i < 5; i++) {
            for (int v : this.setPiecesWorn[i]) {
                dos.writeShort(v);
            }
        }
        for (int cd : this.setPiecesOwned) {
            dos.writeShort(cd);
        }

        // Static purchase and battle state kept on Skill is saved with the hero.
        dos.writeBoolean(Skill.inBattle);
        dos.writeShort(Skill.boughtItem4);
        dos.writeShort(Skill.boughtItem5);
        dos.writeShort(Skill.boughtItem6);
        dos.writeShort(Skill.boughtItem7);
        dos.writeShort(Skill.boughtItem9);
        dos.writeShort(Skill.boughtItem10);
    }

    /**
     * Returns the image id array of the loader that serves the battle form's first animation, or
     * an empty array when that loader has none. The array returned is the loader's own, so read
     * updates the loader by writing into it.
     */
    private short[] getImageIds() {
        FrameLoader att = (FrameLoader) ActorRegistry.getInstance().loaders.get(this.animations[1][0].resourceId);
        return att.imageIds == null ? new short[0] : ((FrameLoader) ActorRegistry.getInstance().loaders.get(this.animations[1][0].resourceId)).imageIds;
    }

    /**
     * Sets the leader's level directly and rederives its stats. Base stats and experience stay as
     * they are; only expLimits and the derived values follow the new level.
     */
    final void setLevel(int value) { this.levels[0] = value; recalcStats(0); }

    /**
     * Adds experience to the leader and each present companion, and returns what each slot
     * received (0 for an absent companion). With includeTotalExp set, a downed leader or a
     * defeated companion gets 30%. Levels are gained inside the loop, one levelUp per limit
     * crossed.
     */
    public final int[] awardExp(int amount, boolean includeTotalExp) {
        int[] earned = new int[5];
        for (int slot = 0; slot < 5; slot++) {
            int expEarned = amount;
            // When includeTotalExp is set, a downed hero or a stunned companion gets 30% of the
            // amount. For example, 100 becomes 30.
            if (includeTotalExp && slot == 0 && this.downed) {
                expEarned = amount * 30 / 100;
            }
            if (slot != 0) {
                if (this.companions[slot - 1] == null) {
                    continue;
                }
                if (includeTotalExp && this.companions[slot - 1].isDefeated()) {
                    expEarned = amount * 30 / 100;
                }
            }
            // expBonusPct is a percent bonus on top of the earned amount. For example, 100 with expBonusPct
            // 20 gives 120, and a reduced 30 gives 36.
            int total = expEarned + expEarned * this.expBonusPct[slot] / 100;
            this.expProgress[slot] += total;
            // levelUp recalculates expLimits before the next check, so each pass tests the new
            // level's limit. Level 1 gaining 500 spends 180, reaches level 2 with 320 left, and
            // stops because level 2 needs 720.
            while (this.expProgress[slot] >= this.expLimits[slot]) {
                this.expProgress[slot] -= this.expLimits[slot];
                levelUp(slot);
            }
            earned[slot] = total;
        }
        return earned;
    }

    /**
     * Applies one level to a slot: the level itself, the quest record of the highest level, 30
     * merit, base stat growth, a full refill and skill-unlock notices.
     */
    private void levelUp(int slot) {
        this.levels[slot]++;
        // Adds 1 to the per-slot level stat; the name table is in slot order like characterNames.
        Game.addStat(new String[]{"\u8fea\u8bfa\u7b49\u7ea7", "\u72c4\u5b89\u5a1c\u7b49\u7ea7", "\u9732\u9732\u7b49\u7ea7", "\u8c79\u738b\u7b49\u7ea7", "\u5a01\u5c14\u7b49\u7ea7"}[slot], 1);
        QuestManager a = QuestManager.getInstance();
        // gradeLevel keeps the highest level any slot has reached.
        if (a.gradeLevel <= this.levels[slot]) {
            a.gradeLevel = this.levels[slot];
        }
        addMerit(30);
        this.baseHp[slot] += this.hpGrowth[slot];
        this.baseMp[slot] += this.mpGrowth[slot];
        this.baseAttack[slot] += this.attackGrowth[slot];
        this.baseDefense[slot] += this.defenseGrowth[slot];
        // Below level 10, hit and dodge rise every level. From level 10 they rise once per
        // interval of level / 10 + 1 levels, when level % interval == interval - 1, up to hitCap
        // and dodgeCap. Level 15 has interval 2 and 15 % 2 = 1, so it rises; level 16 does not;
        // level 20 has interval 3 and 20 % 3 = 2, so it rises.
        if (this.levels[slot] < 10) {
            this.baseHit[slot]++;
            this.baseDodge[slot]++;
        } else {
            int interval = (this.levels[slot] / 10) + 1;
            if (this.levels[slot] % interval == interval - 1) {
                if (this.baseHit[slot] < this.hitCap[slot]) {
                    this.baseHit[slot]++;
                }
                if (this.baseDodge[slot] < this.dodgeCap[slot]) {
                    this.baseDodge[slot]++;
                }
            }
        }
        // Stats are derived before the refill, so hp and mp are set to the new maxima.
        recalcStats(slot);
        this.hp[slot] = this.maxHp[slot];
        this.mp[slot] = this.maxMp[slot];
        copyStatsToMember(slot);
        // Only the leader's level-up sets the hint, and only until the session marks it as seen.
        if (!Game.battle.session.seenHint && slot == 0) {
            levelUpHint = true;
        }
        // skillUnlockLevels holds six level thresholds per slot, starting at slot * 6. unlockedCounts[slot] is
        // how many of them have been reached, at most 6. One level-up can pass several thresholds,
        // so the loop keeps counting while the level still meets the next one.
        if (this.unlockedCounts[slot] < 6) {
            int nextIdx = (this.unlockedCounts[slot] + (slot * 6));
            if (this.levels[slot] >= this.skillUnlockLevels[nextIdx]) {
                int i = (slot + 1) * 6;
                // Example for slot 1, whose thresholds are 0, 10, 24, 32, 38, 41 at indices 6 to
                // 11. With unlockedCounts 1 (the 0 at index 6 already counted), reaching level 10
                // counts index 7 and stops at index 8, whose threshold is 24, leaving the count at
                // 2.
                for (int l = nextIdx; l < i && this.levels[slot] >= this.skillUnlockLevels[l]; l++) {
                    this.unlockedCounts[slot]++;
                }
                // In the battle form the notice is recorded as a per-name stat; elsewhere it is
                // shown at once as a message.
                if (inBattleForm()) {
                    Game.setStat(characterNames[slot] + "\u6709\u65b0\u6280\u80fd", 1);
                } else {
                    Game.battle.showMessage((characterNames[slot] + "\u6709\u65b0\u6280\u80fd\u53ef\u4ee5\u5b66\u4e60\u4e86").toCharArray());
                }
            }
        }
    }

    /** Raises one slot by count levels, as if it had earned the experience for each. */
    final void raiseLevels(int count, int slot) {
        // expProgress is left as it is, so any progress carries over to the higher level; each
        // pass still adds 30 merit.
        for (int i = 0; i < count; i++) {
            levelUp(slot);
        }
    }

    /** Raises every member of the party by count levels. */
    public final void raisePartyLevels(int count) {
        // Slot 0 is always raised; a companion is raised only when its flag bit is set.
        for (int slot = 0; slot < 5; slot++) {
            if (isRoleActive(slot)) {
                raiseLevels(count, slot);
            }
        }
    }

    /**
     * Starts a new game state. Every slot goes back to level 1 with its starting table values.
     * Only slot 0 gets two starting items, looked up by the ids in startWeapons and startArmors.
     */
    public final void newGame() {
        // Same per-slot level stat names as levelUp; each is set to 1 below.
        String[] receivers = new String[]{"\u8fea\u8bfa\u7b49\u7ea7", "\u72c4\u5b89\u5a1c\u7b49\u7ea7", "\u9732\u9732\u7b49\u7ea7", "\u8c79\u738b\u7b49\u7ea7", "\u5a01\u5c14\u7b49\u7ea7"};
        this.downed = false;
        for (int slot = 0; slot < 5; slot++) {
            this.levels[slot] = 1;
            this.expProgress[slot] = 0L;
            this.gearHp[slot] = 0;
            this.gearMp[slot] = 0;
            this.gearAttack[slot] = 0;
            this.gearDefense[slot] = 0;
            this.gearHit[slot] = 0;
            this.gearCrit[slot] = 0;
            this.gearDodge[slot] = 0;
            // Current hp and mp start full at the base values. The gear totals were zeroed just
            // above so the starting gear added below for slot 0 can add its own share.
            this.hp[slot] = this.baseHp[slot] = this.startHp[slot];
            this.mp[slot] = this.baseMp[slot] = this.startMp[slot];
            this.baseAttack[slot] = this.startAttack[slot];
            this.baseDefense[slot] = this.startDefense[slot];
            this.baseHit[slot] = this.startHit[slot];
            this.baseCrit[slot] = 20;
            this.baseDodge[slot] = this.startDodge[slot];
            this.energyEffectValues[slot] = 5;
            this.rageMeters[slot] = 0;
            // Only slot 0 is equipped here; companions get their starting pair when setCompanion
            // enables them.
            if (slot == 0) {
                Item r = Game.getItem((short) this.startWeapons[slot]);
                this.equipment[slot][0] = new Skill(r);
                this.equipment[slot][0].equipToSlot(slot);
                addItem(this.equipment[slot][0]);
                r = Game.getItem((short) this.startArmors[slot]);
                this.equipment[slot][1] = new Skill(r);
                this.equipment[slot][1].equipToSlot(slot);
                addItem(this.equipment[slot][1]);
            }
            // Skill bonuses are rebuilt before recalcStats, which reads them.
            recalcSkillBonuses(slot);
            recalcStats(slot);
            Game.setStat(receivers[slot], 1);
        }
        // A threshold of 0 in skillUnlockLevels marks a skill that is available from the start.
        for (int i = 0; i < this.skillUnlockLevels.length; i++) {
            if (this.skillUnlockLevels[i] == 0) {
                this.skillLevels[i] = 1;
            }
        }
        // Stage state and the skill effect are cleared so the new game starts outside any skill.
        this.stage = 0;
        this.skillEffect = null;
        this.currentStage = null;
        // The role list is rebuilt from the current flags, which newGame leaves as they are.
        rebuildRoleList();
        // Unlock counts are recomputed for level 1 after the start-level skills were set to rank
        // 1.
        countUnlockedSkills();
        Game.reloadStats();
        QuestManager.getInstance().reset();
        // addItem raises gotNewGear for elite templates, so the starting gear added above must not
        // leave it set.
        Game.hero.gotNewGear = false;
        return;
    }

    /**
     * Loads the state that write produced, in the same order. Transient combat state is cleared
     * first; companions, equipment bonuses and stats are rebuilt from the loaded values; the saved
     * form is applied last.
     */
    public final void read(DataInputStream dis) throws IOException {
        this.downed = false;
        this.busy = false;
        this.skillEffect = null;
        int i;
        for (i = 0; i < this.effectsArr.length; i++) {
            this.effectsArr[i].learned = dis.readBoolean();
        }
        for (i = 0; i < this.partySlots.length; i++) {
            this.partySlots[i].learned = dis.readBoolean();
        }
        // A fresh array sized by skillTitles, so the save must hold exactly that many rank bytes.
        this.skillLevels = new int[skillTitles.length];
        for (i = 0; i < this.skillLevels.length; i++) {
            this.skillLevels[i] = dis.readByte();
        }
        this.mapsCleared = 0;
        // mapsCleared counts only positive entries among the first 60.
        for (i = 0; i < this.clearCounts.length; i++) {
            this.clearCounts[i] = dis.readShort();
            if (i < 60 && this.clearCounts[i] > 0) {
                this.mapsCleared++;
            }
        }
        this.label = dis.readUTF();
        moveTo(dis.readShort(), dis.readShort());
        this.facing = dis.readByte();
        this.gold = dis.readInt();
        this.merit = dis.readInt();
        this.alive = dis.readBoolean();
        // The saved form, read unsigned. It is held until the end and applied through setState, so
        // mount and carrier handling run against the restored state.
        int savedState = dis.readByte() & 0xff;
        this.onUpperLayer = dis.readBoolean();
        this.inGodsDomain = dis.readBoolean();
        this.sneaking = dis.readBoolean();
        // flags is restored before the role list is rebuilt, so getRoleCount and isRoleActive see
        // the saved party.
        this.flags = dis.readByte();
        rebuildRoleList();
        for (i = 0; i < 5; i++) {
            this.levels[i] = dis.readShort();
            this.expProgress[i] = dis.readLong();
            this.hp[i] = dis.readShort();
            this.mp[i] = dis.readShort();
            this.gearHp[i] = dis.readShort();
            this.gearMp[i] = dis.readShort();
            this.gearAttack[i] = dis.readShort();
            this.gearDefense[i] = dis.readShort();
            this.gearHit[i] = dis.readShort();
            this.gearCrit[i] = dis.readShort();
            this.gearDodge[i] = dis.readShort();
            this.baseHp[i] = dis.readShort();
            this.baseMp[i] = dis.readShort();
            this.baseAttack[i] = dis.readInt();
            this.baseDefense[i] = dis.readInt();
            this.baseHit[i] = dis.readShort();
            this.baseCrit[i] = dis.readShort();
            this.baseDodge[i] = dis.readShort();
            this.energyEffectValues[i] = dis.readShort();
            this.speedBonus[i] = dis.readByte();
            this.expBonusPct[i] = dis.readByte();
            this.rageMeters[i] = dis.readByte();
        }
        // For each image position, a saved id that differs from the loaded one replaces it: the
        // old image is evicted, the new one fetched, and the id written into the loader's own
        // array.
        short[] skillIds = getImageIds();
        for (i = 0; i < skillIds.length; i++) {
            short id = dis.readShort();
            if (id != skillIds[i]) {
                ImageCache.getInstance().evict(skillIds[i]);
                this.images[i] = ImageCache.getInstance().getImage(id);
                skillIds[i] = id;
            }
        }
        // The bag is rebuilt from scratch: the table is cleared, and the list and equipment grid
        // are replaced with empty ones.
        this.inventory.clear();
        this.items = new Skill[100];
        this.itemCount = 0;
        this.equipment = new Skill[5][6];
        short count = dis.readShort();
        for (i = 0; i < count; i++) {
            Skill item = new Skill();
            item.load(dis);
            // Each instance is keyed in the table and appended to the list directly, without
            // addItem's stats or stacking.
            this.inventory.put(item.getTemplateId(), item);
            appendItemEntry(item);
            // An owner of -1 means the item is not equipped. getTemplateKind() counts from 1, hence
            // the -1 when indexing equipment.
            if (item.wornBy != -1) {
                this.equipment[item.wornBy][item.getTemplateKind() - 1] = item;
            }
        }
        // equipped ids are skipped; the equipment grid is rebuilt from the items above
        for (i = 0; i < this.equipment.length; i++) {
            for (int s = 0; s < 6; s++) {
                if (dis.readBoolean()) {
                    dis.readShort();
                }
            }
        }
        for (i = 0; i < 5; i++) {
            for (int j = 0; j < 10; j++) {
                this.setPiecesWorn[i][j] = dis.readShort();
            }
        }
        for (i = 0; i < 10; i++) {
            this.setPiecesOwned[i] = dis.readShort();
        }
        Skill.inBattle = dis.readBoolean();
        Skill.boughtItem4 = dis.readShort();
        Skill.boughtItem5 = dis.readShort();
        Skill.boughtItem6 = dis.readShort();
        Skill.boughtItem7 = dis.readShort();
        Skill.boughtItem9 = dis.readShort();
        Skill.boughtItem10 = dis.readShort();
        // Skill bonus totals are rebuilt from the loaded ranks before equipment is reapplied and
        // stats are derived.
        for (i = 0; i < 5; i++) {
            recalcSkillBonuses(i);
        }
        countUnlockedSkills();
        // each bit of flags marks a companion slot to restore
        for (i = 0; i < this.companions.length; i++) {
            if ((this.flags >> i & 1) == 1) {
                // createCompanion leaves an existing companion in place.
                createCompanion(i);
            }
        }
        // Worn items are reapplied only for the leader and for companions that exist after the
        // restore; rows of absent companions keep their items without applying them.
        for (i = 0; i < this.equipment.length; i++) {
            if (i == 0 || this.companions[i - 1] != null) {
                for (int s = 0; s < 6; s++) {
                    Skill item = this.equipment[i][s];
                    if (item != null) {
                        // The saved stats hold the worn items' bonuses: they come off before equipToSlot adds them.
                        item.unequipFromSlot(i);
                        item.attachTo(i);
                        item.equipToSlot(i);
                    }
                }
            }
        }
        // Derived stats come last, after bonuses and equipment; then the potion quick slots are
        // chosen from the new bag.
        recalcAll();
        updateQuickSlots();
        this.assetsPending = true;
        this.eventLocked = false;
        // resetState leaves the hero idle, with no stage running, before the saved form is
        // applied.
        resetState();
        Game.hero.setState(savedState);
    }

    /**
     * Type 8 grants experience without the 30% reduction, types 9 and 12 add to gold, and type
     * 11 goes to addMerit. Every call then recalculates all slots.
     */
    public final void grantReward(int type, int value) {
        switch (type) {
            case 8: awardExp(value, false); break;
            case 9: case 12: addGold(value); break;
            case 11: addMerit(value); break;
        }
        recalcAll();
    }

    /** Adds gold; a negative amount takes it away. The achievements read it as 拥有金钱. */
    public final void addGold(int amount) {
        // A negative amount lowers gold; the stat is set to the new total on every call.
        this.gold += amount;
        Game.setStat("拥有金钱", this.gold);
    }

    /** Pays gold out; callers check the price against it first. */
    public final void spendGold(int amount) {
        addGold(-amount);
    }

    /** Adds merit, the currency that skills are learned with; the achievements read it as 功勋点数. */
    public final void addMerit(int amount) {
        // Like addGold, a negative amount lowers merit and the stat always receives the new total.
        this.merit += amount;
        Game.setStat("功勋点数", this.merit);
    }

    /** Pays merit out. */
    public final void spendMerit(int amount) {
        addMerit(-amount);
    }
    /**
     * Display name for a stat or reward key, matching the type codes of grantReward; key 4 and any
     * key not listed return the default text.
     */
    public static String getStatName(int key) {
        switch (key) {
            case 0: return "\u751f\u547d";
            case 1: return "\u9632\u5fa1\u529b";
            case 2: return "\u653b\u51fb\u529b";
            case 3: return "\u771f\u6c14";
            case 4: default: return "\u4e0d\u77e5\u9053";
            case 5: return "\u66b4\u51fb";
            case 6: return "\u547d\u4e2d";
            case 7: return "\u95ea\u907f";
            case 8: return "\u7ecf\u9a8c";
            case 9: return "\u91d1\u94b1";
            case 10: return "\u7cbe\u94c1";
            case 11: return "\u529f\u52cb";
            case 12: return "\u4f7f\u7528\u201c\u6740\u201d\u5956\u52b1\u91d1\u94b15000";
        }
    }

    /**
     * Rebuilds skill bonuses and then derived stats for each of the five slots.
     */
    public final void recalcAll() {
        for (int slot = 0; slot < 5; slot++) {
            recalcSkillBonuses(slot);
            recalcStats(slot);
        }
    }

    /**
     * Derives the current stats for one slot from base, gear and percent values. Integer division
     * truncates each percent step.
     */
    public final void recalcStats(int slot) {
        this.expLimits[slot] = 180 * this.levels[slot] * this.levels[slot];
        this.maxHp[slot] = this.gearHp[slot] + this.baseHp[slot];
        // Each percent step uses integer division. Gear 20 plus base 300 with hpPct 10 and
        // extraHpPct 5 gives 320 + 320 × 15 / 100 = 368.
        this.maxHp[slot] += this.maxHp[slot] * (this.hpPct[slot] + this.extraHpPct[slot]) / 100;
        // Current hp is lowered when the maximum drops below it and left alone when the maximum
        // rises.
        this.hp[slot] = this.hp[slot] > this.maxHp[slot] ? this.maxHp[slot] : this.hp[slot];
        this.maxMp[slot] = this.gearMp[slot] + this.baseMp[slot];
        this.maxMp[slot] += this.maxMp[slot] * (this.mpPct[slot] + this.extraMpPct[slot]) / 100;
        this.mp[slot] = this.mp[slot] > this.maxMp[slot] ? this.maxMp[slot] : this.mp[slot];
        this.attack[slot] = this.gearAttack[slot] + this.baseAttack[slot];
        // Attack takes two percent steps that compound. Gear 10 and base 50 make 60, a combined
        // 30% makes 78, and attackPct 50 then makes 117.
        this.attack[slot] += this.attack[slot] * (this.attackBonusPct[slot] + this.extraAttackPct[slot]) / 100;
        this.attack[slot] += this.attack[slot] * this.attackPct[slot] / 100;
        this.defense[slot] = this.gearDefense[slot] + this.baseDefense[slot];
        this.defense[slot] += this.defense[slot] * (this.defensePct[slot] + this.extraDefensePct[slot]) / 100;
        this.hit[slot] = this.gearHit[slot] + this.baseHit[slot];
        this.hit[slot] += this.hit[slot] * this.hitPct[slot] / 100;
        // Flat hitBonus is added after the percent step and before the cap, so a large bonus stops
        // at exactly 100.
        this.hit[slot] += this.hitBonus[slot];
        this.hit[slot] = this.hit[slot] > 100 ? 100 : this.hit[slot];
        this.dodge[slot] = this.gearDodge[slot] + this.baseDodge[slot];
        this.dodge[slot] += this.dodge[slot] * this.dodgePct[slot] / 100;
        this.dodge[slot] += this.dodgeBonus[slot];
        this.dodge[slot] = this.dodge[slot] > 100 ? 100 : this.dodge[slot];
        this.crit[slot] = this.gearCrit[slot] + this.baseCrit[slot];
        this.crit[slot] += this.crit[slot] * this.critPct[slot] / 100;
        this.crit[slot] = this.crit[slot] > 100 ? 100 : this.crit[slot];
        // battleSpeed takes speedBonus capped at 4.
        this.battleSpeed[slot] = this.speedBonus[slot] > 4 ? 4 : this.speedBonus[slot];
        // The new values reach the actor at once; for an absent companion nothing is copied.
        copyStatsToMember(slot);
    }

    /**
     * Set by tickParty when the leader and a companion with a live target both have 50 rage;
     * startSuper consumes it.
     */
    boolean superReady = false;
    /**
     * Companion index, 0 to 3, whose rage armed the super, or -1 when none is armed.
     */
    public int activeSlot = -1;
    /**
     * applyDirection sets this with facing 2 and clears it with facing 3. Stage and shot code turn
     * it back into a facing with facingRight ? 2 : 3.
     */
    public boolean facingRight;
    /**
     * Frame counter value at which the current combo or stage run ends; refreshFrame sets it to
     * the end of the half matching facingRight.
     */
    private int comboEndFrame;
    /**
     * While set, moves go straight to the target position without collision checks. Jumps and
     * slides set it; their end clears it.
     */
    boolean attackLocked;
    /**
     * Whether the tile ahead is an exit tile, updated after each move; act starts a slide from it.
     */
    private boolean facingSlide;
    /**
     * Per-slot regeneration amount and its remaining time, both handled every 16 ticks; when the
     * timer reaches 0 the amount is cleared. autoUseSlowHeal skips a slot whose timer is running.
     */
    int[] effectValues = new int[5];
    int[] effectTimers = new int[5];
    /**
     * Ticks left on the timed attackPct bonus per slot; tickParty counts them down every tick.
     */
    private int[] attackPctTimers = new int[5];
    /**
     * Flat life regeneration from kind 7 skills, added to the 16-tick heal.
     */
    private int[] hpRegenBonus = new int[5];
    /**
     * Ticks before each skill can be used again; tickParty counts every entry down by one per
     * tick.
     */
    int[] skillCooldowns = new int[30];
    /**
     * Ticks before another counter stage is allowed; enterStage sets 22 for stages 3 and 5.
     */
    int comboTimer;
    /**
     * True from startSuper until endTurn; act and tickParty do nothing meanwhile.
     */
    boolean inSuper;
    /**
     * Status effect copied from the last hit that carried one. act updates it each frame, and
     * onStatus or endBattle ends it.
     */
    public Attack statusEffect;
    private SceneObjects sceneObjects = SceneObjects.getInstance();
    /**
     * Frames left of the heal animation drawn over the leader.
     */
    private int healAnimTimer;
    /**
     * Effect kind that regeneration sets on the leader (regenKind).
     */
    public int healEffect;
    public int lastHeal;
    /** Facing kept while a script poses the party; endTurn turns the companion back to it. */
    int savedDirection;
    /** Effect kind that marks a running regeneration: kind 7, life regeneration (describeSkill). */
    static final int regenKind = 7;

    /**
     * Reads the hero's data file in this order: a skipped short, keyed base stats, the animation
     * table, an optional value read and dropped, two sprite lists, and a list of names read and
     * dropped. Any exception ends the load silently and keeps whatever was set before it.
     */
    public final void load(String fileName) {
        try {
            DataInputStream stream;
            (stream = this.sceneObjects.openStream(fileName)).readShort();
            // stat block: key/value pairs
            short statCount = stream.readShort();
            // Keys 0 and 3 also set the matching maximum; key 6 is read and dropped; any other key
            // reads no value.
            for (int i = 0; i < statCount; i++) {
                short key = stream.readShort();
                switch (key) {
                    case 0:
                        this.hitPoints = stream.readShort();
                        this.maxHitPoints = this.hitPoints;
                        break;
                    case 1:
                        this.power = stream.readShort();
                        break;
                    case 2:
                        this.armor = stream.readShort();
                        break;
                    case 3:
                        this.health = stream.readShort();
                        this.maxHealth = this.health;
                        break;
                    case 5:
                        this.evasion = stream.readShort();
                        break;
                    case 6:
                        stream.readShort();
                        break;
                    case 7:
                        this.luck = stream.readShort();
                        break;
                    default:
                        break;
                }
            }

            // Row and column counts are unsigned bytes; each cell is one ScriptValue.
            int rowCount = stream.read();
            this.animations = new ScriptValue[rowCount][];
            for (int row = 0; row < rowCount; row++) {
                int columnCount = stream.read() & 255;
                this.animations[row] = new ScriptValue[columnCount];
                for (int column = 0; column < columnCount; column++) {
                    ScriptValue value = ScriptValue.read(stream);
                    this.animations[row][column] = value;
                }
            }

            // A flag announces an extra value, which is read only to skip it.
            if (stream.readBoolean()) {
                ScriptValue.read(stream);
            }

            this.facing = 1;
            this.beginAction();
            this.effectsArr = readLayers(stream);
            // One byte between the two sprite lists is skipped.
            stream.readByte();
            this.partySlots = readLayers(stream);
            int nameCount = stream.readByte() & 255;
            String[] names = new String[nameCount];
            for (int i = 0; i < nameCount; i++) {
                names[i] = stream.readUTF();
            }

            stream.close();
            // recalcAll runs only when every read before it succeeded.
            this.recalcAll();
        } catch (Exception e) {
        }
    }

    /**
     * Reads an unsigned byte count and then that many sprites, each loading itself from the
     * stream.
     */
    private static EffectSprite[] readLayers(DataInputStream stream) throws IOException {
        int count = stream.readByte() & 255;
        EffectSprite[] sprites = new EffectSprite[count];

        for (int i = 0; i < count; i++) {
            EffectSprite sprite;
            (sprite = new EffectSprite()).load(stream);
            sprites[i] = sprite;
        }

        return sprites;
    }

    /**
     * Heals one slot by a positive amount, up to its maximum, and mirrors the result into hp. Zero
     * or negative amounts, a downed leader, an absent companion and a defeated companion are all
     * ignored.
     */
    public final void heal(int amount, int slot) {
        if (amount <= 0) {
            return;
        }
        // While downed the hero takes no healing, matching restoreEnergy.
        if (slot == 0) {
            if (this.downed) {
                return;
            }
            // lastHeal records the amount actually applied: with 80 of 100 hit points, healing
            // 50 overshoots by 30, so it becomes 20.
            this.lastHeal = amount;
            this.hitPoints += amount;
            if (this.hitPoints >= this.maxHitPoints) {
                this.lastHeal -= this.hitPoints - this.maxHitPoints;
                this.hitPoints = this.maxHitPoints;
            }
            this.hp[0] = this.hitPoints;
            return;
        }
        if (this.companions[slot - 1] == null) {
            return;
        }
        if (this.companions[slot - 1].isDefeated()) {
            return;
        }
        // The companion records the amount actually applied in hitFlashMax, computed the same way
        // as lastHeal for the leader.
        this.companions[slot - 1].hitFlashMax = amount;
        this.companions[slot - 1].hitPoints += amount;
        if (this.companions[slot - 1].hitPoints >= this.companions[slot - 1].maxHitPoints) {
            this.companions[slot - 1].hitFlashMax -= this.companions[slot - 1].hitPoints - this.companions[slot - 1].maxHitPoints;
            this.companions[slot - 1].hitPoints = this.companions[slot - 1].maxHitPoints;
        }
        this.hp[slot] = this.companions[slot - 1].hitPoints;
    }

    /**
     * Restores energy to one slot, capped at its maximum, with the same skip rules as heal. The
     * leader's value is the health field, mirrored into mp[0].
     */
    public final void restoreEnergy(int amount, int slot) {
        if (amount <= 0) {
            return;
        }
        if (slot == 0) {
            if (this.downed) {
                return;
            }
            this.health += amount;
            if (this.health >= this.maxHealth) {
                this.health = this.maxHealth;
            }
            this.mp[0] = this.health;
            return;
        }
        if (this.companions[slot - 1] == null) {
            return;
        }
        if (this.companions[slot - 1].isDefeated()) {
            return;
        }
        this.companions[slot - 1].heal(amount);
        // The companion's own heal does the clamping; only the mirrored mp entry is updated
        // here.
        this.mp[slot] = this.companions[slot - 1].health;
    }

    /**
     * Heals by the slot's full maximum, which heal caps, so the slot ends full.
     */
    public final void healSlot(int actorIndex) {
        this.heal(this.maxHp[actorIndex], actorIndex);
    }

    /**
     * Restores by the slot's full energy maximum, so the slot ends full.
     */
    public final void restoreEnergySlot(int actorIndex) {
        this.restoreEnergy(this.maxMp[actorIndex], actorIndex);
    }

    /**
     * With carrying on, the hero takes the actor returned by findCollidingActor as carrier and
     * keeps it until carrying is turned off, which drops it.
     */
    public final void refreshTarget() {
        if (SceneObjects.carryingEnabled && this.carrier == null) {
            this.carrier = this.sceneObjects.findCollidingActor(this);
            return;
        }
        if (!SceneObjects.carryingEnabled) {
            this.carrier = null;
        }
    }

    /**
     * Animation at index within the battle form row.
     */
    public final ScriptValue battleAnimation(int index) {
        return this.animations[1][index];
    }

    /**
     * Picks the animation for the current form and state from the loaded table.
     */
    public final void selectAnimator() {
        this.animator = this.animations[this.form][this.state];
    }

    /**
     * Restarts the current animation on the half that matches facingRight. With 8 steps,
     * facingRight starts at 0 and ends at 4; otherwise it starts at 4 and ends at 8. With register
     * set, the sprite frames for the animation's resource are loaded first.
     */
    final void refreshFrame(boolean register) {
        if (register) {
            ActorRegistry registry;
            (registry = ActorRegistry.getInstance()).loadSprite(this.animator.resourceId, this);
        }

        this.comboEndFrame = this.animator.stepCount;
        if (this.animator.stepCount > 1) {
            // two-sided animations: the first half faces right, the second half faces left
            this.frameCounter = this.facingRight ? 0 : this.animator.stepCount >> 1;
            this.comboEndFrame = this.frameCounter + (this.animator.stepCount >> 1);
        } else {
            this.frameCounter = 0;
        }

        // frameIndex is looked up from facing and the chosen step before reset restarts playback.
        this.frameIndex = this.animator.actionAt(this.facing, this.frameCounter);
        this.reset();
    }

    /**
     * Per-tick battle bookkeeping for the party: mirrors hp, energy and rage from the actors,
     * checks for a lost battle, counts down cooldowns and timers, uses potions, applies
     * regeneration and arms the super. It runs only in the battle form, outside a super, and while
     * no event script is running.
     */
    public final void tickParty() {
        if (this.inSuper) {
            return;
        }
        if (!this.inBattleForm()) {
            return;
        }
        if (Game.eventScript != null && !Game.eventScript.isFinished()) {
            return;
        }

        // hp and mp are refreshed from the live actors first, so potion checks and regeneration
        // below read current values.
        this.hp[0] = this.hitPoints;
        this.mp[0] = this.health;
        for (int i = 0; i < this.companions.length; i++) {
            if (this.companions[i] != null) {
                this.hp[i + 1] = this.companions[i].hitPoints;
                this.mp[i + 1] = this.companions[i].health;
            }
        }

        // When downed, the loop ends early on the first standing companion; only if all are
        // absent or flagged does the battle-over branch run.
        if (this.downed) {
            int i = 0;
            while (true) {
                if (i >= this.companions.length) {
                    // nobody left standing: clear the field and run the closing script
                    this.assetsPending = true;
                    // The menu screen goes to mode 0, then every projectile leaves the front layer
                    // and is marked dead.
                    Game.battle.menuScreen.setMode(0);

                    for (int j = 0; j < this.sceneObjects.projectileCount; j++) {
                        Projectile projectile = this.sceneObjects.projectiles[j];
                        Game.frontLayer.remove(projectile);
                        projectile.alive = false;
                    }

                    for (int j = 0; j < this.sceneObjects.actorsByName.size(); j++) {
                        Unit unit;
                        if ((unit = this.sceneObjects.actors[j]) != null && unit.hostile) {
                            // Enemies lose their target, end their attack and return home to idle;
                            // summons of mode 0 are removed instead.
                            if (unit.isSummoned && unit.unitType.summonMode == 0) {
                                unit.setMarkedForRemoval(true);
                            } else if (unit.state != 7 && !unit.isDefeated() && unit.hitPoints > 0) {
                                unit.hasTarget = false;
                                unit.target = null;
                                unit.resetMoveState();
                                if (unit.attack != null) {
                                    unit.attack.end(unit);
                                    unit.attack = null;
                                }
                                unit.moveTo(unit.homeX, unit.homeY);
                                unit.state = 2;
                                unit.beginAction();
                            }
                        }
                    }

                    // The closing script named by Game.overEventName is restarted and becomes the
                    // event script, so the early return above skips later ticks until it finishes.
                    String eventName = Game.overEventName;
                    ScriptRunner runner;
                    (runner = (ScriptRunner) Game.eventMap.get(eventName)).reset();
                    runner.execute();
                    Game.eventScript = runner;
                    break;
                }
                if (this.companions[i] != null && !this.companions[i].isDefeated()) {
                    break;
                }
                i++;
            }
        }

        // Skill cooldowns and the combo timer count down by one per tick and stop at zero.
        for (int i = 0; i < this.skillCooldowns.length; i++) {
            if (this.skillCooldowns[i] > 0) {
                this.skillCooldowns[i]--;
            }
        }

        if (this.comboTimer > 0) {
            this.comboTimer--;
        }

        // Instant potions are tried first; autoUseSlowHeal acts only when no instant potion is
        // held.
        this.autoUseFastHeal();
        this.autoUseSlowHeal();

        // periodic regeneration every 16 ticks
        if ((Clock.ticks & 15) == 0) {
            // The heal runs for every slot, and heal ignores a total of 0. The regeneration
            // animation starts only while a timed amount is active, and one already running keeps
            // its remaining time.
            for (int i = 0; i < 5; i++) {
                this.heal(this.effectValues[i] + this.hpRegenBonus[i], i);
                if (this.effectValues[i] > 0) {
                    if (i == 0) {
                        this.healEffect = regenKind;
                        this.healAnimTimer = this.healAnimTimer <= 0 ? Battle.loopLength : this.healAnimTimer;
                    } else {
                        this.companions[i - 1].healEffect = regenKind;
                        this.companions[i - 1].effectTimer = this.companions[i - 1].effectTimer <= 0
                                ? Battle.loopLength : this.companions[i - 1].effectTimer;
                    }
                }

                // A timed amount lasts effectTimers beats of 16 ticks: with a timer of 5, the
                // amount is cleared right after the fifth heal.
                if (this.effectTimers[i] != 0) {
                    this.effectTimers[i]--;
                    if (this.effectTimers[i] == 0) {
                        this.effectValues[i] = 0;
                    }
                }
            }
        }

        if ((Clock.ticks & 15) == 0) {
            for (int i = 0; i < 5; i++) {
                // Energy returns on the same 16-tick beat: energyEffectValues plus the skill
                // bonus.
                this.restoreEnergy(this.energyEffectValues[i] + this.energyRegenBonus[i], i);
            }
        }

        // The super arms while the leader stands with 50 rage and some companion with 50 rage
        // fights a living target. When several qualify, activeSlot ends on the last one in index
        // order each tick. A companion that loses its target disarms the super only if it was the
        // armed one.
        if (!this.downed && this.hitPoints != 0) {
            boolean heroReady = false;
            this.rageMeters[0] = this.rage;
            if (this.rageMeters[0] >= 50) {
                heroReady = true;
            }

            for (int i = 0; i < this.companions.length; i++) {
                if (this.companions[i] != null) {
                    this.rageMeters[i + 1] = this.companions[i].rage;
                    if (this.companions[i].state != 7 && !this.companions[i].isDefeated() && this.companions[i].target != null
                            && this.companions[i].target.state != 7 && !((Unit) this.companions[i].target).isDefeated()) {
                        if (heroReady && this.rageMeters[i + 1] >= 50 && (!this.superReady || this.activeSlot != i)) {
                            this.superReady = true;
                            this.activeSlot = i;
                        }
                    } else if (this.superReady && this.activeSlot == i) {
                        this.superReady = false;
                        this.activeSlot = -1;
                    }
                }
            }
        } else if (this.superReady) {
            this.superReady = false;
            this.activeSlot = -1;
        }

        // When an attackPctTimers entry runs out, the attack bonus for that slot is zeroed and its stats are
        // recomputed once.
        for (int i = 0; i < this.attackPctTimers.length; i++) {
            if (this.attackPctTimers[i] > 0) {
                this.attackPctTimers[i]--;
                if (this.attackPctTimers[i] <= 0) {
                    this.attackPct[i] = 0;
                    this.recalcStats(i);
                }
            }
        }
    }

    /**
     * Set to 2 by startSuper.
     */
    public int superCountdown = 0;
    /**
     * Role (0 to 4) the player controls on the field; roleForms maps it to a form.
     */
    public int controlledRole = 0;
    /** Form used for each controllable role when switching back from the mount. */
    private int[] roleForms = {0, 2, 4, 3, 5};
    /**
     * Nearest hostile in range on the facing side, chosen on each act in the battle form; counter
     * stages need it to be attacking.
     */
    public Unit activeTarget;
    /**
     * Three-entry buffer, cleared whenever a basic combo starts or the state resets.
     */
    private LayerBuffer afterimageEffect;
    /**
     * Whether the tile ahead is a jump tile while the hero is not carried, updated after each
     * move; act starts a jump from it.
     */
    private boolean facingJump;
    /**
     * Slide destination in tiles from Game.tileMap.findJumpLanding, with x in the high 16 bits and
     * y in the low 16; onReset ends the slide when the hero's tile matches it.
     */
    private int targetPacked;
    /** Riding the flying mount: moves skip collision and go through Game.frontLayer. */
    boolean flying;
    /** Set by a script (setStopped) to hold the hero's input and movement. */
    boolean locked;
    /** Set with effectActive when a status effect starts (onStatus). */
    boolean effectVisible;
    /** Frame (Clock.ticks) at which the status effect started; its glow animates from there. */
    int effectStartTick;
    /** Armed by SceneObjects on the first frame of an attack with a hit box; hits count from the next. */
    boolean strikeArmed;
    /** Item effect kind 3 (Skill.applyStatEffects) copies currentState into lastState. */
    int currentState;
    int lastState;
    /** Set by a script while the hero casts a joint skill (ScriptRunner, argument 6). */
    boolean casting;
    /**
     * Distinct item ids dropped in the current battle, up to 20, counted in lootCounts by
     * recordLoot; enterBattle clears both.
     */
    short[] lootIds = new short[20];
    int auxValue;
    boolean auxFlag;
    /**
     * Step per jump frame: four steps of 10, then the remainder of the jump distance; indexed by
     * subFrame.
     */
    private int[] jumpSteps;
    /**
     * Jump frames left and the total, both from the jump distance / 10; act derives jumpDrift from
     * them.
     */
    private byte jumpFramesLeft;
    private byte jumpFrames;
    /**
     * Sideways offset added to each locked step, following the jump curve.
     */
    private int jumpDrift;
    int[] roleStats = new int[5];
    int[] roleBonus = new int[5];
    int[] roleCaps = new int[5];
    private int[] roleExtra = new int[5];
    int[] roleGrowth = new int[5];
    /**
     * Queued by the fire key when there is nothing in front to interact with: onReset then plays
     * the next combo frame as if attack were held.
     */
    private boolean autoAttack;
    /**
     * Set while a stage plays; act then blocks normal input and handleKey ignores the fire key.
     */
    boolean stageLocked;
    /**
     * True while the stage started by enterStage runs; resetState clears it.
     */
    boolean inStage;
    /**
     * Attack percent of the running stage, used by fireAttack and computeAttack; 0 means plain
     * power in computeAttack.
     */
    private int skillPowerPct = 0;
    /** Stamina cost per skill slot. */
    private short[] staminaCosts = {50, 150, 0, 0, 0, 200, 50, 100, 200, 100, 0, 300, 70, 100, 0, 0, 150, 200, 50, 80,
            120, 0, 120, 200, 50, 0, 70, 100, 0, 200};

    /**
     * Per-frame driver for the leader. It handles the attack-event key, the downed camera, death,
     * status and asset upkeep, then input (role switch, mount, skills, super, combo, jump, slide,
     * walking), then animation or jump stepping, tickParty, movement, the home position and tile
     * scripts. Each early return skips everything after it for this frame.
     */
    public final void act() {
        if (!alive) {
            return;
        }
        if (inSuper) {
            return;
        }
        GameState keys;
        // Key 0 in battle, outside dialogs and stages, runs the attack event script; the key bits
        // are cleared so the press is not seen again this frame.
        if (!Game.battle.inDialog && !Game.battle.fieldMode && inBattleForm()
                && Game.battle.session.pendingDialog == null && !stageLocked && (keys = Game.battle.keys).isPressed(0)) {
            // The script is reset, executed at once and made the current script, so the
            // tile-script check at the end of act waits for it to finish.
            ScriptRunner script = (ScriptRunner) Game.eventMap.get(Game.attackEventName);
            script.reset();
            script.execute();
            Game.currentScript = script;
            keys.keyBits = 0;
        }
        if (downed) {
            // free camera scrolling
            if (!Game.battle.inDialog && !Game.battle.fieldMode && inBattleForm()) {
                keys = Game.battle.keys;
                // Keys 10 or 4 scroll 16 pixels toward 0, and keys 12 or 6 scroll 16 pixels the
                // other way.
                if (keys.isPressed(10) || keys.isPressed(4)) {
                    Game.battle.scrollOffset -= 16;
                    if (Game.battle.scrollOffset < 0) {
                        Game.battle.scrollOffset = 0;
                    }
                } else if (keys.isPressed(12) || keys.isPressed(6)) {
                    Game.battle.scrollOffset += 16;
                    // Clamp so a 240-pixel-wide view never scrolls past the right of the map; a
                    // map narrower than 240 gives a negative limit.
                    if (Game.battle.scrollOffset >= Game.tileMap.mapWidth - 240) {
                        Game.battle.scrollOffset = Game.tileMap.mapWidth - 240;
                    }
                }
            }
            return;
        }
        // A leader at 0 or fewer hit points dies here and does nothing else this frame.
        if (hitPoints <= 0) {
            die();
            return;
        }
        if (statusEffect != null) {
            statusEffect.update(this);
        }
        if (skillEffect != null) {
            skillEffect.enabled = true;
        }
        // loadAssets does its work only while assetsPending is set.
        loadAssets();
        // A suspended or frozen session, or a script lock, skips input and movement but not the
        // upkeep above.
        if (Game.battle.session.suspended || Game.battle.session.frozen) {
            return;
        }
        if (locked) {
            return;
        }
        // break input ends input handling for the frame; animation, tickParty and movement below
        // still run.
        input:
        {
            if (!Game.battle.inDialog && !stageLocked) {
                if (Game.battle.session.pendingDialog == null) {
                    keys = Game.battle.keys;
                    if (Game.battle.fieldMode && keys.isPressed(1) && !isMounted()) {
                        if (!inGodsDomain) {
                            int nextHero = -1;
                            // Search the slots after the current one for the next companion: each
                            // slot maps to companions[slot - 1], so role 0 is the hero alone and roles
                            // 1 to 4 are companions.
                            for (int slot = controlledRole + 1; slot < 5; slot++) {
                                if (companions[slot - 1] != null) {
                                    nextHero = slot;
                                    break;
                                }
                            }
                            // With no companion after the current role, a companion role wraps
                            // back to the leader. From role 3 with only companions[0] and
                            // companions[2] present, the search finds nothing after 3 and returns
                            // to 0; from role 0 with no companions nothing changes.
                            if (nextHero == -1 && controlledRole > 0) {
                                nextHero = 0;
                            }
                            if (nextHero != -1) {
                                setControlMode(nextHero);
                            }
                        } else {
                            ScriptRunner script = (ScriptRunner) Game.eventMap.get("changeActor");
                            script.reset();
                            script.execute();
                            Game.currentScript = script;
                        }
                        keys.keyBits = 0;
                    } else if (Game.battle.fieldMode && keys.isPressed(15)) {
                        // Mount key. flightStatus 0 shows that flight is off; 2 without
                        // SmsScreen.hasDragonFly offers a choice handled as message action 20 with
                        // menu SMS type 8. The gods' domain and sneaking refuse; otherwise the key
                        // toggles between the mount (6) and the role's form (-1).
                        if (Game.battle.session.flightStatus == 0) {
                            Game.battle.messageBox.showString("{驭龙飞行}功能未开启");
                        } else if (!SmsScreen.hasDragonFly && Game.battle.session.flightStatus == 2) {
                            Game.battle.messageBox.action = 20;
                            Game.battle.messageBox.showChoice("您还未开启{驭龙飞行}，是否立刻开启？".toCharArray());
                            Game.menu.smsType = 8;
                        } else if (inGodsDomain) {
                            Game.battle.messageBox.showString("神之领地中无法召唤坐骑");
                        } else if (sneaking) {
                            Game.battle.messageBox.showString("潜入过程中不能召唤坐骑");
                        } else {
                            setState(isMounted() ? -1 : 6);
                            keys.keyBits = 0;
                        }
                    } else if (state != 6 && state != 9 && state != 5 && alive) {
                        if (!Game.battle.fieldMode && inBattleForm()) {
                            activeTarget = null;
                            int siblingCount = SceneObjects.getInstance().actorsByName.size();
                            for (int i = 0; i < siblingCount; i++) {
                                Unit candidate = SceneObjects.getInstance().actors[i];
                                // A candidate counts when it is hostile, not action-blocked unless
                                // its team is nonzero, in range, and on the side facingRight
                                // points to: with facingRight set, at or below the hero's x,
                                // otherwise at or above it. Of those, the one with the smallest x
                                // distance wins.
                                if (candidate.hostile && (!candidate.actionBlocked || candidate.unitType.team != 0)
                                        && isInRange(candidate)
                                        && (!facingRight || posX >= candidate.posX)
                                        && (facingRight || posX <= candidate.posX)) {
                                    if (activeTarget == null) {
                                        activeTarget = candidate;
                                    } else if (isInRange(candidate)) {
                                        int distCur = Math.abs(activeTarget.posX - posX);
                                        int distNew = Math.abs(candidate.posX - posX);
                                        if (distNew < distCur) {
                                            activeTarget = candidate;
                                        }
                                    }
                                }
                            }
                            // Skills start only from states 0, 4, 1 and 2.
                            if (state == 0 || state == 4 || state == 1 || state == 2) {
                                // A skill needs its key down, a nonzero level in skillLevels
                                // and a cooldown of zero. Key 1 uses skill 0, key 3 skill 1, key 7
                                // skill 5.
                                boolean atkStimulus = keys.isPressed(1)
                                        && skillLevels[0] != 0 && skillCooldowns[0] == 0;
                                boolean pickStimulus = keys.isPressed(3)
                                        && skillLevels[1] != 0 && skillCooldowns[1] == 0;
                                boolean throwStimulus = keys.isPressed(7)
                                        && skillLevels[5] != 0 && skillCooldowns[5] == 0;
                                if (atkStimulus || pickStimulus || throwStimulus) {
                                    level = 0;
                                    // All stamina checks run before any stage starts, so a short
                                    // stamina bar shows the tip and nothing fires. staminaCosts is
                                    // indexed by skill id, not by stage number.
                                    if (atkStimulus && staminaCosts[0] > health) {
                                        Game.battle.messageBox.showHint("体力不足".toCharArray());
                                        break input;
                                    }
                                    if (pickStimulus && staminaCosts[1] > health) {
                                        Game.battle.messageBox.showHint("体力不足".toCharArray());
                                        break input;
                                    }
                                    if (throwStimulus && staminaCosts[5] > health) {
                                        Game.battle.messageBox.showHint("体力不足".toCharArray());
                                        break input;
                                    }
                                    // Priority when several keys are down: skill 0, then skill 1,
                                    // then skill 5, which become stages 0, 1 and 2.
                                    if (atkStimulus) {
                                        enterStage(0);
                                        break input;
                                    }
                                    if (pickStimulus) {
                                        enterStage(1);
                                        break input;
                                    }
                                    if (throwStimulus) {
                                        enterStage(2);
                                    }
                                    break input;
                                }
                            }
                            // The super attack needs the superReady flag, which startSuper clears, so
                            // one charge gives one super.
                            if (keys.isPressed(9) && superReady) {
                                startSuper();
                                break input;
                            }
                            // Attack keys. From any state but 0, a counter (stage 3) is taken when
                            // the target is in state 5 or 3 with an enabled attack and comboTimer
                            // is 0; otherwise the basic combo starts in state 0. In state 0
                            // nothing happens here, because onReset continues the combo while the
                            // key is held.
                            if (keys.isPressed(5) || keys.isPressed(14)) {
                                level = 0;
                                if (state != 0) {
                                    if (activeTarget != null && comboTimer == 0
                                            && (activeTarget.state == 5 || activeTarget.state == 3)
                                            && activeTarget.attack != null
                                            && activeTarget.attack.enabled) {
                                        enterStage(3);
                                        break input;
                                    }
                                    skillPowerPct = 0;
                                    autoAttack = false;
                                    state = 0;
                                    facing = facingRight ? 2 : 3;
                                    selectAnimator();
                                    if (afterimageEffect == null) {
                                        afterimageEffect = new LayerBuffer(3);
                                    }
                                    afterimageEffect.clear();
                                    break input;
                                }
                            }
                        }
                        // Movement is skipped while attacking (state 0) or hurt (state 4).
                        if (state != 0 && state != 4) {
                            // Standing on a ledge starts a jump in state 6. cdRem packs a count
                            // and a remainder: jumpFramesLeft gets cdRem / 10 and the fifth step gets
                            // cdRem % 10. For example, 37 gives jumpFramesLeft 3 and last step 7.
                            if (state != 6 && facingJump) {
                                int cdRem = Game.tileMap.getJumpDistance();
                                state = 6;
                                selectAnimator();
                                refreshFrame(true);
                                restart();
                                animator.applyFrameEvent(this);
                                jumpFramesLeft = (byte) (cdRem / 10);
                                jumpFrames = jumpFramesLeft;
                                // jumpSteps has one entry per frame up to lastFrame; only the
                                // first five are filled, so later frames step 0.
                                jumpSteps = new int[lastFrame + 1];
                                jumpSteps[0] = 10;
                                jumpSteps[1] = 10;
                                jumpSteps[2] = 10;
                                jumpSteps[3] = 10;
                                jumpSteps[4] = cdRem % 10;
                                speed = jumpSteps[0];
                                attackLocked = true;
                            } else if (state != 9 && facingSlide) {
                                targetPacked = Game.tileMap.findJumpLanding();
                                state = 9;
                                selectAnimator();
                                refreshFrame(true);
                                restart();
                                animator.applyFrameEvent(this);
                                attackLocked = true;
                            } else if (!keys.isPressed(11) && !keys.isPressed(2)) {
                                if (keys.isPressed(13) || keys.isPressed(8)) {
                                    level = 0;
                                    applyDirection(1, 1);
                                } else if (!keys.isPressed(10) && !keys.isPressed(4)) {
                                    if (keys.isPressed(12) || keys.isPressed(6)) {
                                        level = 0;
                                        applyDirection(1, 3);
                                    } else if (state == 2) {
                                        keys.keyBits = 0;
                                    } else if (!keys.isPressed(11) && !keys.isPressed(2) && !keys.isPressed(13)
                                            && !keys.isPressed(8) && !keys.isPressed(10) && !keys.isPressed(4)
                                            && !keys.isPressed(12) && !keys.isPressed(6)) {
                                        state = 2;
                                        selectAnimator();
                                        keys.keyBits = 0;
                                    }
                                } else {
                                    level = 0;
                                    applyDirection(1, 2);
                                }
                            } else {
                                level = 0;
                                applyDirection(1, 0);
                            }
                        }
                    }
                }
            } else if (inStage && stage == 0
                    && (Game.battle.keys.isPressed(1) || Game.battle.keys.isPressed(5) || Game.battle.keys.isPressed(14))
                    && activeTarget != null && comboTimer == 0
                    && (activeTarget.state == 5 || activeTarget.state == 3)
                    && activeTarget.attack != null && activeTarget.attack.enabled) {
                enterStage(5);
                return;
            }
        }

        // Without an animator the hero steps through a jump: speed comes from jumpSteps at the
        // remapped subFrame, and jumpDrift bends the path.
        if (animator != null) {
            animator.applyFrameEvent(this);
        } else {
            // no animation: step along the fall/slide sequence
            int step = 0;
            this.speed = 0;
            // Drift per frame for the rising and the falling end of the jump; only facings 2 and 3
            // use it.
            int[] moveCosts = { -5, -10, -20 };
            int[] multiHitCosts = { 5, 10, 20 };
            // hitTier is half of jumpFrames, rounded down, one less when jumpFrames is odd, and
            // capped at 3. For example, jumpFrames 5 gives 2 - 1 = 1.
            int hitTier = (jumpFrames >> 1);
            if ((jumpFrames & 1) == 1) hitTier--;
            if (hitTier >= 3) hitTier = 3;
            // Drift applies only while Game.hero faces 2 or 3. With jumpFrames 6 (hitTier 3), the
            // first three frames drift -5, -10 and -20, the middle frame none, and the frames with
            // 2, 1 and 0 left drift 20, 10 and 5.
            int hitDist = jumpFrames - jumpFramesLeft;
            jumpDrift = 0;
            int currentMoveKey = Game.hero.facing;
            if (currentMoveKey == 2 || currentMoveKey == 3) {
                if (hitDist < hitTier) {
                    jumpDrift = moveCosts[hitDist];
                } else if (jumpFramesLeft < hitTier && jumpFramesLeft >= 0) {
                    jumpDrift = multiHitCosts[jumpFramesLeft];
                }
            }
            // Stance 3 is remapped by frames left: three or more go to 1, two to 2, one to 3. The
            // step lookup then reads that jumpSteps entry.
            if (subFrame == 3) {
                if (jumpFramesLeft >= 3) {
                    subFrame = 1;
                } else if (jumpFramesLeft == 2) {
                    subFrame = 2;
                } else if (jumpFramesLeft == 1) {
                    subFrame = 3;
                }
            }
            // jumpFramesLeft counts down after drift and stance are chosen, so the first frame
            // sees the full count.
            jumpFramesLeft--;
            if (subFrame < jumpSteps.length) {
                step = jumpSteps[subFrame];
            }
            this.speed = step;
        }
        tickParty();
        move:
        {
            // A scripted path wins over a busy step, which wins over free movement; each of them
            // refreshes the view.
            if (pathActive) {
                advancePath(flying, false);
                Game.battle.refreshView();
            } else if (busy) {
                animator.applyFrameEvent(this);
                stepPath(flying, false);
                Game.battle.refreshView();
            } else if (speed != 0 || isCarried()) {
                // A locked move skips the collision check: it goes the main step along the facing
                // plus the jumpDrift drift on the other axis.
                if (attackLocked) {
                    int dir = facing;
                    int step = speed;
                    int secondary = jumpDrift;
                    targetX = posX;
                    targetY = posY;
                    // Facings 0 and 1 move along y and drift along x; 2 and 3 move along x and
                    // drift along y. Facing 3 with speed 10 and drift -5 goes 10 toward larger x
                    // and 5 toward smaller y.
                    switch (dir) {
                        case 0:
                            targetY -= step;
                            targetX += secondary;
                            break;
                        case 1:
                            targetY += step;
                            targetX += secondary;
                            break;
                        case 2:
                            targetX -= step;
                            targetY += secondary;
                            break;
                        case 3:
                            targetX += step;
                            targetY += secondary;
                            break;
                        default:
                            break;
                    }
                    moveTo(targetX, targetY);
                } else {
                    // Flying skips resolveMove and always goes through moveActor.
                    if (flying) {
                        offsetTarget(this, facing, speed);
                    } else {
                        offsetTarget(this, facing, speed);
                        // When blocked and the target equals the current position, nothing moves.
                        // Otherwise moveTo snaps to the target and moveActor is skipped.
                        if (!sceneObjects.resolveMove(this, targetX, targetY)) {
                            if (posX == targetX && posY == targetY) {
                                break move;
                            }
                            moveTo(targetX, targetY);
                            break move;
                        }
                    }
                    Game.tileMap.moveActor(this, facing, posX, posY, targetX, targetY, false, false);
                }
                // The tile checks after each move feed the next frame's jump or slide start.
                facingJump = Game.tileMap.isFacingJumpTile() && !isCarried();
                facingSlide = Game.tileMap.isFacingExitTile();
                Game.battle.refreshView();
            }
        }

        // As Unit.act does: outside a cut-in the resting position follows the hero, since
        // isInRange and the AI measure the hero by homeX/homeY.
        if (!Game.battle.inCombat) {
            setHome(posX, posY);
        }
        if (!Game.battle.fieldMode) {
            Game.battle.refreshView();
        }
        // The carrier is paused while carrying the hero unless the camera is locked; the
        // tile-script branch below releases it again.
        if (isCarried() && !Game.battle.cameraLocked) {
            carrier.paused = true;
        }
        tickEffect();
        // Outside the battle form, when no script is running, the tile object script under the
        // hero (or under its carrier) starts; if it finishes within execute it is cleared at once.
        if (!inBattleForm() && (Game.currentScript == null || Game.currentScript.isFinished())) {
            if (isCarried()) {
                carrier.paused = false;
            }
            int cx = posX, cy = posY;
            if (isCarried()) {
                cx = carrier.posX;
                cy = carrier.posY;
            }
            ScriptRunner script = Game.tileMap.getObject(cx, cy);
            if (script != null) {
                script.reset();
                Game.currentScript = script;
                script.execute();
                if (Game.currentScript.isFinished()) {
                    Game.currentScript = null;
                }
            }
        }
    }

    /**
     * Advances the leader's animation unless, in the battle form, the battle is busy or a message
     * box is open. When the sub-frame changes, the animator's frame effect id, if 0 or more, is
     * passed to the battle.
     */
    public final void update() {
        if (!Game.battle.busy && !Game.battle.messageBox.isOpen() || !inBattleForm()) {
            if (!alive) {
                return;
            }
            int before = subFrame;
            advance();
            if (before != subFrame) {
                int id = animator.frameEffect(frameCounter, subFrame);
                if (id >= 0) {
                    Game.battle.setEffect(id);
                }
            }
        }
    }

    /**
     * Handles the end of an animation run. States 4, 5 and 6 fall back to idle; a slide ends on
     * its landing tile or repeats; other non-attack states loop; state 0 continues a super, a
     * stage or a held combo.
     */
    final void onReset() {
        if (state == 4 || state == 5 || state == 6) {
            state = 2;
            selectAnimator();
            stageLocked = false;
            attackLocked = false;
            facingJump = false;
        } else if (state == 9) {
            // Unpacks tile coordinates: 0x00050003 gives tile (5, 3), reached when posX / 16 is 5
            // and posY / 16 is 3.
            int destX = targetPacked >> 16 & 0xffff;
            int destY = targetPacked & 0xffff;
            if (posX >> 4 == destX && posY >> 4 == destY) {
                state = 2;
                selectAnimator();
                attackLocked = false;
                facingSlide = false;
            } else {
                restart();
            }
        } else if (state != 0) {
            restart();
        } else {
            if (inSuper) {
                reset();
                animator.applyFrameEvent(this);
                return;
            }
            skillEffect = null;
            if (inStage) {
                // Stages 0, 3 and 5 chain straight into stage 6. Other stages play frames up
                // to comboEndFrame and then reset.
                if (stage != 0 && stage != 3 && stage != 5) {
                    frameCounter++;
                    if (frameCounter >= comboEndFrame) {
                        resetState();
                    } else {
                        frameIndex = animator.actionAt(facing, frameCounter);
                        restart();
                        animator.applyFrameEvent(this);
                    }
                } else {
                    enterStage(6);
                }
            } else {
                GameState keys = Game.battle.keys;
                // Holding attack (or a queued autoAttack) moves to the next combo frame. Past
                // comboEndFrame the frame is refreshed instead of reset.
                if (keys.isPressed(5) || keys.isPressed(14) || autoAttack) {
                    autoAttack = false;
                    frameCounter++;
                    if (frameCounter >= comboEndFrame) {
                        // Past the end, the combo restarts from the first frame of the current
                        // half instead of stopping.
                        refreshFrame(false);
                    } else {
                        frameIndex = animator.actionAt(facing, frameCounter);
                        restart();
                        animator.applyFrameEvent(this);
                    }
                } else {
                    resetState();
                }
            }
        }
    }

    /**
     * Returns the hero to idle after a stage or combo: clears the afterimages, removes the stage
     * sprite, rewinds the frame counter, disarms strikes, clears the battle effect, drops the
     * stage and movement locks, and discards pending key bits.
     */
    private void resetState() {
        if (afterimageEffect != null) {
            afterimageEffect.clear();
        }
        if (currentStage != null) {
            currentStage.remove();
            currentStage = null;
        }
        frameCounter = 0;
        strikeArmed = false;
        Game.battle.setEffect(0);
        state = 2;
        selectAnimator();
        stageLocked = false;
        inStage = false;
        attackLocked = false;
        facingJump = false;
        Game.battle.keys.keyBits = 0;
    }

    /**
     * Changes form. Command 6 summons the mount. Leaving the mount for any form other than 1 first
     * checks the landing spot and a passable tile, and silently refuses if either check does not
     * pass. -1 means the controlled role's field form. Asking for the current form does nothing.
     */
    public final void setState(int cmd) {
        if (form == cmd) {
            return;
        }
        // Command 6 summons the mount: it resets the role to 0, sets the script variable and turns
        // on flying so movement skips collision.
        if (cmd == 6) {
            controlledRole = 0;
            Game.setStat("控制", 0);
            // The hero is taken off its current layer before flying is set, so moveTo then places
            // it on the front layer.
            removeFromQueue();
            onUpperLayer = false;
            flying = true;
            moveTo(posX, posY);
            createMount();
        }
        if (isMounted()) {
            if (cmd != 1) {
                // dismounting is refused while the landing spot is blocked
                SceneObjects scene = SceneObjects.getInstance();
                int curX = posX;
                int curY = posY;
                Hero leader = Game.hero;
                if (leader.facing <= 1) {
                    scene.scratchRect.set(leader.posX - 5, leader.posY, curX + 5, curY);
                } else {
                    scene.scratchRect.set(leader.posX, leader.posY - 4, curX, curY + 4);
                }
                // A unit is checked only when it is active, not both solid and hostile, not both
                // solid and passable, and either passable or without zones. A non-solid unit
                // blocks when its body contains the spot; a solid one blocks when a 10-by-8 box
                // around it meets the rectangle between Game.hero and the spot.
                boolean safe = true;
                int objectIndex = 0;
                while (objectIndex < scene.objectCount) {
                    ActorNode obj = scene.objects[objectIndex];
                    if (obj.ready) {
                        obj.getBodyBox(scene.tempRect);
                        scene.tempRect.translate(obj.posX, obj.posY);
                        if (scene.tempRect.contains(curX, curY)) {
                            safe = false;
                            break;
                        }
                    }
                    objectIndex++;
                }
                if (safe) {
                    int teamCount = scene.actorsByName.size();
                    for (int unitIndex = 0; unitIndex < teamCount; unitIndex++) {
                        Unit other = scene.actors[unitIndex];
                        if ((!other.hostile || !other.solid)
                                && (!other.unitType.canPass || !other.solid)
                                && other.active) {
                            if (other.unitType.canPass || other.unitType.zones.length == 0) {
                                if (!other.solid) {
                                    other.getBodyBox(scene.tempRect);
                                    scene.tempRect.translate(other.posX, other.posY);
                                    if (scene.tempRect.contains(curX, curY)) {
                                        safe = false;
                                        break;
                                    }
                                } else {
                                    scene.tempRect.set(other.posX - 5, other.posY - 4, other.posX + 5, other.posY + 4);
                                    if (scene.scratchRect.intersects(scene.tempRect)) {
                                        safe = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!safe) {
                    return;
                }
            }
            // Form 1 leaves the mount unconditionally; other forms need a passable tile under the
            // hero. removeFromQueue runs while flying is still set, so the hero leaves the front
            // layer, and moveTo then places it on the main layer.
            if (cmd == 1 || Game.tileMap.isPassable(posX >> 4, posY >> 4)) {
                mount.unload();
                mount = null;
                removeFromQueue();
                flying = false;
                moveTo(posX, posY);
            } else {
                return;
            }
        }
        if (cmd == -1) {
            // Going back to the form for controlledRole; an inactive role falls back to role 0.
            // roleForms has five entries, one per role 0 to 4.
            if (form == roleForms[controlledRole]) {
                return;
            }
            if (!isRoleActive(controlledRole)) {
                controlledRole = 0;
            }
            cmd = roleForms[controlledRole];
        }
        // When the old form's battle animation is not of kind 3, the hero lets go of its carrier.
        if (animations[form][1].kind != 3) {
            Game.hero.clearAttachment();
            carrier = null;
        }
        form = cmd;
        needsUpdate = false;
        selectAnimator();
    }

    /** Lets go of the actor that carries the hero (carrier), as a form change ends the ride. */
    final void clearAttachment() {
        if (carrier != null) {
            carrier.paused = false;
        }
    }

    /**
     * True only in state 0, the attack state, and in any form other than 0.
     */
    public final boolean isStriking() {
        if (form == 0) {
            return false;
        }
        if (state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts the joint super with the armed companion. The companion's target must be a living
     * unit (kind 1) that is not action-blocked unless its team is nonzero. Script stats record the
     * facings and the partner, both rage meters are emptied, and the superStart script becomes the
     * current script.
     */
    public final void startSuper() {
        if (companions[activeSlot].target == null || companions[activeSlot].target.kind != 1) {
            return;
        }
        Unit target = (Unit) companions[activeSlot].target;
        if (target == null) {
            return;
        }
        if (target.state == 7 || target.isDefeated() || target.hitPoints <= 0) {
            return;
        }
        if (target.actionBlocked && (target.unitType == null || target.unitType.team == 0)) {
            return;
        }
        // Slot activeSlot + 1 in rageMeters belongs to that companion and slot 0 to the hero;
        // both meters are reset to zero when the super starts.
        superCountdown = 2;
        Game.setStat("主角向左", facingRight ? 0 : 1);
        Game.setStat("同伴是", activeSlot);
        Game.setStat("同伴向左", companions[activeSlot].facingLeft ? 0 : 1);
        inSuper = true;
        superReady = false;
        rageMeters[activeSlot + 1] = 0;
        rageMeters[0] = 0;
        rage = 0;
        companions[activeSlot].rage = 0;
        ScriptRunner script = (ScriptRunner) Game.eventMap.get("superStart");
        script.reset();
        script.execute();
        Game.currentScript = script;
    }

    /**
     * Ends the super's effect on the scene: blocked active actors get their movement state reset,
     * then the superEnd script becomes the current script; endTurn handles the party side.
     */
    public static void endSuper() {
        SceneObjects scene = SceneObjects.getInstance();
        for (int i = 0; i < scene.actorsByName.size(); i++) {
            Unit actor = scene.actors[i];
            if (actor.active && actor.actionBlocked) {
                actor.resetMoveState();
            }
        }
        ScriptRunner script = (ScriptRunner) Game.eventMap.get("superEnd");
        script.reset();
        script.execute();
        Game.currentScript = script;
    }

	/**
	 * Mount sprite, created by createMount; paint draws it while the form is 6.
	 */
	Sprite mount;
	/**
	 * Mount animation frame, 0 to 3, advanced once per paint.
	 */
	private int mountFrame;
	Controller arrowAsset = new Controller();
	SpriteData attackAsset = new SpriteData();
	public Controller controller;
	/**
	 * Unit type id per slot, 1 to 5. enterBattle loads companion sprites as role<id>.dat, and
	 * companionSlotOf maps ids back to companion slots.
	 */
	private int[] roleUnitIds = {1, 2, 3, 4, 5};
	private int[] roleCounters = new int[5];
	private int[] roleTotals = new int[5];
	int[] roleOrder = new int[5];
	private int[] companionStates = new int[4];
	/**
	 * Instant potion in use: the first of item ids 0 and 1 that the bag holds, chosen by
	 * updateQuickSlots.
	 */
	Skill fastHealPotion;
	private ActorRegistry configTable = ActorRegistry.getInstance();
	private int missTimer;
	/**
	 * Effect type per skill. The low nibble is the main effect kind and the high nibble the extra
	 * attack effect passed to createSkillEffect: 58 is main 10 with extra 3, and 26 is main 10
	 * with extra 1. recalcSkillBonuses compares the whole byte, so only values 0 to 9 add a bonus.
	 */
	private byte[] effectTypes = {107, 10, 3, 9, 0, 26, 10, 106, 12, 42, 3, 58, 106, 10, 5, 2, 26, 10, 106, 10, 13, 4, 26, 58,
			106, 2, 10, 58, 1, 10};
	/**
	 * Cooldown in ticks per skill, copied into skillCooldowns when the skill is used.
	 */
	final short[] cooldownLengths = {30, 60, 0, 0, 0, 150, 20, 20, 150, 50, 0, 100, 30, 50, 0, 0, 100, 150, 30, 30, 100, 0, 100,
			150, 30, 0, 50, 70, 0, 100};

	/**
	 * Closes a super: puts the hero and the partner back on the field, ends the turn through the
	 * battle, restores or removes the scene's other actors, and disarms activeSlot.
	 */
	public final void endTurn() {
		inSuper = false;
		Game.battle.refreshPending = false;
		Unit partner = companions[activeSlot];
		int targetPy = homeY;
		int targetPx = homeX;
		// Step 80 pixels ahead of the facing side, clamped to 0..Game.tileMap.width.
		targetPx += (facingRight ? 80 : -80);
		if (targetPx < 0) {
			targetPx = 0;
		} else if (targetPx > Game.tileMap.mapWidth) targetPx = Game.tileMap.mapWidth;
		moveTo(targetPx, targetPy);
		downed = false;
		resetState();
		// Partners 2 and 3 step 80 pixels away from their home; partners 0 and 1 return home and
		// take savedDirection.
		if (activeSlot != 0 && activeSlot != 1) {
			targetPx = partner.homeX;
			targetPy = partner.homeY;
			targetPx += (partner.facingLeft ? 80 : -80);
			if (targetPx < 0) {
				targetPx = 0;
			} else if (targetPx > Game.tileMap.mapWidth) targetPx = Game.tileMap.mapWidth;
			partner.moveTo(targetPx, targetPy);
			partner.dashing = false;
			partner.state = 2;
			partner.beginAction();
		} else {
			partner.moveTo(partner.homeX, partner.homeY);
			partner.facing = savedDirection;
			partner.facingLeft = (partner.facing == 2);
			partner.dashing = false;
			partner.state = 2;
			partner.beginAction();
		}
		Game.battle.resetTurn();
		Game.battle.advanceTurn();
		SceneObjects objects = SceneObjects.getInstance();
		Unit other;
		for (int i = 0; i < objects.actorsByName.size(); i++) {
			if ((other = objects.actors[i]) != null) {
				// Summons of mode 0 are removed. Other actors become active again and, unless dead
				// or defeated, go idle; the partner's target also returns home.
				if (other.isSummoned && other.unitType.summonMode == 0) {
					other.setMarkedForRemoval(true);
				} else {
					if (!other.active) { other.active = true; other.addToQueue(); }
					if (other == Game.hero.companions[Game.hero.activeSlot].target) {
						other.moveTo(other.homeX, other.homeY);
					}
					if (other.state != 7 && !other.isDefeated() && other.health > 0) {
						other.state = 2;
						other.beginAction();
					}
				}
			}
		}
		activeSlot = -1;
		level = 0;
	}

	/**
	 * Starts stage newStage from effectsArr. It locks input, takes the stage's animation and
	 * attack, and for skill stages charges cooldown and stamina and sets the attack percent. A
	 * negative stage is ignored.
	 */
	public final void enterStage(int newStage) {
		if (newStage < 0) return;
		stage = newStage;
		currentStage = effectsArr[newStage];
		autoAttack = false;
		inStage = true;
		stageLocked = true;
		state = 0;
		currentStage.apply();
		skillEffect = currentStage.attack;
		skillPowerPct = 0;
		// номер навыка для каждой стадии, -1 — без навыка
		int[] stageComboData = {0, 1, 5, -1, -1, -1, -1};
		// Stages 0, 1 and 2 use skills 0, 1 and 5; stages 3 to 6 use none.
		if (newStage < stageComboData.length && stageComboData[newStage] != -1) {
			int idx = stageComboData[newStage];
			skillCooldowns[idx] = cooldownLengths[idx];
			loseHealth(staminaCosts[idx]);
			// Three amount entries per skill; skillLevels[idx] is the current rank, 1..3, so rank 2
			// of skill 1 reads effectAmounts[4]. A rank of 0 would read the entry before the skill's
			// own.
			int skillRef = idx * 3 + skillLevels[idx] - 1;
			// The low 16 bits of an amount entry are the attack percentage, the high 16 bits the
			// effect argument.
			skillPowerPct = effectAmounts[skillRef] & 65535;
			// The stage's own attack wins; only a null one or one of type 0 is replaced. For rank
			// 2 of skill 5, entry 16 holds 4 << 16 | 200: the attack runs at 200%, and effect type
			// 26 has extra kind 1, so the created effect gets chance 40.
			if (skillEffect == null || skillEffect.type == 0) {
				skillEffect = createSkillEffect(effectTypes[idx] >> 4 & 15, effectAmounts[skillRef] >> 16 & 65535);
			}
		}
		if (newStage == 3 || newStage == 5) {
			int skillSlot;
			if ((skillSlot = skillLevels[0]) > 0) {
				// For stages 3 and 5 the whole amount entry, not only its low half, becomes the
				// attack percentage.
				skillPowerPct = effectAmounts[skillSlot - 1];
			}
			// A counter blocks the next counter for 22 ticks. Rank 2 of skill 0 reads entry 1, so
			// the counter hits at 200%.
			comboTimer = 22;
		} else if (newStage == 4) {
			// Stage 4 always hits at 150%.
			skillPowerPct = 150;
		}
		animator = currentStage.animation;
		facing = facingRight ? 2 : 3;
		refreshFrame(true);
		animator.applyFrameEvent(this);
	}

	/**
	 * Launches the leader's shot with the current skill effect. Direction 0 adds an arrow unit
	 * built from attackAsset at the hero's position. Any other value adds a projectile from
	 * arrowAsset, 80 pixels along x on the side facingRight selects and 55 pixels up, aimed at
	 * activeTarget.
	 */
	public final void fireAttack(int direction) {
		Unit arrow;
		if (direction == 0) {
			SpriteData attackSprite = attackAsset;
			(arrow = new Unit()).setUnitType(attackSprite);
			arrow.setRespawns(false);
			arrow.label = "attackArrow" + Game.randomInt(0, 1000);
			arrow.attack = skillEffect;
			// skillPowerPct is a percentage: power 40 with skillPowerPct 150 gives 60.
			arrow.power = power * skillPowerPct / 100;
			arrow.facing = facingRight ? 2 : 3;
			arrow.isSummoned = true;
			arrow.summoner = this;
			arrow.flagged = true;
			arrow.state = 2;
			arrow.beginAction();
			arrow.changeDirection();
			arrow.moveTo(posX, posY);
			sceneObjects.addActor(arrow);
		} else {
			Controller arrowAsset = this.arrowAsset;
			Projectile shot;
			(shot = new Projectile()).init(arrowAsset);
			shot.power = power * skillPowerPct / 100;
			shot.animator = arrowAsset.flightAnimation;
			shot.facing = facingRight ? 2 : 3;
			shot.beginAction();
			sceneObjects.addProjectile(shot);
			shot.posX = facingRight ? posX - 80 : posX + 80;
			shot.posY = posY - 55;
			shot.shooter = this;
			shot.mirrored = true;
			shot.config.hitEffect = skillEffect;
			shot.place(shot);
			shot.target = activeTarget;
		}
	}

	/**
	 * Creates the companion unit for slot i if none exists: visible, kind 3, no respawn, and
	 * inactive until enterBattle places it.
	 */
	private void createCompanion(int i) {
		if (companions[i] != null) return;
		companions[i] = new Unit();
		companions[i].label = characterNames[i + 1] + "(\u6218)";
		companions[i].hidden = false;
		companions[i].kind = 3;
		companions[i].setRespawns(false);
		companions[i].active = false;
	}

	/**
	 * Adds or removes the companion for roleId and returns its name, or null when the role is
	 * unknown or already in the requested state. Enabling equips starting or listed gear, raises
	 * the level and learns reachable skills; disabling unloads the unit and, with data "ON", also
	 * strips its gear.
	 */
	public final String setCompanion(boolean enable, int roleId, int level, String data) {
		int slotIndex;
		if ((slotIndex = companionSlotOf(roleId)) < 0) return null;
		boolean isOn;
		// Bit slotIndex of flags records whether that companion is active; asking for the state it
		// already has is a no-op and returns null without touching equipment or characterNames.
		if ((isOn = (flags >> slotIndex & 1) == 1) == enable) return null;
		if (enable) {
			createCompanion(slotIndex);
			int rowIndex = slotIndex + 1;
			boolean hadNewGear = Game.hero.gotNewGear;
			for (int col = 0; col < 6; col++) {
				Skill gear;
				if ((gear = equipment[rowIndex][col]) == null && col == 0) {
					// startWeapons and startArmors are indexed by row here and their values are
					// passed to Game.getItem as item ids: the default gear of columns 0 and 1.
					Item weapon = Game.getItem((short)startWeapons[rowIndex]);
					equipment[rowIndex][0] = new Skill(weapon);
					equipment[rowIndex][0].equipToSlot(rowIndex);
					addItem(equipment[rowIndex][0]);
				} else if (gear == null && col == 1) {
					Item armor = Game.getItem((short)startArmors[rowIndex]);
					equipment[rowIndex][1] = new Skill(armor);
					equipment[rowIndex][1].equipToSlot(rowIndex);
					addItem(equipment[rowIndex][1]);
				} else if (gear != null) {
					gear.unequipFromSlot(rowIndex);
					gear.equipToSlot(rowIndex);
				}
			}
			recalcStats(rowIndex);
			// Equipping and recalculating stats may set Game.hero.gotNewGear; it is cleared again
			// only when it was false beforehand, so this call leaves it no more set than it
			// was.
			if (!hadNewGear) Game.hero.gotNewGear = false;
			// level -1 means one above the leader, and 0 keeps the current level. With the leader
			// at 12, -1 takes a level 1 companion up 12 levels, to 13.
			if (level == -1) {level = levels[0] + 1;}
			if (level != 0 && level > levels[rowIndex]) {
				// Progress is reset before the raise, so the companion starts its new level at 0.
				expProgress[rowIndex] = 0L;
				raiseLevels(level - levels[rowIndex], rowIndex);
			}
			if (data != null && !data.equals("")) {
				// data lists item ids separated by |, each equipped into the column its equip slot
				// selects.
				String[] parts = Draw.split(data, '|');
				for (int col = 0; col < parts.length; col++) {
					int parsed = Integer.parseInt(parts[col]);
					Skill gear;
					int equipSlot = (gear = new Skill((short)parsed)).getEquipSlot();
					// equipSlot comes from the skill item and picks the column, so equipSlot 1..6 maps to
					// columns 0..5; a later entry with the same equipSlot replaces an earlier one after
					// unequipping it.
					if (equipment[rowIndex][equipSlot - 1] != null) equipment[rowIndex][equipSlot - 1].unequipFromSlot(rowIndex);
					equipment[rowIndex][equipSlot - 1] = gear;
					equipment[rowIndex][equipSlot - 1].equipToSlot(rowIndex);
					addItem(equipment[rowIndex][equipSlot - 1]);
					recalcStats(rowIndex);
				}
			}
			for (int col = 0; col < 6; col++) {
				// skillLevels holds six entries per row, and skillUnlockLevels gives the unlock level of
				// each; an entry is set to 1 only if it is still 0, so learned ranks are never
				// lowered.
				int skillRef = rowIndex * 6 + col;
				if (skillLevels[skillRef] == 0 && level >= skillUnlockLevels[skillRef]) skillLevels[skillRef] = 1;
			}
			// The bit is set last, after equipment and levels, and the role list is then rebuilt
			// from it.
			flags = (byte)((int)((long)flags | 1L << slotIndex));
		} else {
			if (companions[slotIndex] != null) {companions[slotIndex].unload(); companions[slotIndex] = null;}
			flags = (byte)((int)((long)flags & (1L << slotIndex ^ -1L)));
			// "ON" strips columns 0 to 4 of the row.
			if ("ON".equals(data)) {
				int rowIndex = slotIndex + 1;
				for (int skillRef = 0; skillRef < 5; skillRef++) {
					if (equipment[rowIndex][skillRef] != null) {
						equipment[rowIndex][skillRef].unequipFromSlot(rowIndex);
						equipment[rowIndex][skillRef] = null;
					}
				}
			}
		}
		rebuildRoleList();
		return characterNames[slotIndex + 1];
	}

	public final int companionSlotOf(int i) {
		for (int j = 0; j < 5; j++) {
			// Returns j - 1, not j: the value i matched against roleUnitIds {1, 2, 3, 4, 5} maps to
			// i - 2, so 1 gives -1 (treated as not found by callers) and 5 gives 3, the last of
			// the four companion slots.
			if (roleUnitIds[j] == i) return j - 1;
		} return -1;
	}

	/**
	 * Loads the shot assets each time assetsPending is set: the arrow unit type, the projectile
	 * controller and the hero's controller.
	 */
	public final void loadAssets() {
		if (!assetsPending) return;
		assetsPending = false;
		(attackAsset = new SpriteData()).load("role10.dat");
		(arrowAsset = new Controller()).load("role105.dat");
		(controller = new Controller()).load("role116" + ".dat");
	}

	/**
	 * Creates the mount sprite (sprite id 100) from the registry, unless flight is off for the
	 * session.
	 */
	public final void createMount() {
		if (Game.battle.session.flightStatus == 0) return;
		mount = new Sprite();
		configTable.loadSprite((short)100, mount);
	}

	/**
	 * Starts walking toward dir; the first argument is not used. Facing 2 sets facingRight and 3
	 * clears it, while 0 and 1 leave it as it is. Already walking the same way does nothing, so
	 * the walk animation is not restarted.
	 */
	private void applyDirection(int ignored, int dir) {
		if (state == 1 && facing == dir) return;
		state = 1;
		facing = dir;
		if (dir == 2) {facingRight = true;}
		else if (dir == 3) {facingRight = false;}
		beginAction();
	}

	public final boolean isOnUpperLayer() {
		return onUpperLayer;
	}

	public final void setUpperLayer(boolean enable) {
		onUpperLayer = enable;
	}

	public final void moveTo(int px, int py) {
		// Moves go to Game.frontLayer when onUpperLayer is set or the hero is flying, otherwise to
		// Game.mainLayer; the other handlers below use the same split.
		if (!onUpperLayer && !flying) {
			Game.mainLayer.reschedule(this, px, py);
		} else {
			Game.frontLayer.reschedule(this, px, py);
		}
	}

	public final void addToQueue() {
		if (!onUpperLayer && !flying) {
			Game.mainLayer.insert(this);
		} else {
			Game.frontLayer.insert(this);
		}
	}

	public final void removeFromQueue() {
		if (!onUpperLayer && !flying) {
			Game.mainLayer.remove(this);
		} else {
			Game.frontLayer.remove(this);
		}
	}

	public final void requeue() {
		if (!onUpperLayer && !flying) {
			Game.mainLayer.reschedule(this, posX, posY);
		} else {
			Game.frontLayer.reschedule(this, posX, posY);
		}
	}

	/**
	 * Draws the status effect, then the hero (on the mount in form 6), the heal animation, the
	 * rage glow while effectActive, and a rising miss label.
	 */
	public final void paint(Graphics graphics, int cameraX, int cameraY) {
		if (statusEffect != null) statusEffect.render(graphics, this);
		if (!alive) return;
		String msg;
		if (isMounted()) {
				// Mount drawing order: ground frame facing + 4, the body 61 pixels up, the hero 63
				// pixels up, then for facings 2 and 3 an overlay frame 8 or 9 drawn over the hero.
				mount.frames.drawFrame(graphics, facing + 4, 0, posX - cameraX, posY - cameraY, mount);
				mount.frames.drawFrame(graphics, facing, mountFrame, posX - cameraX, posY - cameraY + 4 - 65, mount);
				drawSelf(graphics, cameraX, cameraY + 65 - 2);
				if (facing == 2)  mount.frames.drawFrame(graphics, 8, mountFrame, posX - cameraX, posY - cameraY + 4 - 65, mount); else if (facing == 3)  mount.frames.drawFrame(graphics, 9, mountFrame, posX - cameraX, posY - cameraY + 4 - 65, mount);
				if ((mountFrame += 1) >= 4) {mountFrame = 0;}
				} else {
				drawSelf(graphics, cameraX, cameraY);
		}
		if (Game.battle.healEffect != null && healAnimTimer > 0) {
			// healAnimTimer counts down, so the frame index runs upward from Battle.loopLength -
			// healAnimTimer.
			int frameY = Battle.loopLength - healAnimTimer;
			Game.battle.healEffect.frames.drawFrame(graphics, 0, frameY, posX - cameraX, posY - cameraY, Game.battle.healEffect);
			healAnimTimer--;
		}
		if (Game.battle.rageEffect != null && effectActive) {
			// The glow loops from the tick the status started.
			int frameY = (Clock.ticks - effectStartTick) % Battle.loopLength;
			Game.battle.rageEffect.frames.drawFrame(graphics, 0, frameY, posX - cameraX, posY - cameraY, Game.battle.rageEffect);
		}
		if (missTimer > 0) { // evade shown over hero or monster
			missTimer--;
			msg = "miss";
			BitmapFont font = Game.battle.font;
			Rect hitRect = new Rect();
			getHitBox(hitRect);
			// The label is centred on the hero. It rises 8 pixels a frame as missTimer counts down
			// from 4, ending 40 pixels above the top of the hit box.
			int textX = posX - cameraX - (font.measureString(msg) >> 1);
			int textY = posY - cameraY - hitRect.height() - 40 + (missTimer << 3);
			font.drawShadowed(graphics, msg.toCharArray(), textX, textY, 16776960, 0);
		}
	}

	/**
	 * Fire key (-5 or 53) outside a stage. It interacts with the first active unit in front of the
	 * hero that has a script, else with the first active scene object in front that has one, else
	 * queues autoAttack. Nothing happens while an action is pending or an event script runs.
	 */
	public final void handleKey(int keyCode) {
		if (stageLocked) return;
		switch (keyCode) {
			case -5: case 53:
				Hero hero = this;
				if (!Game.battle.actionPending && !Game.battle.secondaryPending) {
				if (Game.eventScript != null && !Game.eventScript.isFinished()) return;
				// сначала ищем юнита перед героем, затем объект сцены
				Unit unit2;
				// Mounted, "in front" means overlapping the bounds of the mount's ground frame.
				if (hero.isMounted()) {
					SceneObjects objects = hero.sceneObjects;
					int objectCount = objects.actorsByName.size();
					Hero scene;
					int heroAction = (scene = Game.hero).facing;
					int heroX = scene.posX;
					int heroY = scene.posY;
					Game.hero.mount.frames.getBounds(heroAction + 4, 0, objects.tempRect);
					objects.tempRect.translate(heroX, heroY);
					Unit found = null;
					Unit target;
					// The first overlapping unit ends the search even without a script. It becomes
					// the result only if it has one, and then turns toward the hero: a hero facing
					// 0 or 2 gives it facing + 1, and 1 or 3 gives facing - 1.
					for (int index = 0; index < objectCount; ++index) {
						target = objects.actors[index];
						if (!target.hidden && target.active && !target.removed) {
							target.getHitBox(objects.scratchRect);
							if (!objects.scratchRect.isEmpty()) {
								objects.scratchRect.translate(target.posX, target.posY);
								if (objects.scratchRect.intersects(objects.tempRect)) {
									ScriptRunner handler;
									if ((handler = target.getScript(0)) != null) {
										handler.reset();
										scene.state = 2;
										scene.beginAction();
										Game.battle.lastHit = target;
										Game.battle.lastDirection = target.facing;
										if (heroAction == 0 || heroAction == 2) {
											target.facing = scene.facing + 1;
										} else {
											target.facing = scene.facing - 1;
										}
										target.changeDirection();
										found = target;
									}
									break;
								}
							}
						}
					}
					unit2 = found;
				} else {
					SceneObjects objects = hero.sceneObjects;
					int objectCount = objects.actorsByName.size();
					Hero scene;
					int heroAction = (scene = Game.hero).facing;
					int heroX = scene.posX;
					int heroY = scene.posY;
					Unit found = null;
					Unit target;
					for (int index = 0; index < objectCount; ++index) {
						target = objects.actors[index];
						if (!target.hidden && target.active && !target.removed) {
							// On foot, a unit counts when it lies in a box about 32 wide and 16
							// deep on the facing side; for facing 3 that is x offset 0 to 16 and y
							// offset -16 to 15. Unit types 88 and 89 use body-box overlap with a
							// 16-pixel square around the hero instead, and are not turned.
							if (target.unitType.id != 88 && target.unitType.id != 89) {
								int rectX = target.posX - heroX;
								int rectY = target.posY - heroY;
								if ((heroAction == 0 && rectX >= -16 && rectX < 16 && rectY >= -16 && rectY <= 0) || (heroAction == 1 && rectX >= -16 && rectX < 16 && rectY <= 16 && rectY >= 0) ||
									(heroAction == 2 && rectY >= -16 && rectY < 16 && rectX >= -16 && rectX <= 0) || (heroAction == 3 && rectY >= -16 && rectY < 16 && rectX <= 16 && rectX >= 0)) {
									ScriptRunner handler;
									if ((handler = target.getScript(0)) != null) {
										handler.reset();
										scene.state = 2;
										scene.beginAction();
										Game.battle.lastHit = target;
										Game.battle.lastDirection = target.facing;
										if (heroAction == 0 || heroAction == 2) {
											target.facing = scene.facing + 1;
										} else {
											target.facing = scene.facing - 1;
										}
										target.changeDirection();
										found = target;
									}
									break;
								}
							} else {
								objects.tempRect.set(heroX - 8, heroY - 8, heroX + 8, heroY + 8);
								target.getBodyBox(objects.scratchRect);
								if (!objects.scratchRect.isEmpty()) {
									objects.scratchRect.translate(target.posX, target.posY);
									// Overlap also needs the unit on the facing side, unless its
									// body spans more than the square in both directions.
									if (objects.scratchRect.intersects(objects.tempRect) && ((heroAction == 0 && target.posY <= heroY) || (heroAction == 1 && target.posY >= heroY) || (heroAction == 2 && target.posX <= heroX) ||
									(heroAction == 3 && target.posX >= heroX) || (objects.scratchRect.overlapHeight(objects.tempRect) > objects.tempRect.height() && objects.scratchRect.overlapWidth(objects.tempRect) > objects.tempRect.width()))) {
										ScriptRunner handler;
										if ((handler = target.getScript(0)) != null) {handler.reset();scene.state = 2;scene.beginAction();
											found = target;}
										break;
									}
								}
							}
						}
					}
					unit2 = found;
				}
				ScriptRunner handler;
				// A found unit's script becomes the event script and the unit is recorded as the
				// battle's last target.
				if (unit2 != null && (handler = unit2.getScript(0)) != null) {
					Game.battle.actionPending = true;
					Game.eventScript = handler;
					Game.battle.lastTarget = unit2;
					(Game.battle.menuScreen).phase = 0;
					Game.battle.setTarget(null);
					return;
				}
				ActorNode node;
				// Scene objects are searched the same way, using their hit boxes and requiring a
				// current script.
				if (hero.isMounted()) {
					SceneObjects objects = hero.sceneObjects;
					Hero scene;
					int heroAction = (scene = Game.hero).facing;
					int heroX = scene.posX;
					int heroY = scene.posY;
					Game.hero.mount.frames.getBounds(heroAction + 4, 0, objects.tempRect);
					objects.tempRect.translate(heroX, heroY);
					ActorNode found = null;
					ActorNode object;
					for (int index = 0; index < objects.objectCount; ++index) {
						object = objects.objects[index];
						if (object.active && object.ready && object.currentScript() != null) {
							object.getHitBox(objects.scratchRect);
							if (!objects.scratchRect.isEmpty()) {objects.scratchRect.translate(object.posX, object.posY);
							if (objects.scratchRect.intersects(objects.tempRect)) {scene.state = 2;scene.beginAction();found = object;break;}
							}
						}
					}
					node = found;
				} else {
					SceneObjects objects = hero.sceneObjects;
					ActorNode found = null;
					Hero scene;
					if ((scene = Game.hero) != null) {
						int heroAction = scene.facing;
						int heroX = scene.posX;
						int heroY = scene.posY;
						objects.tempRect.set(heroX - 8, heroY - 8, heroX + 8, heroY + 8);
						ActorNode object;
						for (int index = 0; index < objects.objectCount; ++index) {
							object = objects.objects[index];
							if (object.active && object.ready && object.currentScript() != null) {
								object.getHitBox(objects.scratchRect);
								if (!objects.scratchRect.isEmpty()) {
									objects.scratchRect.translate(object.posX, object.posY);
									if (objects.scratchRect.intersects(objects.tempRect) && ((heroAction == 0 && object.posY <= heroY) || (heroAction == 1 && object.posY >= heroY) || (heroAction == 2 && object.posX <= heroX) ||
									(heroAction == 3 && object.posX >= heroX) || (objects.scratchRect.overlapHeight(objects.tempRect) > objects.tempRect.height() && objects.scratchRect.overlapWidth(objects.tempRect) > objects.tempRect.width()))) {
										scene.state = 2;
										scene.beginAction();
										found = object;
										break;
									}
								}
							}
						}
					}
					node = found;
				}
				if (node != null && (handler = node.currentScript()) != null) {
					Game.battle.secondaryPending = true;
					handler.reset();
					Game.eventScript = handler;
					Game.battle.lastNode = node;
					(Game.battle.menuScreen).phase = 0;
					return;
				}
				// Nothing to interact with: the next combo frame is queued.
				if (!hero.autoAttack) {hero.autoAttack = true;}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Routes a hit: actor kind 1 is a melee unit and kind 2 a projectile; other kinds are ignored.
	 */
	public final void onHitBy(Actor actor) {
		if (actor.kind == 1) takeMeleeHit((Unit)actor); else if (actor.kind == 2) takeRangedHit((Projectile)actor);
	}

    Skill slowHealPotion;

    /**
     * Applies a melee hit from the striking unit, unless the hero is in its post-status immunity
     * (effectActive).
     */
    public final void takeMeleeHit(Unit attacker) {
        if (this.effectActive) {
            return;
        }
        // A usable pending attack on the striking unit becomes the hero's status effect and is
        // consumed.
        if (attacker.pendingAttack != null && attacker.pendingAttack.isUsableNow()) {
            this.statusEffect = attacker.pendingAttack.copy();
            attacker.pendingAttack = null;
        }

        // Reflects a share of the attacker's attack power back onto it
        Attack reflect;
        if ((reflect = this.skillEffect) != null && reflect.enabled) {
            Actor source = attacker;
            switch (reflect.type) {
                case 5:
                    // Example: striker power 80 and reflect value 25 take 20 hit points from the
                    // striker.
                    int reflected = source.power * reflect.value / 100;
                    source.hitPoints -= reflected;
                    break;
                default:
                    break;
            }
        }

        // Outside the attack state the hero turns toward the striker, except when the striker is a
        // summon of mode 0.
        if (super.state != 0 && (!attacker.isSummoned || attacker.unitType.summonMode != 0)) {
            super.facing = attacker.facing == 2 ? 3 : 2;
            this.facingRight = super.facing == 2;
        }

        int damage = attacker.getPower();
        // Miss chance in percent is evasion / 5 + 10: evasion 40 gives 18.
        if (super.evasion / 5 + 10 > Game.randomInt(0, 100)) {
            this.missTimer = 5;
        } else {
            // Damage is power minus armor, then a random spread of up to ±10%. 100 power against
            // 20 armor is 80, and a spread of 25 adds 80 × 25 / 500 = 4. The floor is 1, or 10
            // when the striker or its summoner is a boss.
            damage -= super.armor;
            damage += damage * Game.randomInt(-50, 50) / 500;
            int minDamage = !attacker.unitType.isBoss && (attacker.summoner == null || ((Unit) attacker.summoner).unitType == null || !((Unit) attacker.summoner).unitType.isBoss) ? 1 : 10;
            if (damage <= minDamage) {
                damage = minDamage;
            }

            // After the floor the damage is positive, so the mask keeps it unchanged for values up
            // to 16777215.
            super.hitPoints -= damage & 0xffffff;
            // Each hit taken adds 2 rage.
            this.gainRage(2);
            if (super.hitPoints <= 0) {
                this.die();
            } else {
                // A surviving hero re-applies its stage sprite. Outside stages and supers the
                // screen shakes and, in the battle form, the hero enters hurt state 4.
                if (this.currentStage != null) {
                    this.currentStage.apply();
                }

                if (!this.inStage && !this.inSuper) {
                    Game.battle.shake(0);
                    if (this.inBattleForm()) {
                        super.state = 4;
                        this.beginAction();
                    }

                }
            }
        }
    }

    // Uses an instant potion on every living party member below 30% health
    public final void autoUseFastHeal() {
        if (this.fastHealPotion != null) {
            int used = 0;

            for (int slot = 0; slot < 5 && this.fastHealPotion != null; ++slot) {
                // Slot 0 is the hero, and it is skipped while downed, which die sets. Slots 1 to
                // 4 map to companions[slot-1] and are used only if that companion exists and its
                // is not defeated.
                if ((slot != 0 || !this.downed) && (slot == 0 || this.companions[slot - 1] != null && !this.companions[slot - 1].isDefeated())) {
                    // The check reads the mirrored hp array: with maxHp 300, a member below 90
                    // qualifies.
                    if (this.hp[slot] < this.maxHp[slot] * 30 / 100) {
                        used = 1;
                        this.fastHealPotion.applyToSlot(slot);
                        --this.fastHealPotion.quantity;
                        if (this.fastHealPotion.template.id == 1) {
                            Game.addStat("使用大生命药", 1);
                        }

                        // The heal animation starts only if none is already running.
                        if (slot == 0 && this.healAnimTimer <= 0) {
                            this.healAnimTimer = Battle.loopLength;
                        } else if (slot != 0 && this.companions[slot - 1].effectTimer <= 0) {
                            this.companions[slot - 1].effectTimer = Battle.loopLength;
                        }

                        Game.battle.showMessage(((new StringBuffer()).append("自动使用").append(this.fastHealPotion.template.description).append("恢复").append(characterNames[slot]).append("生命").toString()).toCharArray());
                        // An emptied potion leaves the table and the list, and the quick slots are
                        // chosen again, which may pick the other instant potion id.
                        if (this.fastHealPotion.quantity == 0) {
                            this.inventory.remove(this.fastHealPotion.getTemplateId());
                            this.removeFromList(this.fastHealPotion);
                            this.fastHealPotion = null;
                            this.updateQuickSlots();
                        }
                    }
                }
            }

            // After any use the method runs again, so a member still below 30% after one potion
            // gets another, until nobody qualifies or no instant potion is left.
            if (used != 0) {
                this.autoUseFastHeal();
                Game.battle.refreshStatus();
            }

        }
    }

    // Uses a regeneration potion on members below 30% health, only when no instant potion is available
    private void autoUseSlowHeal() {
        if (this.fastHealPotion == null) {
            if (this.slowHealPotion != null) {
                int used = 0;

                for (int slot = 0; slot < 5 && this.slowHealPotion != null; ++slot) {
                    // A member already regenerating (effectTimers non-zero) is skipped; otherwise
                    // the same 30% rule as for instant potions applies.
                    if (this.effectTimers[slot] == 0 && (slot != 0 || !this.downed) && (slot == 0 || this.companions[slot - 1] != null && !this.companions[slot - 1].isDefeated())) {
                        if (this.hp[slot] < this.maxHp[slot] * 30 / 100) {
                            used = 1;
                            this.slowHealPotion.applyToSlot(slot);
                            --this.slowHealPotion.quantity;
                            if (this.slowHealPotion.template.id == 3) {
                                Game.addStat("使用大恢复药", 1);
                            }

                            Game.battle.showMessage(((new StringBuffer()).append("自动使用").append(this.slowHealPotion.template.description).append("，使").append(characterNames[slot]).append("生命缓慢恢复").toString()).toCharArray());
                            if (this.slowHealPotion.quantity == 0) {
                                this.inventory.remove(this.slowHealPotion.getTemplateId());
                                this.removeFromList(this.slowHealPotion);
                                this.slowHealPotion = null;
                                this.updateQuickSlots();
                            }
                        }
                    }
                }

                if (used != 0) {
                    this.autoUseSlowHeal();
                    Game.battle.refreshStatus();
                }

            }
        }
    }

    /**
     * Picks the held instant potion (id 0 before 1) and the held regeneration potion (id 2 before
     * 3); the length of the first id list serves both loops.
     */
    public final void updateQuickSlots() {
        this.fastHealPotion = null;
        this.slowHealPotion = null;
        short[] fastIds;
        int count = (fastIds = new short[]{0, 1}).length;

        int index;
        Skill found;
        for (index = 0; index < count; ++index) {
            if ((found = this.getItemById(fastIds[index])) != null) {
                this.fastHealPotion = found;
                break;
            }
        }

        short[] slowIds = new short[]{2, 3};
        for (index = 0; index < count; ++index) {
            if ((found = this.getItemById(slowIds[index])) != null) {
                this.slowHealPotion = found;
                break;
            }
        }

    }

    /**
     * Applies a projectile hit once: an expired projectile is ignored unless its config is
     * screen-wide, and the hit expires it. Immunity, miss chance, damage and rage follow
     * takeMeleeHit, except that the boss floor of 10 checks only the shooter.
     */
    public final void takeRangedHit(Projectile projectile) {
        if (!projectile.expired || projectile.config.screenWide) {
            if (!this.effectActive) {
                if (projectile.config.hitEffect != null && projectile.config.hitEffect.isUsableNow()) {
                    this.statusEffect = projectile.config.hitEffect.copy();
                }

                projectile.expire();
                if (super.state != 0) {
                    // Outside the attack state the hero turns against the projectile: 0 becomes 1,
                    // 2 becomes 3, and 1 or 3 go down by one.
                    if (projectile.facing != 0 && projectile.facing != 2) {
                        super.facing = projectile.facing - 1;
                    } else {
                        super.facing = projectile.facing + 1;
                    }
                }

                int damage = projectile.computeDamage();
                if (super.evasion / 5 + 10 > Game.randomInt(0, 100)) {
                    this.missTimer = 5;
                } else {
                    damage -= super.armor;
                    int spread = Game.randomInt(-50, 50);
                    damage += damage * spread / 500;
                    int minDamage = projectile.shooter == null || ((Unit) projectile.shooter).unitType == null || !((Unit) projectile.shooter).unitType.isBoss ? 1 : 10;
                    if (damage <= minDamage) {
                        damage = minDamage;
                    }

                    super.hitPoints -= damage & 0xffffff;
                    this.gainRage(2);
                    if (super.hitPoints <= 0) {
                        this.die();
                    } else {
                        if (this.currentStage != null) {
                            this.currentStage.apply();
                        }

                        if (!this.inStage && !this.inSuper) {
                            Game.battle.shake(0);
                            if (this.inBattleForm()) {
                                super.state = 4;
                                this.beginAction();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the leader down: zeroes hit points, rage and regeneration, enters state 7, drops the
     * target, sets the per-name death stat, and makes every unit targeting the hero (summons of
     * mode 0 aside) forget it.
     */
    final void die() {
        super.hitPoints = 0;
        this.hp[0] = 0;
        super.rage = 0;
        this.healAnimTimer = 0;
        this.effectTimers[0] = 0;
        this.effectValues[0] = 0;
        // Setting downed marks the hero as down, so the auto-heal loops skip slot 0 until respawn
        // clears it.
        this.downed = true;
        super.state = 7;
        this.beginAction();
        this.activeTarget = null;
        Game.setStat((new StringBuffer()).append(characterNames[0]).append("死亡").toString(), 1);

        for (int index = 0; index < this.sceneObjects.actorsByName.size(); ++index) {
            Unit unit;
            if ((unit = this.sceneObjects.actors[index]) != null && (!unit.isSummoned || unit.unitType.summonMode != 0) && unit.hasTarget && unit.target != null && unit.target == this) {
                unit.hasTarget = false;
                unit.target = null;
            }
        }

    }

    /**
     * Brings back the leader and every present companion at full hit points and energy, with a
     * short immunity from onStatus, cleared regeneration, and rage 50 when the session enables
     * rage. All death stats are reset to 0.
     */
    public final void respawn() {
        this.downed = false;
        super.hitPoints = this.hp[0] = this.maxHp[0];
        super.health = this.mp[0] = this.maxMp[0];
        this.onStatus(100);
        super.state = 2;
        this.beginAction();
        this.healAnimTimer = 0;
        this.effectTimers[0] = 0;
        this.effectValues[0] = 0;
        this.recalcStats(0);
        if (Game.battle.session.rageEnabled) {
            super.rage = 50;
        }

        Game.battle.showText((char[]) null, super.posX, super.posY, 16);

        for (int index = 0; index < this.companions.length; ++index) {
            if (this.companions[index] != null) {
                this.companions[index].setDefeated(false);
                this.companions[index].hitPoints = this.hp[index + 1] = this.maxHp[index + 1];
                this.companions[index].health = this.mp[index + 1] = this.maxMp[index + 1];
                this.companions[index].onStatus(100);
                this.companions[index].state = 2;
                this.companions[index].beginAction();
                this.companions[index].effectTimer = 0;
                this.effectTimers[index + 1] = 0;
                this.effectValues[index + 1] = 0;
                this.recalcStats(index + 1);
                if (Game.battle.session.rageEnabled) {
                    this.companions[index].rage = 50;
                }
            }
        }

        for (int slot = 0; slot < 5; ++slot) {
            Game.setStat((new StringBuffer()).append(characterNames[slot]).append("死亡").toString(), 0);
        }

    }

    /**
     * Starts an immunity of duration 100 from Clock.now and ends any running status effect; the
     * argument is not used.
     */
    public final void onStatus(int value) {
        this.effectActive = true;
        this.effectStart = Clock.now;
        this.effectStartTick = Clock.ticks;
        this.effectDuration = 100;
        this.effectVisible = true;
        if (this.statusEffect != null) {
            this.statusEffect.end(Game.hero);
            this.statusEffect = null;
        }

    }

    /**
     * Appends to items, growing the array by half when full: 100 entries become 150, then 225.
     */
    private void appendItemEntry(Skill item) {
        if (this.itemCount >= this.items.length) {
            Skill[] grown = new Skill[this.items.length + (this.items.length >> 1)];
            System.arraycopy(this.items, 0, grown, 0, this.itemCount);
            this.items = grown;
        }

        this.items[this.itemCount] = item;
        ++this.itemCount;
    }

    /**
     * Adds an item and updates the achievement stats. A new template is keyed in the table and
     * appended; a held stackable only raises the existing quantity and the instance passed in is
     * not stored; a held non-stackable is appended as a further copy. A null item or template is
     * ignored.
     */
    public final void addItem(Skill item) {
        if (item != null && item.template != null) {
            if (item.template.isElite()) {
                this.gotNewGear = true;
            }

            short templateId = item.getTemplateId();
            String[] crystalNames = new String[]{"初级晶石", "中级晶石", "高级晶石"};
            // Templates of kind 8 are counted by their type, 0 to 2.
            if (item.template.kind == 8) {
                Game.addStat(crystalNames[item.template.type], 1);
            }

            Skill existing;
            if ((existing = (Skill) this.inventory.get(templateId)) == null) {
                this.inventory.put(templateId, item);
                this.appendItemEntry(item);
                this.updateQuickSlots();
                String[] weaponNames = new String[]{"普通武器", "精良武器", "完美武器"};
                String[] armorNames = new String[]{"普通防具", "精良防具", "完美防具"};
                int equipSlot;
                // An equipSlot of 1 is a weapon, 4 an accessory, and any other value up to 5
                // counts as armor.
                if ((equipSlot = item.getEquipSlot()) <= 5) {
                    if (equipSlot == 1) {
                        Game.addStat(weaponNames[item.template.rarity], 1);
                    } else if (equipSlot == 4) {
                        Game.addStat("拥有饰品", 1);
                    } else {
                        Game.addStat(armorNames[item.template.rarity], 1);
                        int setIndex;
                        // Only armor of rarity 2 or more with set id 150 to 159 counts toward a
                        // set; each piece from the third on adds 1 to the set stat. These stats
                        // count only the first copy of a template.
                        if (item.template.rarity >= 2 && (setIndex = item.getSetId()) >= 150 && setIndex - 150 < this.setPiecesOwned.length) {
                            this.setPiecesOwned[setIndex - 150]++;
                            if (this.setPiecesOwned[setIndex - 150] >= 3) {
                                Game.addStat("完美套装", 1);
                            }
                        }
                    }
                }
            } else if (existing.isStackable()) {
                ++existing.quantity;
                this.updateQuickSlots();
            } else {
                this.appendItemEntry(item);
                this.updateQuickSlots();
            }
        }

    }

    public final void addItems(Skill item, int times) {
        // Each copy after the first is an instance of its own.
        for (int index = 0; index < times; ++index) {
            this.addItem(index == 0 ? item : new Skill(item.template));
        }

    }

    public final void addItemById(short id) {
        this.addItem(new Skill(id));
    }

    public final void addItemsById(short id, int times) {
        // Each add takes an instance of its own.
        for (int index = 0; index < times; ++index) {
            this.addItem(new Skill(id));
        }

    }

    /**
     * True when any slot wears item at level minLevel or more, or at any level for an item that is
     * not upgradable.
     */
    public final boolean hasItemInAnyRow(Item item, int minLevel) {
        if (item != null) {
            for (int row = 0; row < 5; ++row) {
                if (this.hasItemInRow(item, minLevel, row)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * The first column holding the template decides the result; an upgradable item must have level
     * minLevel or more.
     */
    public final boolean hasItemInRow(Item item, int minLevel, int row) {
        if (row < 0) {
            return false;
        } else if (item == null) {
            return false;
        } else {
            int length = this.equipment[row].length;

            for (int column = 0; column < length; ++column) {
                Skill equipped;
                // Matching is by template id.
                if ((equipped = this.equipment[row][column]) != null && equipped.template.id == item.id) {
                    if (!equipped.isUpgradable()) {
                        return true;
                    }

                    if (equipped.level >= minLevel) {
                        return true;
                    }

                    return false;
                }
            }

            return false;
        }
    }

    /**
     * Table lookup by template id; for non-stackables this is one instance of possibly several.
     */
    public final Skill getItemById(short id) {
        Object entry = this.inventory.get(id);
        return entry == null ? null : (Skill) entry;
    }

    public final int countItem(short id) {
        Skill entry;
        if ((entry = (Skill) this.inventory.get(id)) == null) {
            return 0;
        } else {
            return this.countItemKind(entry);
        }
    }

    /**
     * A stackable reports its quantity; a non-stackable counts the matching instances in the list.
     */
    public final int countItemKind(Skill item) {
        if (item.isStackable()) {
            Skill entry;
            return (entry = (Skill) this.inventory.get(item.getTemplateId())) == null ? 0 : entry.quantity;
        } else {
            int count = 0;

            for (int index = 0; index < this.itemCount; ++index) {
                if (this.items[index].template.id == item.template.id) {
                    ++count;
                }
            }

            return count;
        }
    }

    /**
     * Compares the quantity, or the number of copies in the list, with required; an id absent from
     * the table returns false.
     */
    public final boolean hasItemCount(short id, int required) {
        Skill entry;
        if ((entry = (Skill) this.inventory.get(id)) == null) {
            return false;
        } else if (entry.isStackable()) {
            return entry.quantity >= required;
        } else {
            int count = 0;
            int size = this.itemCount;

            for (int index = 0; index < size; ++index) {
                Skill stored;
                if ((stored = this.items[index]).template.id == id) {
                    ++count;
                }
            }

            return count >= required;
        }
    }

    /**
     * Removes one copy, the lowest-level one when there are several (findItem); an id not held
     * changes nothing.
     */
    public final void consumeItem(short id) {
        this.removeItem(this.findItem(id));
    }

    public final void consumeItems(short id, int times) {
        for (int index = 0; index < times; ++index) {
            this.consumeItem(id);
        }

    }

    public final void consumeItemTimes(Skill item, int times) {
        for (int index = 0; index < times; ++index) {
            this.removeItem(item);
        }

    }

    /**
     * Removes one unit of an item. A stackable loses 1 quantity and leaves table and list at 0; a
     * non-stackable is unequipped if worn, removed from the list, and its key dropped once no copy
     * remains.
     */
    private void removeItem(Skill item) {
        if (item != null && item.template != null) {
            short templateId = item.getTemplateId();
            if (item.isStackable()) {
                if (--item.quantity <= 0) {
                    this.inventory.remove(templateId);
                    this.removeFromList(item);
                    this.updateQuickSlots();
                }

            } else {
                // A wornBy other than -1 means the item is equipped in that row. The template equipSlot
                // is 1-based, so equipSlot t sits in column t-1.
                if (item.wornBy != -1) {
                    int row = item.wornBy;
                    int equipSlot = item.template.getEquipSlot();
                    // The column is cleared only if it still holds this template.
                    if (this.equipment[row][equipSlot - 1] != null && this.equipment[row][equipSlot - 1].template.id == templateId) {
                        this.equipment[row][equipSlot - 1].unequipFromSlot(row);
                        this.equipment[row][equipSlot - 1] = null;
                    }
                }

                this.removeFromList(item);
                // hasItemCount still finds the key and counts the copies left in the list.
                if (!this.hasItemCount(templateId, 1)) {
                    this.inventory.remove(templateId);
                }

            }
        }
    }

    /**
     * Removes the entry by identity and shifts the tail down one place; an item not in the list
     * changes nothing.
     */
    private void removeFromList(Skill item) {
        for (int index = 0; index < this.itemCount; ++index) {
            if (this.items[index] == item) {
                if (index < this.itemCount - 1) {
                    System.arraycopy(this.items, index + 1, this.items, index, this.itemCount - index - 1);
                }

                --this.itemCount;
                break;
            }
        }

    }

    /**
     * Power scaled by the stage's attack percent (60 power at 150% gives 90), with a crit chance
     * of luck / 5 + 10 percent.
     */
    public final int computeAttack() {
        int attack = this.power;
        if (this.skillPowerPct > 0) {
            attack = attack * this.skillPowerPct / 100;
        }

        // The sign bit marks a critical hit
        if (Game.randomInt(0, 100) < this.luck / 5 + 10) {
            attack |= Integer.MIN_VALUE;
        }

        return attack;
    }

    /**
     * Elite items that are not worn and have a quantity, in list order; the result is exactly as
     * long as the number found.
     */
    public final Skill[] getPassiveItems() {
        Skill[] buffer = new Skill[this.itemCount];
        int found = 0;
        int count = this.itemCount;

        for (int index = 0; index < count; ++index) {
            Skill item;
            if ((item = this.items[index]).template.isElite() && item.wornBy == -1 && item.quantity > 0) {
                buffer[found] = item;
                ++found;
            }
        }

        Skill[] result = new Skill[found];
        System.arraycopy(buffer, 0, result, 0, found);
        return result;
    }

    /**
     * Items of template kind type that have a quantity, leaving out template 12 and worn elite
     * items.
     */
    public final Skill[] getItemsOfType(int type) {
        Skill[] buffer = new Skill[this.itemCount];
        int found = 0;
        int count = this.itemCount;

        for (int index = 0; index < count; ++index) {
            Skill item;
            if ((item = this.items[index]).template.id != 12 && (!item.template.isElite() || item.wornBy == -1) && item.template.kind == type && item.quantity > 0) {
                buffer[found] = item;
                ++found;
            }
        }

        Skill[] result = new Skill[found];
        System.arraycopy(buffer, 0, result, 0, found);
        return result;
    }

    /**
     * Table entries for the given ids, at most one per id, in the order of ids.
     */
    public final Skill[] getItemsByIds(short[] ids) {
        Skill[] buffer = new Skill[this.itemCount];
        int found = 0;

        for (int index = 0; index < ids.length; ++index) {
            Skill item;
            if ((item = this.getItemById(ids[index])) != null) {
                buffer[found] = item;
                ++found;
            }
        }

        Skill[] result = new Skill[found];
        System.arraycopy(buffer, 0, result, 0, found);
        return result;
    }

    /**
     * Returns the copy of id to consume: the table entry for a stackable, the only copy when there
     * is one, otherwise the lowest-level copy, the earliest on ties. Returns null when none is
     * held.
     */
    public final Skill findItem(short id) {
        Skill probe = new Skill(id);

        int count;
        if ((count = this.countItem(id)) == 0) {
            return null;
        } else if (probe.isStackable()) {
            return this.getItemById(id);
        } else {
            Skill lowest = null;

            for (int index = 0; index < this.itemCount; ++index) {
                if (this.items[index].getTemplateId() == id) {
                    if (count == 1) {
                        return this.items[index];
                    }

                    if (lowest == null || lowest.level > this.items[index].level) {
                        lowest = this.items[index];
                    }
                }
            }

            return lowest;
        }
    }

    public final boolean inBattleForm() {
        return this.form == 1;
    }

    public final boolean isMounted() {
        return this.form == 6;
    }

    /**
     * Raises a skill by one rank and pays for it. The cost index uses the rank before the raise,
     * so going from 0 to 1 pays meritNeeds[skill * 3], which is 100. The cooldown is cleared and
     * the owning slot, skill / 6, recalculated. Nothing is checked here; checkUnlock reports
     * whether the raise is allowed.
     */
    final void advanceSkill(int skillIndex) {
        int tableIndex = skillIndex * 3 + this.skillLevels[skillIndex];
        ++this.skillLevels[skillIndex];
        this.skillCooldowns[skillIndex] = 0;
        this.spendMerit(this.meritNeeds[tableIndex]);
        int member = skillIndex / 6;
        this.recalcSkillBonuses(member);
        this.recalcStats(member);
    }

    /**
     * Builds the skill's description text with colour markup: the description, the main effect
     * line, a self-bleeding line for kind 13, and the extra attack effect. An unlearned skill
     * shows its rank 1 values.
     */
    public final String describeSkill(int skillIndex) {
        // Rank r reads entry skill * 3 + r - 1, and rank 0 reads the rank 1 entry.
        int tableIndex = skillIndex * 3 + (this.skillLevels[skillIndex] == 0 ? this.skillLevels[skillIndex] : this.skillLevels[skillIndex] - 1);
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.skillDescriptions[skillIndex]).append("|");
        // The low nibble picks the main effect and the high nibble the extra one. The amount entry
        // packs the main amount in its low 16 bits and the extra value in its high 16 bits.
        int effectType = this.effectTypes[skillIndex] & 15;
        int amount = this.effectAmounts[tableIndex] & 0xffff;
        buffer.append("{0x51b3d6");
        switch (effectType) {
            case 0:
                buffer.append("增加攻击力：").append(amount).append("%");
                break;
            case 1:
                buffer.append("增加防御力：").append(amount).append("%");
                break;
            case 2:
                buffer.append("增加生命上限：").append(amount).append("%");
                break;
            case 3:
                buffer.append("增加体力上限：").append(amount).append("%");
                break;
            case 4:
                buffer.append("增加暴击几率：").append(amount);
                break;
            case 5:
                buffer.append("增加闪避几率：").append(amount);
                break;
            case 6:
                break;
            default:
                buffer.append("攻击技能，攻击力为自身攻击力的").append(amount).append("%");
                break;
            case 7:
                buffer.append("增加生命恢复速度：").append(amount);
                break;
            case 8:
                buffer.append("增加体力恢复速度：").append(amount);
                break;
            case 9:
                // Kind 9 shows the amount above 150: 200 is shown as 50%.
                amount -= 150;
                buffer.append("增加暴击时的攻击力：").append(amount).append("%");
                break;
            case 12:
                buffer.append("控制时间：").append(amount).append("秒");
        }

        buffer.append("}");
        int extraType = this.effectTypes[skillIndex] >> 4 & 15;
        int extraValue = this.effectAmounts[tableIndex] >> 16 & 0xffff;
        if (effectType == 13) {
            // Kind 13 adds the bleeding time, taken from the high half of the entry.
            buffer.append("|以自身生命为代价换取高攻击力。|{0x51b3d6").append("自身持续掉血，持续时间：").append(extraValue).append("秒，这段时间内，攻击力增加50%}");
        }

        // Skill 11 with extra kind 3 uses fixed text; any other nonzero extra kind is described by
        // the effect createSkillEffect builds.
        if (extraType == 3 && skillIndex == 11) {
            buffer.append("|{0xffa940附加攻击效果:}|{0x51b3d6");
            buffer.append("百分之百几率使敌人晕眩3秒}");
        } else if (extraType != 0) {
            buffer.append("|{0xffa940附加攻击效果:}|{0x51b3d6");
            buffer.append(createSkillEffect(extraType, extraValue).describe()).append("}");
        }

        return buffer.toString();
    }

    /**
     * Crit damage percent from a kind 9 skill, per slot.
     */
    int[] critDamagePct = new int[5];

    /**
     * Per companion, the skill order in use, drawn from skillOrders by reshuffle.
     */
    private int[][] candidates = new int[4][];

    /**
     * Position reached in that order, per companion.
     */
    private int[] cursor = new int[4];
    /**
     * Countdown per companion until the row's last skill is used again.
     */
    private int[] lastSkillCountdown = new int[4];

    /**
     * Unit put under control by triggerSkill 99. While it is set, canActivate refuses skill 8;
     * enterBattle clears it.
     */
    public Unit controlledUnit;
    /**
     * Next of the five summon offsets used by triggerSkill 0.
     */
    private int summonSpot = 0;
    /**
     * With autoMode on, canActivate skips skill 8 while the leader is in stage 2.
     */
    public boolean autoMode = false;

    /**
     * Prerequisite per skill. 0 means none; 1 to 5 is the 1-based column of one required skill in
     * the same row; values above 6 pack two columns, one per nibble, so 69 (0x45) requires columns
     * 4 and 5.
     */
    private int[] prereqs = {0, 1, 1, 2, 3, 69, 0, 1, 1, 2, 2, 5, 0, 1, 2, 2, 3, 4, 0, 1, 2, 3, 4, 5, 0, 1, 1, 1, 4, 4};

   /**
    * Clears every per-slot bonus total except levels, unlockedCounts, mpPct and attackBonusPct, so
    * recalcSkillBonuses can rebuild them from scratch without double counting.
    */
   private void clearSkillBonuses(int slot) {
      this.extraAttackPct[slot] = 0;
      this.extraDefensePct[slot] = 0;
      this.extraHpPct[slot] = 0;
      this.extraMpPct[slot] = 0;
      this.hpRegenBonus[slot] = 0;
      this.energyRegenBonus[slot] = 0;
      this.hitBonus[slot] = 0;
      this.critDamagePct[slot] = 0;
      this.dodgeBonus[slot] = 0;
   }

   /**
    * Rebuilds one slot's bonus totals from its six skills; each learned skill contributes the
    * effectAmounts entry for its current level (1 to 3).
    */
   private void recalcSkillBonuses(int slot) {
      this.clearSkillBonuses(slot);

      for(int i = 0; i < 6; ++i) {
         int skill = slot * 6 + i;
         if (this.skillLevels[skill] != 0) {
            int tableIndex;
            // effectAmounts holds three entries per skill, one per level; e.g. skill 7 at level 2
            // reads index 7 * 3 + 2 - 1 = 22.
            tableIndex = skill * 3 + this.skillLevels[skill] - 1;
            // Attack codes without a case, such as 6 and the values above 9 in effectTypes, add
            // nothing here.
            switch(this.effectTypes[skill]) {
            case 0:
               this.extraAttackPct[slot] += this.effectAmounts[tableIndex];
               break;
            case 1:
               this.extraDefensePct[slot] += this.effectAmounts[tableIndex];
               break;
            case 2:
               this.extraHpPct[slot] += this.effectAmounts[tableIndex];
               break;
            case 3:
               this.extraMpPct[slot] += this.effectAmounts[tableIndex];
               break;
            case 4:
               this.hitBonus[slot] += this.effectAmounts[tableIndex];
               break;
            case 5:
               this.dodgeBonus[slot] += this.effectAmounts[tableIndex];
               break;
            case 7:
               this.hpRegenBonus[slot] += this.effectAmounts[tableIndex];
               break;
            case 8:
               this.energyRegenBonus[slot] += this.effectAmounts[tableIndex];
               break;
            case 9:
               // Kind 9 is assigned rather than added, so the last kind 9 skill in the row decides
               // the value.
               this.critDamagePct[slot] = this.effectAmounts[tableIndex];
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Counts, per slot, the leading skills whose thresholds are reached, stopping at the first
    * threshold above 2 that is not. At level 12 with thresholds 2, 10, 15, the count is 2.
    */
   private void countUnlockedSkills() {
      this.unlockedCounts = new int[5];
      for(int slot = 0; slot < 5; ++slot) {
         for(int i = 0; i < 6; ++i) {
            int index = slot * 6 + i;
            if (this.skillUnlockLevels[index] > 2 && this.levels[slot] < this.skillUnlockLevels[index]) {
               break;
            }
            
            this.unlockedCounts[slot]++;
         }
      }
   }

   // Returns 0 when the skill can be raised, otherwise the blocking value shifted left by 4
   // combined with a reason code: 1 = level, 3 = merit, 2 = missing prerequisite skill.
   public final int checkUnlock(int slot, int skill) {
      int index = slot * 6 + skill;
      if (this.levels[slot] < this.skillUnlockLevels[index]) {
         // Threshold 15 gives 15 << 4 | 1 = 241.
         return (this.skillUnlockLevels[index] << 4) | 1;
      }
      // A skill at level 3 is maxed and skips the merit check; otherwise meritNeeds is read at the
      // entry for the next level.
      if (this.skillLevels[index] != 3) {
         // costIndex points at the next rank's price: at rank 1 it reads index * 3 + 1.
         int costIndex = index * 3 + skillLevels[index];
         if (merit < meritNeeds[costIndex]) {
            return (meritNeeds[costIndex] << 4) | 3;
         }
      }
      int prereq;
      if ((prereq = prereqs[index]) == 0) {
         return 0;
      }
      // Example for slot 1: prerequisite 3 requires skill 8, and if that skill is unlearned the
      // result is 8 << 4 | 2 = 130.
      if (prereq < 6 && skillLevels[slot * 6 + prereq - 1] == 0) {
         int required;
         return ((required = slot * 6 + prereq - 1) << 4) | 2;
      }
      if (prereq > 6) {
         // two prerequisites packed into one value, one per nibble
         int first = prereq >> 4 & 15;
         int second = prereq & 15;
         int firstIndex = slot * 6 + first - 1;
         int secondIndex = slot * 6 + second - 1;
         if (skillLevels[firstIndex] == 0) {
            return (firstIndex << 4) | 2;
         }
         if (skillLevels[secondIndex] == 0) {
            return (secondIndex << 4) | 2;
         }
      }
      return 0;
   }

   /**
    * Clears every skill cooldown and the combo timer; canActivate skips skills whose skillCooldowns
    * entry is non-zero.
    */
   private void clearSkillCooldowns() {
      for(int i = 0; i < this.skillCooldowns.length; ++i) {
         this.skillCooldowns[i] = 0;
      }
      comboTimer = 0;
   }

   /**
    * Runs a super skill for the armed companion. 0 places a summon beside the target, 99 puts
    * companions[0]'s target under control, and 100 and 101 summon area attacks; other ids do
    * nothing.
    */
   public final void triggerSkill(int skillId) {
      Unit summon;
      SpriteData data;
      switch(skillId) {
      case 0:
         summon = new Unit();
         data = new SpriteData();
         // Five offsets around the target, used in turn.
         int[] offsetsX = new int[]{-50, 35, 50, -35, 0};
         int[] offsetsY = new int[]{50, 20, -40, -50, 0};
         data.load("role191.dat");
         data.id = 191;
         summon.isSummoned = true;
         // The summon belongs to the armed companion and goes after its target with power 0.
         summon.summoner = this.companions[this.activeSlot];
         summon.setRespawns(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("superSkill").append(this.activeSlot).append(Game.randomInt(0, 1000)).toString();
         summon.facing = this.companions[this.activeSlot].facing;
         summon.power = 0;
         summon.target = this.companions[this.activeSlot].target;
         summon.hasTarget = true;
         // summonSpot cycles through five offsets so repeated casts spread around the target
         // instead of stacking.
         summon.posX = summon.target.posX + offsetsX[this.summonSpot];
         summon.posY = summon.target.posY + offsetsY[this.summonSpot];
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.moveTo(summon.posX, summon.posY);
         this.sceneObjects.addActor(summon);
         ++this.summonSpot;
         if (this.summonSpot >= offsetsX.length) {
            this.summonSpot = 0;
         }
         break;
      case 99:
         Game.battle.setPhase(0);
         // skillLevels[8] must be at least 1 here, or the index falls into the previous skill's
         // effectAmounts entries.
         int bonusIndex = 24 + this.skillLevels[8] - 1;
         Attack attack;
         (attack = new Attack()).type = 8;
         // Skill 8's entries are 3, 4 and 5, so ranks 1 to 3 give value 30, 40 and 50.
         attack.value = this.effectAmounts[bonusIndex] * 10;
         attack.lastTick = Clock.now;
         // Battle slot 2's cooldown restarts before the target checks, so it restarts even when
         // the control is refused.
         Game.battle.slots[2].cooldown = 0;
         Game.battle.slots[2].restart();
         Unit targetUnit;
         if ((targetUnit = (Unit)this.companions[0].target) == null || targetUnit.hitPoints <= 0) {
            return;
         }
         // Targets that use cooldowns, or are in state 5 or 3, are not controlled.
         if (targetUnit.unitType.usesCooldowns) {
            return;
         }
         if (targetUnit.state == 5 || targetUnit.state == 3) {
            return;
         }
         if (targetUnit.attack != null && targetUnit.attack.enabled) {
            targetUnit.attack.end(targetUnit);
         }
         // An enabled running attack on the target is ended first, so the control attack replaces
         // it; the target then stops and goes idle without a target.
         targetUnit.attack = attack;
         targetUnit.isLowMorale = false;
         targetUnit.resetMoveState();
         targetUnit.state = 2;
         targetUnit.beginAction();
         targetUnit.target = null;
         targetUnit.hasTarget = false;
         // controlledUnit stays set afterwards; canActivate refuses skill 8 while it is non-null.
         this.controlledUnit = targetUnit;
         break;
      case 100:
         data = new SpriteData();
         summon = new Unit();
         data.load("role108.dat");
         data.id = 108;
         summon.setRespawns(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("superSkill").append(Game.randomInt(0, 1000)).toString();
         summon.facing = this.companions[this.activeSlot].facing;
         summon.power = this.companions[this.activeSlot].power;
         summon.target = this.companions[this.activeSlot].target;
         summon.hasTarget = true;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.moveTo(160, 200);
         // Unit types 79 and 80 place the summon at x 240 instead of 160.
         if (this.companions[this.activeSlot].unitType.id == 79 || this.companions[this.activeSlot].unitType.id == 80) {
            summon.moveTo(240, 200);
         }

         summon.extraFlag = true;
         summon.isSummoned = true;
         summon.summoner = this.companions[this.activeSlot];
         SceneObjects.getInstance().addActor(summon);
         break;
      case 101:
         data = new SpriteData();
         summon = new Unit();
         data.load("role107.dat");
         data.id = 107;
         summon.setRespawns(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("superSkill").append(Game.randomInt(0, 1000)).toString();
         summon.facing = this.companions[this.activeSlot].facing;
         // Example: companion power 60 gives the summon 90.
         summon.power = this.companions[this.activeSlot].power * 150 / 100;
         summon.target = this.companions[this.activeSlot].target;
         summon.hasTarget = true;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.moveTo(160, 200);
         if (this.companions[this.activeSlot].unitType.id == 79 || this.companions[this.activeSlot].unitType.id == 80) {
            summon.moveTo(240, 200);
         }

         summon.extraFlag = true;
         summon.isSummoned = true;
         summon.summoner = this.companions[this.activeSlot];
         SceneObjects.getInstance().addActor(summon);
         this.summonSpot = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Creates the effect of a companion's basic skill. skillId / 4 picks the caster (ids 0 to 3
    * companion 0, 4 to 7 companion 1, 8 to 11 companion 2), and each case adds projectiles or
    * summoned strikes with the caster's power.
    */
   public final void spawnSkillEffect(int skillId) {
      int slot = skillId / 4;
      Unit caster;
      int originX = (caster = this.companions[slot]).posX;
      int originY = caster.posY;
      Unit summon;
      SpriteData data;
      Projectile projectile;
      Controller controller;
      int spawnX;
      int spawnY;
      switch(skillId) {
      case 0:
         controller = new Controller();
         projectile = new Projectile();
         controller.load("role14.dat");
         controller.typeId = 14;
         projectile.init(controller);
         projectile.power = caster.getPower();
         // The caster's hit effect is used only when the loaded type has none.
         if (projectile.config.hitEffect == null) {
            projectile.config.hitEffect = caster.pendingAttack;
         }

         projectile.animator = controller.flightAnimation;
         projectile.target = caster.target;
         projectile.shooter = caster;
         projectile.facing = caster.facing;
         projectile.beginAction();
         // The projectile starts 40 pixels toward smaller x for facing 2 (larger x otherwise) and
         // 40 pixels up.
         spawnX = originX + (projectile.facing == 2 ? -40 : 40);
         originY -= 40;
         projectile.posX = spawnX;
         projectile.posY = originY;

         projectile.place(projectile);
         projectile.startTick = Clock.ticks;
         this.sceneObjects.addProjectile(projectile);
         break;
      case 1:
         // Needs a target; the strike appears on the target, one pixel below its home y.
         if (caster.target == null) {
            return;
         }

         data = new SpriteData();
         summon = new Unit();
         data.load("role16.dat");
         data.id = 16;
         summon.isSummoned = true;
         summon.summoner = caster;
         summon.target = caster.target;
         summon.hasTarget = true;
         summon.setRespawns(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
         summon.facing = caster.facing;
         summon.power = caster.getPower();
         summon.pendingAttack = caster.pendingAttack;
         summon.posX = summon.target.posX;
         summon.posY = summon.target.homeY + 1;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.moveTo(summon.posX, summon.posY);
         this.sceneObjects.addActor(summon);
         break;
      case 2:
         (controller = new Controller()).load("role27.dat");
         controller.typeId = 27;

         // Two lingering projectiles, 30 pixels apart vertically.
         for(int i = 0; i < 2; ++i) {
            (projectile = new Projectile()).init(controller);
            projectile.power = caster.getPower();
            if (projectile.config.hitEffect == null) {
               projectile.config.hitEffect = caster.pendingAttack;
            }

            projectile.animator = controller.flightAnimation;
            projectile.facing = caster.facing;
            projectile.shooter = caster;
            projectile.lingering = true;
            projectile.mirrored = true;
            projectile.beginAction();
            spawnX = caster.posX + (projectile.facing == 2 ? -40 : 40);
            spawnY = caster.posY - 25 - i * 30;
            projectile.posX = spawnX;
            projectile.posY = spawnY;
            projectile.place(projectile);
            projectile.startTick = Clock.ticks;
            this.sceneObjects.addProjectile(projectile);
         }
         break;
      case 3:
         data = new SpriteData();
         new Unit();
         data.load("role17.dat");
         data.id = 17;

         // One strike for each actor flagged isLowMorale.
         for(int i = 0; i < this.sceneObjects.actorsByName.size(); ++i) {
            if (this.sceneObjects.actors[i].isLowMorale) {
               (summon = new Unit()).isSummoned = true;
               summon.validateOnly = true;
               summon.summoner = caster;
               summon.target = this.sceneObjects.actors[i];
               summon.hasTarget = true;
               summon.setRespawns(false);
               summon.unitType = data;
               summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
               summon.facing = caster.facing;
               spawnX = this.sceneObjects.actors[i].posX;
               spawnY = this.sceneObjects.actors[i].homeY + 1;
               summon.power = caster.getPower();
               summon.state = 2;
               summon.beginAction();
               summon.changeDirection();
               summon.moveTo(spawnX, spawnY);
               this.sceneObjects.addActor(summon);
            }
         }
         break;
      case 4:
         controller = new Controller();
         projectile = new Projectile();
         controller.load("role19.dat");
         controller.typeId = 19;
         projectile.init(controller);
         projectile.power = caster.getPower();
         if (projectile.config.hitEffect == null) {
            projectile.config.hitEffect = caster.pendingAttack;
         }

         projectile.animator = controller.flightAnimation;
         projectile.facing = caster.facing;
         projectile.target = caster.target;
         projectile.shooter = caster;
         projectile.beginAction();
         spawnX = originX + (projectile.facing == 2 ? -40 : 40);
         originY -= 35;
         projectile.posX = spawnX;
         projectile.posY = originY;

         projectile.place(projectile);
         projectile.startTick = Clock.ticks;
         this.sceneObjects.addProjectile(projectile);
         break;
      case 5:
         controller = new Controller();
         projectile = new Projectile();
         controller.load("role21.dat");
         controller.typeId = 21;
         projectile.init(controller);
         projectile.power = caster.getPower();
         if (projectile.config.hitEffect == null) {
            projectile.config.hitEffect = caster.pendingAttack;
         }

         projectile.animator = controller.flightAnimation;
         projectile.facing = caster.facing;
         projectile.target = caster.target;
         projectile.shooter = caster;
         projectile.beginAction();
         spawnX = originX + (projectile.facing == 2 ? -40 : 40);
         originY -= 35;
         projectile.posX = spawnX;
         projectile.posY = originY;

         projectile.place(projectile);
         projectile.startTick = Clock.ticks;
         this.sceneObjects.addProjectile(projectile);
         break;
      case 6:
         (controller = new Controller()).load("role22.dat");
         controller.typeId = 22;
         (projectile = new Projectile()).init(controller);
         projectile.power = caster.getPower();
         if (projectile.config.hitEffect == null) {
            projectile.config.hitEffect = caster.pendingAttack;
         }

         projectile.animator = controller.flightAnimation;
         projectile.facing = caster.facing;
         projectile.shooter = caster;
         projectile.target = caster.target;
         projectile.beginAction();
         spawnX = caster.posX + (projectile.facing == 2 ? -40 : 40);
         spawnY = caster.posY - 45;
         projectile.posX = spawnX;
         projectile.posY = spawnY;

         projectile.place(projectile);
         projectile.startTick = Clock.ticks;
         // This projectile also sets up its flight before joining the scene.
         projectile.initFlight();
         this.sceneObjects.addProjectile(projectile);
         break;
      case 7:
         data = new SpriteData();
         (summon = new Unit()).isSummoned = true;
         summon.summoner = caster;
         summon.ghost = true;
         data.load("role23.dat");
         data.id = 23;
         summon.setRespawns(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
         summon.facing = caster.facing;
         // Lands at the target's x, or the caster's when it has no target, at y 240.
         spawnX = caster.target == null ? caster.posX : caster.target.posX;
         summon.power = caster.getPower();
         summon.pendingAttack = caster.pendingAttack;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.moveTo(spawnX, 240);
         this.sceneObjects.addActor(summon);
         break;
      case 8:
         data = new SpriteData();
         (summon = new Unit()).isSummoned = true;
         summon.summoner = caster;
         summon.noCollide = true;
         data.load("role24.dat");
         data.id = 24;
         summon.setRespawns(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
         summon.facing = caster.facing;
         spawnX = originX + (summon.facing == 2 ? -85 : 85);
         summon.power = caster.getPower();
         summon.pendingAttack = caster.pendingAttack;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.moveTo(spawnX, originY);
         this.sceneObjects.addActor(summon);
         break;
      case 9:
         data = new SpriteData();
         (summon = new Unit()).isSummoned = true;
         summon.summoner = caster;
         summon.noCollide = true;
         data.load("role25.dat");
         data.id = 25;
         summon.setRespawns(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
         summon.facing = caster.facing;
         // Distance grows 40 pixels per caster level above 4: level 4 gives 50 and level 6 gives
         // 130.
         int distance = 50 + (caster.level - 4) * 40;
         spawnX = originX + (summon.facing == 2 ? -distance : distance);
         summon.power = caster.getPower();
         summon.pendingAttack = caster.pendingAttack;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.moveTo(spawnX, originY);
         this.sceneObjects.addActor(summon);
         break;
      case 10:
         data = new SpriteData();
         (summon = new Unit()).isSummoned = true;
         summon.summoner = caster;
         summon.noCollide = true;
         data.load("role26.dat");
         data.id = 26;
         summon.setRespawns(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
         summon.facing = caster.facing;
         spawnX = originX + (summon.facing == 2 ? -80 : 80);
         summon.power = caster.getPower();
         summon.pendingAttack = caster.pendingAttack;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.moveTo(spawnX, originY);
         this.sceneObjects.addActor(summon);
         break;
      case 11:
         data = new SpriteData();
         new Unit();
         data.load("role24.dat");
         data.id = 24;
         int[] offsetsX = new int[]{-50, -20, 40, 20, -30};
         int[] offsetsY = new int[]{-10, -50, -25, 20, 30};

         // Five strikes around the caster at fixed offsets, each with up to 10 pixels of jitter
         // each way.
         for(int i = 0; i < 5; ++i) {
            (summon = new Unit()).isSummoned = true;
            summon.summoner = caster;
            summon.ghost = true;
            summon.setRespawns(false);
            summon.unitType = data;
            summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
            summon.facing = caster.facing;
            spawnX = caster.posX + offsetsX[i] + Game.randomInt(-10, 10);
            spawnY = caster.posY + offsetsY[i] + Game.randomInt(-10, 10);
            summon.power = caster.getPower();
            summon.pendingAttack = caster.pendingAttack;
            summon.state = 2;
            summon.beginAction();
            summon.changeDirection();
            summon.moveTo(spawnX, spawnY);
            this.sceneObjects.addActor(summon);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Draws a new skill order for the companion at random and restarts at its first entry.
    */
   private void reshuffle(int slot) {
      this.candidates[slot] = this.skillOrders[slot][Game.randomInt(0, this.skillOrders[slot].length - 1)];
      this.cursor[slot] = 0;
   }

   /**
    * Picks the next skill for a companion unit and stores it in chosen, or returns false when none
    * is usable now. The row's last skill comes first whenever its countdown is 0 and stamina
    * covers it; otherwise the order list is scanned from the cursor.
    */
   public final boolean canActivate(Unit unit) {
      if (unit.isLowMorale) {
         return false;
      } else {
         int slot;
         // Slot must fall in 0 to 3; a negative result from companionSlotOf means the unit's role
         // is not handled.
         if ((slot = this.companionSlotOf(unit.unitType.id)) >= 0 && slot <= this.companions.length - 1) {
            // the slot's first skill must be learned
            if (this.skillLevels[(slot + 1) * 6] == 0) {
               return false;
            }
            int lastSkill;
            int start;
            lastSkill = (slot + 2) * 6 - 1;
            // For companion 0 the row is skills 6 to 11, and the last skill is 11; after using it
            // the countdown is reset to 4 to 6 picks.
            if (this.lastSkillCountdown[slot] == 0 && this.skillLevels[lastSkill] > 0) {
               short cost;
               if (unit.health < (cost = this.staminaCosts[lastSkill])) {
                  return false;
               }

               this.chosen[slot] = lastSkill;
               this.lastSkillCountdown[slot] = Game.randomInt(4, 6);
               return true;
            }

            start = this.cursor[slot];
            int skill = -1;
            // Scans from the cursor for the next learned skill that is not cooling down.
            for(int i = start; i < this.candidates[slot].length; ++i) {
               skill = (slot + 1) * 6 + this.candidates[slot][i];
               if (this.skillLevels[skill] > 0 && this.skillCooldowns[skill] == 0) {
                  start = i;
                  break;
               }

               skill = -1;
            }

            // No usable skill from the cursor on: a new order is drawn and nothing is cast this
            // time.
            if (skill == -1) {
               this.reshuffle(slot);
               return false;
            }
            // Skill 8 is skipped while the target has scripts, controlledUnit is set, at most one turn
            // is left, or auto mode is on and the leader is in stage 2.
            if (skill == 8 && (((Unit)this.companions[slot].target).unitType.usesCooldowns || this.controlledUnit != null || Game.battle.turnLimit - Game.battle.turnCount <= 1 || this.autoMode && Game.hero.stage == 2)) {
               this.cursor[slot] = start + 1;
               if (this.cursor[slot] >= this.candidates[slot].length) {
                  this.reshuffle(slot);
               }
               return false;
            }

            // The cursor moves past the pick before the stamina check, so a skill the unit cannot
            // pay for is passed over this round.
            this.chosen[slot] = skill;
            this.cursor[slot] = start + 1;
            if (this.cursor[slot] >= this.candidates[slot].length) {
               this.reshuffle(slot);
            }

            short skillCost;
            if (unit.health < (skillCost = this.staminaCosts[skill])) {
               return false;
            }

            // Each ordinary pick brings the last skill one step nearer, once that skill is
            // learned.
            if (this.skillLevels[lastSkill] > 0) {
               --this.lastSkillCountdown[slot];
            }
            return true;
         } else {
            return false;
         }
      }
   }

	/**
	 * Kill rewards of the current battle, paid by payKillRewards; enterBattle zeroes them.
	 */
	short[] lootCounts = new short[20];
	public int lootCount = 0;
	public int killExp = 0;
	public int killGold = 0;
	/** 生命值 */
	int[] hp = new int[5];
	/** 最大生命值 */
	int[] maxHp = new int[5];

	/** 同伴入队标志位（第i位对应第i+1号角色） */
	private byte flags = 0;

	/** 同伴 */
	Unit[] companions = new Unit[4];
	/** 各同伴所选技能 */
	private int[] chosen = new int[4];

	private ImageCache imageCache = ImageCache.getInstance();
	/**
	 * Remembers onUpperLayer across a battle: enterBattle clears the flag and endBattle restores
	 * it.
	 */
	private boolean wasOnUpperLayer = false;
	/** 各队伍人数下的站位（高16位x，低16位y） */
	private int[][] startLocations = { { 4980981 }, { 4981016, 4980946 }, { 9961717, 4980946, 4981016 },
			{ 9961717, 2621685, 4980946, 4981016 } };

	/**
	 * Starts the skill chosen for companion role: loads its file (named skill<index - 6>),
	 * registers it in the companion's battle slot, and for a kind 13 skill sets a 50% attack bonus
	 * lasting the effect's chance in tickParty calls.
	 */
	public final void castSkill(Unit role) {
		int pos = -1;
		for (int i = 0; i < companions.length; i++) {
			if (role == companions[i]) {
				pos = i;
				break;
			}
		}
		if (pos == -1)
			return;

		// The skill canActivate chose for this companion.
		int skillIdx = chosen[pos];

		// 加载技能数据文件
		loadSkillData(role, skillIdx, "skill" + ((short) (skillIdx - 6)) + ".dat");

		// 该技能注册到战斗屏幕
		Game.battle.setSlot(pos, skillIdx);

		if (effectTypes[skillIdx] == 13) {
			// Each skill owns three amount entries, and skillLevels selects one of them, so
			// skillLevels[skillIdx] must be 1 to 3. For example, skill 4 at count 2 reads entry
			// 4*3+2-1 = 13.
			int index = skillIdx * 3 + skillLevels[skillIdx] - 1; // 技能索引
			// The high 16 bits of an amount entry hold the effect code and the low 16 bits the
			// main amount.
			int skillCode = (effectAmounts[index] >> 16) & 0xffff;
			// Example: skill 20 at rank 1 reads entry 60, 5 << 16 | 150, so the effect has chance
			// 50 and the bonus lasts 50 ticks.
			Attack effect = createSkillEffect(1, skillCode);
			role.attack = effect;
			// Index pos + 1 because companion pos is party slot pos + 1.
			attackPct[pos + 1] = 50;
			attackPctTimers[pos + 1] = effect.chance;
			recalcStats(pos + 1);
		}
	}

	/** 为角色载入技能数据，并按需生成技能效果 */
	public final void loadSkillData(Unit role, int skillIdx, String fileName) {
		TextSlot step = SkillRegistry.getInstance().loadSkill(fileName);

		// Faces the target, or the target's carrier when only the target is carried; a positive x
		// difference gives facing 2.
		int direction = (role.posX - role.target.posX);
		if (role.target.isCarried() && !role.isCarried())
			direction = role.posX - role.target.carrier.posX;
		role.facing = (direction > 0) ? 2 : 3;

		role.state = 0;
		role.animator = step.animator;
		// The skill file supplies the animation and any attack of its own.
		role.pendingAttack = step.attack;

		// A skill file without an attack, or with one of type 0, gets one built from the tables,
		// and the low half of the amount goes into cost.
		if (skillIdx < 30 && (role.pendingAttack == null || role.pendingAttack.type == 0)) {
			int index = skillIdx * 3 + skillLevels[skillIdx] - 1; // 技能索引

			role.cost = effectAmounts[index] & 0xffff;

			// Bits 4 to 7 of the effect type byte select the createSkillEffect case. A byte whose
			// upper nibble matches no case there leaves pendingAttack null.
			int effectIdx = (effectTypes[skillIdx] >> 4) & 0xf;
			int effectCode = (effectAmounts[index] >> 16) & 0xffff;
			role.pendingAttack = createSkillEffect(effectIdx, effectCode);
		}

		// Index 29, the last skill, marks the unit's lastSkill.
		if (skillIdx == skillTitles.length - 1)
			role.lastSkill = true;

		role.refreshFrame(true);
		role.restart();
	}

	/** 按效果类型创建技能效果，未知类型返回null */
	private static Attack createSkillEffect(int effectIdx, int effectCode) {
		// Types 1 and 2 set value 1 and 3 with durations 25 and 30; type 3 has duration 50; type 6
		// is certain and lasts 100; type 7 carries the code as its value for 100.
		Attack effect = new Attack();
		effect.type = effectIdx;

		switch (effectIdx) {
		case 1:
			effect.value = 1;
			// case 1, case 2 and case 3 all scale the code by 10. For example, code 7 gives chance
			// 70.
			effect.chance = effectCode * 5 * 2;
			effect.duration = 25;
			break;
		case 2:
			effect.value = 3;
			effect.chance = effectCode * 5 * 2;
			effect.duration = 30;
			break;
		case 3:
			effect.chance = effectCode * 5 * 2;
			effect.duration = 50;
			break;
		case 6:
			effect.duration = 50 * 2;
			effect.chance = 100;
			break;
		case 7:
			effect.value = effectCode;
			effect.duration = 100;
			effect.chance = 100;
			break;
		default:
			effect = null;
			break;
		}
		return effect;
	}

	public final void finishSkill(Unit role) {
		int pos = -1;
		for (int i = 0; i < companions.length; i++) {
			if (role == companions[i]) {
				pos = i;
				break;
			}
		}
		if (pos == -1)
			return;

		int skillIdx = chosen[pos];
		// Using the skill restarts its cooldown from cooldownLengths and charges the
		// staminaCosts amount against the user's stamina.
		skillCooldowns[skillIdx] = cooldownLengths[skillIdx];
		role.loseHealth(staminaCosts[skillIdx]);

		// The battle slot is freed after cost and cooldown are charged.
		Game.battle.clearSlot(pos);
	}

	/** 当前队伍中的角色编号（0为主角） */
	private int[] activeRoleIds;

	/** 根据入队标志重建角色编号列表 */
	private void rebuildRoleList() {
		int[] roleIds = new int[5];

		roleIds[0] = 0;
		int count = 1;
		for (int i = 0; i < 4; i++) {
			boolean isActive = ((flags >> i) & 1) == 1;
			if (isActive) {
				roleIds[count] = i + 1;
				count++;
			}
		}

		activeRoleIds = new int[count];
		System.arraycopy(roleIds, 0, activeRoleIds, 0, count);
	}

	/** 队伍人数，可选是否计入主角 */
	public final int getRoleCount(boolean includeLeader) {
		int count = activeRoleIds.length;
		if (!includeLeader)
			count--;

		return count;
	}

	/** 当前队伍中的角色编号 */
	public final int[] getRoleIds(boolean includeLeader) {
		return activeRoleIds;
	}

	/*
	 * 角色是否在队伍中
	 */
	public final boolean isRoleActive(int index) {
		if (index == 0)
			return true;

		// Role index k reads bit k - 1 of flags: role 3 reads bit 2.
		boolean isTrue = ((flags >> (index - 1)) & 1) == 1;
		return isTrue;
	}

	/** Units that follow the hero (TriggerScript opcodes 30 and 22). */
	private Vector followers = new Vector();

	public final void addFollower(Unit unit) {
		// A unit is listed at most once.
		if (!followers.contains(unit))
			followers.addElement(unit);
	}

	public final void removeFollower(Unit unit) {
		followers.removeElement(unit);
	}

	public final boolean isFollower(Unit unit) {
		return followers.contains(unit);
	}

	/** Takes the companions off the field, as a frozen scene shows the hero alone. */
	public final void hideParty() {
		SceneObjects scene = SceneObjects.getInstance();
		for (int i = 0; i < companions.length; i++) {
			if (companions[i] != null)
				scene.setActorActive(companions[i], false);
		}
	}

	/**
	 * 进入战斗：布置队伍站位并初始化战斗数据
	 **/
	public final void enterBattle() {
		// While busy is set in the battle form, update does not advance the leader's animation.
		Game.battle.busy = true;

		int companionCount = this.getRoleCount(false);
		// Positions are packed x << 16 | y and chosen by companion count: with none, 4980981 gives
		// x 76 and y 245.
		int leaderX = startLocations[companionCount][0] >> 16;
		int leaderY = startLocations[companionCount][0] & 0xffff;

		state = 2;
		facing = 3;
		facingRight = false;

		// The hero leaves the front layer for the battle; endBattle sets the flag back.
		wasOnUpperLayer = onUpperLayer;
		if (wasOnUpperLayer) {
			Game.frontLayer.remove(this);
			onUpperLayer = false;
		}

		this.moveTo(leaderX, leaderY); // 队长布阵

		beginAction();
		// battleSpeed is added to the battle animation here, and endBattle subtracts the same
		// amount.
		this.battleAnimation(1).addValue(battleSpeed[0]);
		this.animator.applyFrameEvent(this);

		// 同伴布阵
		int x, y;
		int pos = 1;
		for (int i = 0; i < 4; i++) {
			// Companions are placed in flag order, each taking the next start location.
			if ((flags >> i & 1) != 1)
				continue;

			// Each companion's sprite file is named after its roleUnitIds entry, and that same id is
			// evicted from the file cache in endBattle.
			SpriteData asset = this.sceneObjects.getUnitTypeByName("role" + this.roleUnitIds[i + 1] + ".dat");
			companions[i].setUnitType(asset);

			// Location pos in the row for this party size; pos counts placed companions from 1.
			x = startLocations[companionCount][pos] >> 16;
			y = startLocations[companionCount][pos] & 0xffff;
			companions[i].moveTo(x, y);

			companions[i].state = 2;
			companions[i].facing = 3;
			companions[i].beginAction();
			companions[i].active = true;
			companions[i].target = null;
			companions[i].hasTarget = false;
			// The companion's battleSpeed goes onto its behavior 1 and is taken off again in
			// endBattle.
			companions[i].getBehavior(1).addValue(battleSpeed[i + 1]);
			animator.applyFrameEvent(companions[i]);
			sceneObjects.addActor(companions[i]);
			pos++;

			Game.battle.slotActive[i] = true;

			// Each companion starts the battle with a fresh skill order and a last-skill countdown
			// of 4 to 6.
			reshuffle(i);
			this.lastSkillCountdown[i] = Game.randomInt(4, 6);
		}

		// Loot and kill rewards start empty for each battle.
		lootIds = new short[20];
		lootCounts = new short[20];
		lootCount = 0;
		killExp = 0;
		killGold = 0;

		Game.battle.turnReady = true;
		clearSkillCooldowns();

		Game.battle.lastAction = null;
		Game.battle.pendingIndex = 0;
		Game.battle.refreshStatus();

		controlledUnit = null;

		level = 0;

		// Pending equipment images are applied once the party is on the field.
		refreshEquipImages();
	}

	/** 待替换的装备图像编号 */
	public int[] equipImageIds = new int[5];

	/**
	 * Copies one slot's derived stats onto its actor, with hit going into the cooldown field. An
	 * absent companion is skipped.
	 */
	private void copyStatsToMember(int i) {
		if (i == 0) {
			hitPoints = hp[0];
			maxHitPoints = maxHp[0];
			health = mp[0];
			maxHealth = maxMp[0];
			power = attack[0];
			armor = defense[0];
			super.cooldown = hit[0];
			evasion = dodge[0];
			rage = rageMeters[0];
			return;
		}

		if (companions[i - 1] == null)
			return;

		companions[i - 1].hitPoints = hp[i];
		companions[i - 1].maxHitPoints = maxHp[i];
		companions[i - 1].health = mp[i];
		companions[i - 1].maxHealth = maxMp[i];
		companions[i - 1].power = attack[i];
		companions[i - 1].armor = defense[i];
		companions[i - 1].cooldown = hit[i];
		companions[i - 1].evasion = dodge[i];
		companions[i - 1].rage = rageMeters[i];
	}

	/** 战斗结束处理 */
	public final void endBattle() {

		// Ends any status effect and immunity, undoes battle speed, restores the upper layer,
		// unloads the companion units and evicts their unit types, heals 15% and refills energy,
		// and clears timed attack bonuses.
		if (statusEffect != null) {
			statusEffect.end(this);
			statusEffect = null;
		}

		effectActive = false;
		effectStart = 0;
		effectDuration = 0;

		state = 2;
		beginAction();
		// Subtracts exactly what enterBattle added.
		battleAnimation(1).addValue(-battleSpeed[0]);
		animator.applyFrameEvent(this);

		activeTarget = null;

		if (wasOnUpperLayer) {
			Game.mainLayer.insert(this);
			onUpperLayer = true;
			wasOnUpperLayer = false;
		}

		for (int i = 0; i < companions.length; i++) {
			if (companions[i] == null)
				continue;

			companions[i].resetMoveState();

			if (companions[i].attack != null) {
				companions[i].attack.end(companions[i]);
				companions[i].attack = null;
			}

			companions[i].effectActive = false;
			companions[i].effectStart = 0;
			companions[i].effectDuration = 0;

			companions[i].state = 2;
			companions[i].beginAction();
			companions[i].getBehavior(1).addValue(-battleSpeed[i + 1]);
			animator.applyFrameEvent(companions[i]);

			companions[i].hasTarget = false;
			companions[i].target = null;
			// The unit is unloaded and its images dropped; the object stays in companions for the
			// next battle.
			companions[i].unload();
			companions[i].images = null;
			// The unit type cached under the companion's roleUnitIds entry is evicted, matching
			// the file enterBattle loaded.
			int unitId = roleUnitIds[i + 1];
			SceneObjects.getInstance().unitTypeCache.remove((short) unitId);

			companions[i].visible = false;
		}

		// 战斗结束恢复15%生命
		hp[0] += ((maxHp[0] * 15 / 100));
		// Example: maxHp 400 adds 60, capped at the maximum.
		hp[0] = hp[0] > maxHp[0] ? maxHp[0] : hp[0];
		hitPoints = hp[0];
		downed = false;
		health = mp[0] = maxMp[0];

		for (int i = 0; i < companions.length; i++) {
			if (companions[i] == null)
				continue;

			// Companions get the same 15% heal and a full energy refill, and lose their defeated
			// flag.
			hp[i + 1] += ((maxHp[i + 1] * 15 / 100));
			hp[i + 1] = hp[i + 1] > maxHp[i + 1] ? maxHp[i + 1] : hp[i + 1];
			companions[i].hitPoints = hp[i + 1];
			companions[i].setDefeated(false);
			companions[i].health = mp[i + 1] = maxMp[i + 1];
		}
		// Timed effects that set attackPctTimers are cleared and the role's stats are recalculated
		// without them.
		for (int i = 0; i < attackPctTimers.length; i++) {
			if (this.attackPctTimers[i] > 0) {
				this.attackPctTimers[i] = 0;
				this.attackPct[i] = 0;
				this.recalcStats(i);
			}
		}
	}

	/*
	 * 按编号累计计数
	 */
	public final void recordLoot(short itemId) {
		// Counts one more of itemId, or adds a new entry after the last when it has not dropped
		// before.
		for (int i = 0; i < lootCount; i++) {
			if (lootIds[i] == itemId) {
				lootCounts[i]++;
				return;
			}
		}

		lootIds[lootCount] = itemId;
		lootCounts[lootCount] = 1;
		lootCount++;
	}

	/** 检测与目标之间的格子是否可通行 */
	public final boolean canMoveTo(Unit enemy) {
		int x = enemy.posX - Game.battle.cameraX;
		int y = enemy.posY - Game.battle.cameraY;
		// isAreaFree takes the enemy's position relative to the camera.
		if (!SceneObjects.getInstance().isAreaFree(x, y))
			return false;

		int direction = 10;
		int distance = 0;

		// Tile coordinates are pixels / 16.
		int gridX1 = this.posX >> 4;
		int gridY1 = this.posY >> 4;
		int gridX2 = enemy.posX >> 4;
		int gridY2 = enemy.posY >> 4;

		// 1同格
		if (gridX1 == gridX2 && gridY1 == gridY2)
			return true;

		// 2同竖
		if (gridX1 == gridX2 && gridY1 <= gridY2 + 4 - 1 && gridY1 >= gridY2 - 4) {
			// Same column within 4 tiles one way and 3 the other: the walk goes toward the enemy
			// along y, unless the enemy faces the same way as that walk.
			if (gridY1 > gridY2 && enemy.facing != 0) {
				direction = 0;
				distance = Math.abs(gridY1 - gridY2);
			} else if (gridY1 < gridY2 && enemy.facing != 1) {
				direction = 1;
				distance = Math.abs(gridY1 - gridY2);
			}
		}
		// 3同横
		else if (gridY1 == gridY2 && gridX1 <= gridX2 + 6 - 1 && gridX1 >= gridX2 - 6) {
			// Same row within 6 tiles one way and 5 the other, with the same facing rule along x.
			if (gridX1 > gridX2 && enemy.facing != 2) {
				direction = 2;
				distance = Math.abs(gridX1 - gridX2);
			} else if (gridX1 < gridX2 && enemy.facing != 3) {
				direction = 3;
				distance = Math.abs(gridX1 - gridX2);
			}
		}
		// 4近竖
		else if (gridX1 <= gridX2 + 2 && gridX1 >= gridX2 - 2 + 1) {
			// Near the column, the enemy must face the hero along y, and the walk runs opposite to
			// its facing: facing 0 gives direction 1.
			if ((enemy.facing == 0 && gridY1 < gridY2) || (enemy.facing == 1 && gridY1 > gridY2)) {
				direction = 1 - enemy.facing;
				distance = Math.abs(gridY1 - gridY2);
			}
		}
		// 5近横
		else if (gridY1 <= gridY2 + 2 && gridY1 >= gridY2 - 2 + 1) {
			if ((enemy.facing == 2 && gridX1 < gridX2) || (enemy.facing == 3 && gridX1 > gridX2)) {
				// 5 - facing swaps 2 and 3, so the walk again runs opposite to the enemy's facing.
				direction = 5 - enemy.facing;
				distance = Math.abs(gridX1 - gridX2);
			}
		}

		// No rule matched, so no straight walk exists.
		if (direction == 10)
			return false;

		// Every tile from the hero toward the enemy, excluding the start and including the last
		// step, must be passable. Hero at row 10 and enemy at row 8 with direction 0 checks rows 9
		// and 8.
		while (distance != 0) {
			distance--;
			if (direction == 0)
				gridY1--;
			else if (direction == 1)
				gridY1++;
			else if (direction == 2)
				gridX1--;
			else if (direction == 3)
				gridX1++;

			if (!Game.tileMap.isPassable(gridX1, gridY1))
				return false;
		}

		return true;
	}

	/** 冷却结束后，若与目标距离足够远则返回true */
	public final boolean isFarFrom(Unit enemy) {
		// Each call during the cooldown only counts it down. Afterwards, true needs 160 pixels or
		// more on either axis, and restarts the cooldown at 200 calls.
		if (encounterCooldown > 0) {
			encounterCooldown--;
			return false;
		}

		int dx = Math.abs(this.posX - enemy.posX);
		int dy = Math.abs(this.posY - enemy.posY);
		if (dx < 160 && dy < 160) {
			return false;
		}
		this.encounterCooldown = 200;

		return true;
	}

	/**
	 * Switches the controlled role: idle state, the role's field form from roleForms, and the
	 * control stat updated.
	 */
	final void setControlMode(int mode) {
		state = 2;

		int action = roleForms[mode];
		setState(action);
		beginAction();

		this.controlledRole = mode;
		Game.addStat("控制", mode);
	}

	/** 替换队伍成员的装备图像 */
	final void refreshEquipImages() {
		// Swaps image 1 of each active member that has a pending id, updating the loader's id and
		// evicting the old image. Only the leader's pending id is cleared; companion ids stay and
		// are applied again on every call.
		for (int i = 0; i < 5; i++) {
			if (!isRoleActive(i))
				continue;
			if (equipImageIds[i] == 0)
				continue;

			Sprite role = this;
			if (i != 0)
				role = companions[i - 1];

			short unitId = role.frames.id;
			FrameLoader conf = (FrameLoader) ActorRegistry.getInstance().loaders.get(unitId);
			Image oldImg = role.images[1];
			// The loader's id array is updated in place, so later image loads use the new id.
			role.images[1] = this.imageCache.getImage((short) equipImageIds[i]);
			conf.imageIds[1] = (short) equipImageIds[i];
			this.imageCache.evictImage(oldImg);
			if (i == 0)
				equipImageIds[i] = 0;
		}
	}

	/**
	 * 切换操控角色；death为true时切换到0号角色
	 */
	public final void switchCharacter(boolean death) {
		// Switches the field character: role 0 goes to 1, 1 to 3 and 3 back to 0, while roles 2
		// and 4 cannot switch. With death set the target is role 0, but only from a role that can
		// switch.
		final String[] roleNames = { "迪诺npc", "狄安娜", "", "豹王", "" };
		final int[] candidates = { 1, 3, -1, 0, -1 };

		// controlledRole doubles as the index of the controlled character. A -1 candidate means no
		// switch is possible from that character.
		int index = candidates[this.controlledRole];
		if (index == -1)
			return;
		if (death)
			index = 0;

		int i = index;

		// 原角色放回场景
		Unit replacement = sceneObjects.findActor(roleNames[this.controlledRole]);
		// The scene actor of the role being left reappears where the hero stands, with the hero's
		// facing.
		if (replacement != null) {
			sceneObjects.setActorActive(replacement, true);
			replacement.setHome(this.posX, this.posY);
			replacement.moveTo(this.posX, this.posY);
			replacement.facing = this.facing;
			replacement.beginAction();
		}

		// inDialog holds input off during the switch.
		Game.battle.inDialog = true;

		// 接管新角色
		replacement = sceneObjects.findActor(roleNames[i]);
		// The hero takes the new role's actor's place and facing, the actor is hidden, and the
		// battle menu and lists are cleared.
		if (replacement != null) {
			this.moveTo(replacement.posX, replacement.posY);
			this.facing = replacement.facing;

			Game.battle.closeBattleMenu();
			Game.battle.clearLists();

			sceneObjects.setActorActive(replacement, false);

			this.setControlMode(i);
		}

		Game.battle.inDialog = false;
	}

	private int encounterCooldown = 0;

	/** Holds off isFarFrom for the given number of calls (after a boss or hidden unit falls). */
	public final void setCooldown(int calls) {
		this.encounterCooldown = calls;
	}
	String[] rewardDrops = new String[5];
	/** A script the hero steps when one of its shots starts (Projectile.onHitLanded calls onHitLanded). */
	ScriptRunner itemAction;

	/**
	 * Steps itemAction once per call while it is unfinished; does nothing during a super.
	 */
	public final void onHitLanded() {

		if (inSuper)
			return;

		if (itemAction != null && !itemAction.isFinished()) {
			itemAction.execute();
			return;
		}
	}

	/**
	 * Item reward of the last prepareRewards, as id*count| entries; payRewards adds them to the
	 * bag.
	 */
	String rewardItems;
	private int rewardGold;
	private int rewardExp;
	/**
	 * Gold and experience per map tier, two entries per tier: the base, then the step per grade.
	 */
	private int[] goldSteps = { 200, 20, 400, 200, 800, 500 };
	private int[] expSteps = { 150, 150, 300, 150, 600, 600 };
	/**
	 * Arena round rewards, indexed by itemId % 100 - 1.
	 */
	private int[] arenaGold = { 1500, 3000, 5000, 6000, 8000, 15000 };
	private int[] arenaExp = { 5000, 8000, 12000, 15000, 18000, 25000 };

	/**
	 * Challenge rewards, indexed by itemId % 100 - 1.
	 */
	private int[] challengeGold = { 2000, 4000, 6000, 8000, 10000, 12000, 15000, 25000, 30000 };
	private int[] challengeExp = { 2000, 3000, 5000, 8000, 12000, 20000, 35000, 50000, 65000 };

	/**
	 * Prepares the reward for a finished map and counts the clear. Ids above 1000 are ordinary
	 * maps, above 300 challenges, above 200 arena rounds, and any other id gets the final reward.
	 */
	public final void prepareRewards(int itemId) {
		int mapIdx;

		if (itemId > 1000) {
			// Example: 1203 gives tier 1, grade 2 and map index 22.
			int tier = itemId % 1000 / 100 - 1;
			int grade = itemId % 100 - 1;

			mapIdx = tier * 20 + grade;

			// mapsCleared rises by one only when this map index is at or past the current count.
			if (mapIdx >= this.mapsCleared)
				this.mapsCleared++;
			int tableIndex = -1;
			// First-clear drops apply only to a map never cleared before; the table stores map
			// index + 1, so entry 20 is map 19.
			if (this.clearCounts[mapIdx] == 0) {
				for (int i = 0; i < this.firstClearDrops.length; i++) {
					if (mapIdx == this.firstClearDrops[i][0] - 1) {
						tableIndex = i;
						break;
					}
				}
			}

			this.rewardItems = null;
			StringBuffer buffer = new StringBuffer();
			if (tableIndex != -1) {
				// 生成“编号*数量|”格式的串
				for (int n = 1; n < this.firstClearDrops[tableIndex].length; n++) {
					buffer.append(this.firstClearDrops[tableIndex][n]);
					buffer.append((n & 1) == 1 ? "*" : "|");
				}
				this.rewardItems = buffer.toString();
			}

			// The gold and experience tables hold a base/step pair per tier. For example, tier 1 at
			// grade 2 gives 400+200*2 = 800.
			this.rewardGold = this.goldSteps[tier << 1] + this.goldSteps[(tier << 1) + 1] * grade;
			// Continuing the example, tier 1 at grade 2 gives 300 + 150 × 2 = 600 experience.
			this.rewardExp = this.expSteps[tier << 1] + this.expSteps[(tier << 1) + 1] * grade;
			this.rewardDrops = new String[5];
			// Three random item rows and two fixed rows for payDrop, where -1 marks gold and -2
			// experience; tier 0 gives -1*2000 and -2*1000.
			for (int i = 0; i < 3; i++)
				this.rewardDrops[i] = buildDropString(this.dropPools[tier * 5 + i]);
			this.rewardDrops[3] = "-1*" + this.dropPools[tier * 5 + 3][0];
			this.rewardDrops[4] = "-2*" + this.dropPools[tier * 5 + 4][0];
		} else if (itemId > 300) {
			// Example: challenge 303 uses index 2, map 68, 6000 gold and 5000 experience.
			int k = itemId % 100 - 1;
			mapIdx = 66 + k;

			this.rewardGold = challengeGold[k];
			this.rewardExp = challengeExp[k];
			this.rewardItems = challengeRewards[k];
			this.rewardDrops = null;
		} else if (itemId > 200) {
			int k = itemId % 100 - 1;
			mapIdx = 60 + k;

			this.rewardGold = arenaGold[k];
			this.rewardExp = arenaExp[k];
			this.rewardItems = arenaRewards[k];
			this.rewardDrops = null;
		} else {
			// The final reward is counted under the last clear index.
			mapIdx = this.clearCounts.length - 1;
			this.rewardGold = 30000;
			// A negative rewardExp signals payRewards to give each active role its absolute
			// value in levels.
			this.rewardExp = -3;
			this.rewardItems = "1*20|3*20|4*5|5*5|6*5|7*5";
			this.rewardDrops = null;
		}

		// The clear is counted after the first-clear check above.
		this.clearCounts[mapIdx]++;
	}

	/**
	 * 随机抽取3次，生成“编号*数量|”格式的掉落串
	 */
	private static String buildDropString(short[] frameIds) {
		String result;
		int[] counts = new int[frameIds.length];
		for (int i = 0; i < 3; i++) {
			// Each of three draws picks a pool entry, so an entry can appear with count 1 to 3:
			// pool {100, 101, 102} drawn as 0, 0, 2 gives 100*2|102*1|.
			int pick = Game.randomInt(0, frameIds.length - 1);
			counts[pick]++;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] > 0)
				buf.append(frameIds[i]).append("*").append(counts[i]).append("|");
		}
		result = buf.toString();
		return result;
	}

	/** 发放奖励并显示结算界面 */
	public final void payRewards() {

		// Gold first, then experience, or for a negative rewardExp that many levels per active
		// role; points then holds the negative value for display.
		this.addGold(this.rewardGold);

		int[] oldLevels = new int[5];
		// Levels are copied before any experience, so level-ups can be detected afterwards.
		System.arraycopy(levels, 0, oldLevels, 0, 5);

		int[] points = new int[5];
		if (this.rewardExp < 0) {
			for (int i = 0; i < 5; i++) {
				points[i] = this.rewardExp;
				if (isRoleActive(i))
					raiseLevels(Math.abs(this.rewardExp), i);
			}
		} else
			points = this.awardExp(this.rewardExp, true);

		// A slot is marked as levelled when its level rose during this payment.
		boolean[] levelUps = new boolean[5];
		for (int i = 0; i < 5; i++) {
			if (this.levels[i] > oldLevels[i])
				levelUps[i] = true;
		}

		// 道具归包
		short[] itemIds = null;
		short[] quantities = null;

		String[] entries = Draw.split(this.rewardItems, '|');
		if (entries != null && entries.length != 0) {
			// lootCount is reused here as the number of reward entries. The result length adds 3
			// plus the party size to that count.
			lootCount = entries.length;

			itemIds = new short[lootCount];
			quantities = new short[lootCount];
			String[] pair;
			for (int n = 0; n < lootCount; n++) {
				pair = Draw.split(entries[n], '*');
				itemIds[n] = Short.parseShort(pair[0]);
				quantities[n] = Short.parseShort(pair[1]);

				Item item = Game.getItem(itemIds[n]);
				// Only ids with an item template are added, but every parsed entry still appears
				// on the result page.
				if (item != null)
					this.addItemsById(itemIds[n], quantities[n]);
			}
		}

		// Result rows: 3 fixed rows, one per party member, and one per item entry.
		int length = 3 + getRoleCount(true) + (itemIds == null ? 0 : lootCount);
		Game.battle.menuScreen.setResult(this.rewardGold, points, levelUps, itemIds, quantities, length, true);
	}

	/**
	 * Pays what the fight's kills earned (gold in killGold, experience in killExp) and shows it
	 * with the items logged by recordLoot on the result page.
	 */
	public final void payKillRewards() {
		this.addGold(this.killGold);
		int[] oldLevels = new int[5];
		System.arraycopy(levels, 0, oldLevels, 0, 5);
		// Kill experience can be cut to 30% for a downed leader or defeated companions.
		int[] points = this.awardExp(this.killExp, true);
		boolean[] levelUps = new boolean[5];
		for (int i = 0; i < 5; i++) {
			if (this.levels[i] > oldLevels[i])
				levelUps[i] = true;
		}
		short[] itemIds = new short[lootCount];
		short[] quantities = new short[lootCount];
		System.arraycopy(lootIds, 0, itemIds, 0, lootCount);
		System.arraycopy(lootCounts, 0, quantities, 0, lootCount);
		int length = 3 + getRoleCount(true) + lootCount;
		Game.battle.menuScreen.setResult(this.killGold, points, levelUps, itemIds, quantities, length, true);
	}

	/**
	 * 执行奖励脚本：-1加金钱，-2加经验，其余为道具
	 */
	public final void payDrop(int index) {
		// Pays one of the rows built by prepareRewards (index 0 to 4): gold, experience without
		// the 30% cut, or items.
		int propId;
		int count;

		String[] groups = Draw.split(rewardDrops[index], '|');
		int groupCount = groups.length;
		String[] parts;
		for (int i = 0; i < groupCount; i++) {
			parts = Draw.split(groups[i], '*');
			propId = Integer.parseInt(parts[0]);
			count = Integer.parseInt(parts[1]);

			if (propId == -1)
				addGold(count);
			else if (propId == -2)
				awardExp(count, false);
			else
				addItems(new Skill((short) propId), count);
		}
	}

	/**
	 * 为前两个同伴设定攻击目标
	 */
	public final void setTarget(Unit actor, Unit actor2) {
		// Applies only to the first two companions, and only to a new target. A companion without
		// a valid target takes actor2; one whose target is in range and within 80 pixels along x
		// keeps it; otherwise it switches only when actor2 is in range.
		if (actor != companions[0] && actor != companions[1])
			return;

		if (actor.target == actor2)
			return;

		if (!actor.hasValidTarget()) {
			actor.hasTarget = true;
			actor.target = actor2;
			return;
		}

		if (actor.isInRange(actor.target) && Math.abs(actor.posX - actor.target.posX) <= 80)
			return;

		if (!actor.isInRange(actor2))
			return;

		actor.target = actor2;
	}
}
