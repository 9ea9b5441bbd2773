package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds five party slots. Slot 0 is this hero, and slots 1 to 4 map to companions[slot - 1]. Every
 * per-slot array here has length 5 and is indexed by that slot number.
 */
public final class Hero extends Actor {
    public int level;
    public int activeCount = 0;
    public short[] cooldownTable = new short[75];
    public boolean enabled = false;
    public boolean hidden = false;
    boolean dashing;
    int rank;
    boolean grounded;
    public static final String[] characterNames = {
        "\u8fea\u8bfa", "\u72c4\u5b89\u5a1c", "\u9732\u9732", "\u8c79\u738b", "\u5a01\u5c14"};
    private int[] levels = new int[5];
    long[] expProgress = new long[5];
    long[] expLimits = new long[5];
    int[] hp = new int[5];
    int[] mp = new int[5];
    int[] maxHp = new int[5];
    int[] maxMp = new int[5];
    int[] attack = new int[5];
    int[] defense = new int[5];
    int[] chargeTimers = new int[5];
    private int[] critRate2 = new int[5];
    int[] dodge = new int[5];
    private int[] hpBonus = new int[5];
    int[] baseHp = new int[5];
    int[] baseMp = new int[5];
    int[] baseAttack = new int[5];
    int[] baseDefense = new int[5];
    int[] baseHit = new int[5];
    int[] baseCrit = new int[5];
    int[] baseDodge = new int[5];
    int[] bonusHp = new int[5];
    int[] bonusMp = new int[5];
    int[] bonusAttack = new int[5];
    int[] bonusDefense = new int[5];
    int[] bonusHit = new int[5];
    int[] bonusCrit = new int[5];
    int[] bonusDodge = new int[5];
    int[] energyEffectValues = new int[5];
    private int[] extraAttackPct = new int[5];
    private int[] extraDefensePct = new int[5];
    int[] attackPct = new int[5];
    private int[] extraHpPct = new int[5];
    private int[] extraMpPct = new int[5];
    private int[] bonusPoints = new int[5];
    int[] healBonus = new int[5];
    int[] dodgeBonus = new int[5];
    int[] hitCounts = new int[5];
    int[] growth = new int[5];
    int[] hpPercents = new int[5];
    Skill[][] equipment = new Skill[5][6];
    int[][] skillGrid = new int[5][10];
    int[] hpPct = new int[5];
    int[] mpPct = new int[5];
    int[] attackBonusPct = new int[5];
    int[] defensePct = new int[5];
    int[] critRate = new int[5];
    int[] critPct = new int[5];
    int[] buffed = new int[5];
    private byte flags = 0;
    Unit[] companions = new Unit[4];
    Skill[] items;
    int itemCount = 0;
    private ObjectTable inventory;
    private int[] cooldowns = new int[10];
    public int mode = 0;
    public boolean isReady = true;
    private ScriptValue[][] attackTable;
    private int state2;
    EffectSprite[] effectsArr;
    EffectSprite[] partySlots;
    private EffectSprite animator2;
    boolean eventLocked;
    public Attack menu;
    private int expPool = 0;
    private boolean alive = true;
    public static boolean debugMode = false;
    private int[] baseDamage = {310, 300, 300, 350, 330};
    private int[] hpPerLevel = {300, 300, 300, 300, 300};
    private int[] attackBaseTable = {25, 35, 40, 50, 30};
    private int[] cooldownTimes = {5, 7, 5, 10, 6};
    private int[] hitBaseTable = {10, 13, 12, 15, 8};
    private int[] critBaseTable = {10, 12, 13, 6, 8};
    private int[] attackGrowth = {30, 28, 30, 40, 32};
    private int[] defenseGrowth = {0, 5, 5, 0, 0};
    private int[] hitGrowth = {15, 17, 17, 19, 12};
    private int[] baseDamage2 = {5, 4, 5, 3, 6};
    private int[] hitCap = {40, 43, 42, 45, 38};
    private int[] dodgeCap = {40, 42, 43, 46, 38};
    private final int[] hpCaps = {200, 236, 254, 221, 218};
    private final int[] mpCaps = {272, 287, 287, 275, 272};
    private boolean extraFlag;
    public int[] hitCounts2 = new int[skillTitles.length];
    private int[] counts = new int[5];
    final int[] indexTable = {2, 10, 15, 20, 30, 40, 0, 10, 24, 32, 38, 41, 0, 0, 0, 12, 18, 22, 8,
        12, 23, 26, 37, 42, 5, 15, 25, 30, 35, 40};

    /**
     * Save layout. read() consumes exactly this sequence with the same field widths, so any change
     * here must be mirrored there. Values written with writeShort or writeByte keep only their low
     * 16 or 8 bits.
     */
    public final void write(DataOutputStream dos) throws IOException {
        int i;
        for (i = 0; i < this.effectsArr.length; i++) {
            dos.writeBoolean(this.effectsArr[i].flag1);
        }
        for (i = 0; i < this.partySlots.length; i++) {
            dos.writeBoolean(this.partySlots[i].flag1);
        }
        // Each entry is written as one byte, so values above 127 come back negative after
        // readByte.
        int[] skillLevels = this.hitCounts2;
        for (int j : skillLevels) {
            dos.writeByte(j);
        }
        short[] cooldowns = this.cooldownTable;
        for (short j : cooldowns) {
            dos.writeShort(j);
        }
        dos.writeUTF(this.label);
        dos.writeShort(this.posX);
        dos.writeShort(this.posY);
        dos.writeByte(this.direction2);
        dos.writeInt(this.expPool);
        dos.writeInt(this.rank);
        dos.writeBoolean(this.alive);
        dos.writeByte(this.state2);
        dos.writeBoolean(this.extraFlag);
        dos.writeBoolean(this.enabled);
        dos.writeBoolean(this.hidden);
        // Each low bit of flags marks a companion slot that read() restores through addCompanion.
        dos.writeByte(this.flags);
        for (i = 0; i < 5; i++) {
            dos.writeShort(this.levels[i]);
            dos.writeLong(this.expProgress[i]);
            dos.writeShort(this.hp[i]);
            dos.writeShort(this.mp[i]);
            dos.writeShort(this.baseHp[i]);
            dos.writeShort(this.baseMp[i]);
            dos.writeShort(this.baseAttack[i]);
            dos.writeShort(this.baseDefense[i]);
            dos.writeShort(this.baseHit[i]);
            dos.writeShort(this.baseCrit[i]);
            dos.writeShort(this.baseDodge[i]);
            dos.writeShort(this.bonusHp[i]);
            dos.writeShort(this.bonusMp[i]);
            dos.writeInt(this.bonusAttack[i]);
            dos.writeInt(this.bonusDefense[i]);
            dos.writeShort(this.bonusHit[i]);
            dos.writeShort(this.bonusCrit[i]);
            dos.writeShort(this.bonusDodge[i]);
            dos.writeShort(this.energyEffectValues[i]);
            dos.writeByte(this.hitCounts[i]);
            dos.writeByte(this.growth[i]);
            dos.writeByte(this.hpPercents[i]);
        }
        // The number of ids written depends on the current loader's imageIds. read() expects the
        // same count from getSkillIds(), so the loader must be in the same state on load.
        for (short v : getSkillIds()) {
            dos.writeShort(v);
        }
        // Only the first itemCount entries of items are saved.
        dos.writeShort(this.itemCount);
        for (i = 0; i < this.itemCount; i++) {
            this.items[i].save(dos);
        }
        // Equipped ids are written for each slot. read() skips them and rebuilds the equipment
        // grid from each item's owner and slot.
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
        for (i = 0; i < 5; i++) {
            for (int v : this.skillGrid[i]) {
                dos.writeShort(v);
            }
        }
        for (int cd : this.cooldowns) {
            dos.writeShort(cd);
        }

        dos.writeBoolean(Skill.inBattle);
        dos.writeShort(Skill.skillC);
        dos.writeShort(Skill.skillD);
        dos.writeShort(Skill.skillE);
        dos.writeShort(Skill.skillF);
        dos.writeShort(Skill.skillG);
        dos.writeShort(Skill.skillH);
    }

    /**
     * Returns an empty array when the loader has no imageIds. In that case no ids are written or
     * read.
     */
    private short[] getSkillIds() {
        FrameLoader att = (FrameLoader) LoaderRegistry.getInstance().loaders.get(this.attackTable[1][0].idx);
        return att.imageIds == null ? new short[0] : ((FrameLoader) LoaderRegistry.getInstance().loaders.get(this.attackTable[1][0].idx)).imageIds;
    }

    final void setLevel(int value) { this.levels[0] = value; recalcStats(0); }

    /**
     * Returns the experience credited to each slot. The entry is 0 for companion slots with no
     * companion.
     */
    public final int[] awardExp(int amount, boolean includeTotalExp) {
        int[] earned = new int[5];
        for (int slot = 0; slot < 5; slot++) {
            int expEarned = amount;
            // When includeTotalExp is set, a dashing hero or a stunned companion gets 30% of the
            // amount. For example, 100 becomes 30.
            if (includeTotalExp && slot == 0 && this.dashing) {
                expEarned = amount * 30 / 100;
            }
            if (slot != 0) {
                if (this.companions[slot - 1] == null) {
                    continue;
                }
                if (includeTotalExp && this.companions[slot - 1].isStunned()) {
                    expEarned = amount * 30 / 100;
                }
            }
            // growth is a percent bonus on top of the earned amount. For example, 100 with growth
            // 20 gives 120, and a reduced 30 gives 36.
            int total = expEarned + expEarned * this.growth[slot] / 100;
            this.expProgress[slot] += (long) total;
            // A loop rather than an if, because one award can cross several levels. levelUp calls
            // recalcStats, which raises expLimits before the next test. That limit is 180·L², so
            // 180 at level 1 and 720 at level 2.
            while (this.expProgress[slot] >= this.expLimits[slot]) {
                this.expProgress[slot] -= this.expLimits[slot];
                levelUp(slot);
            }
            earned[slot] = total;
        }
        return earned;
    }

    /**
     * Raises one slot by a level. It updates stat counters and the achievement grade, then
     * restores the slot to full HP and MP, and may announce newly learnable skills.
     */
    private void levelUp(int slot) {
        this.levels[slot]++;
        Game.addStat(new String[]{"\u8fea\u8bfa\u7b49\u7ea7", "\u72c4\u5b89\u5a1c\u7b49\u7ea7", "\u9732\u9732\u7b49\u7ea7", "\u8c79\u738b\u7b49\u7ea7", "\u5a01\u5c14\u7b49\u7ea7"}[slot], 1);
        Achievements a = Achievements.getInstance();
        if (a.gradeLevel <= this.levels[slot]) {
            a.gradeLevel = this.levels[slot];
        }
        addBonus(30);
        this.bonusHp[slot] += this.attackGrowth[slot];
        this.bonusMp[slot] += this.defenseGrowth[slot];
        this.bonusAttack[slot] += this.hitGrowth[slot];
        this.bonusDefense[slot] += this.baseDamage2[slot];
        if (this.levels[slot] < 10) {
            this.bonusHit[slot]++;
            this.bonusDodge[slot]++;
        } else {
            // From level 10 on, hit and dodge rise only on some levels. At level 15 the interval
            // is 2, so increases land on odd levels. At level 25 the interval is 3, so they land
            // where level % 3 == 2. Each stat stops at its hitCap or dodgeCap.
            int interval = (this.levels[slot] / 10) + 1;
            if (this.levels[slot] % interval == interval - 1) {
                if (this.bonusHit[slot] < this.hitCap[slot]) {
                    this.bonusHit[slot]++;
                }
                if (this.bonusDodge[slot] < this.dodgeCap[slot]) {
                    this.bonusDodge[slot]++;
                }
            }
        }
        // Stats must be recalculated before HP and MP are refilled, so the refill uses the new
        // maximums.
        recalcStats(slot);
        this.hp[slot] = this.maxHp[slot];
        this.mp[slot] = this.maxMp[slot];
        copyStatsToMember(slot);
        if (!Game.battle.settings.seenHint && slot == 0) {
            debugMode = true;
        }
        // indexTable holds six level thresholds per slot, starting at slot * 6. counts[slot] is
        // how many of them have been reached, at most 6. One level-up can pass several thresholds,
        // so the loop keeps counting while the level still meets the next one.
        if (this.counts[slot] < 6) {
            int nextIdx = (this.counts[slot] + (slot * 6));
            if (this.levels[slot] >= this.indexTable[nextIdx]) {
                int i = (slot + 1) * 6;
                for (int l = nextIdx; l < i && this.levels[slot] >= this.indexTable[l]; l++) {
                    this.counts[slot]++;
                }
                if (hasSkillUnlock()) {
                    Game.setStat(characterNames[slot] + "\u6709\u65b0\u6280\u80fd", 1);
                } else {
                    Game.battle.showMessage((characterNames[slot] + "\u6709\u65b0\u6280\u80fd\u53ef\u4ee5\u5b66\u4e60\u4e86").toCharArray());
                }
            }
        }
    }

    /**
     * Starts a new game state. Every slot goes back to level 1 with its starting table values.
     * Only slot 0 gets two starting items, looked up by the ids in hpCaps and mpCaps.
     */
    public final void reset3() {
        String[] receivers = new String[]{"\u8fea\u8bfa\u7b49\u7ea7", "\u72c4\u5b89\u5a1c\u7b49\u7ea7", "\u9732\u9732\u7b49\u7ea7", "\u8c79\u738b\u7b49\u7ea7", "\u5a01\u5c14\u7b49\u7ea7"};
        this.dashing = false;
        for (int slot = 0; slot < 5; slot++) {
            this.levels[slot] = 1;
            this.expProgress[slot] = 0L;
            this.baseHp[slot] = 0;
            this.baseMp[slot] = 0;
            this.baseAttack[slot] = 0;
            this.baseDefense[slot] = 0;
            this.baseHit[slot] = 0;
            this.baseCrit[slot] = 0;
            this.baseDodge[slot] = 0;
            this.hp[slot] = this.bonusHp[slot] = this.baseDamage[slot];
            this.mp[slot] = this.bonusMp[slot] = this.hpPerLevel[slot];
            this.bonusAttack[slot] = this.attackBaseTable[slot];
            this.bonusDefense[slot] = this.cooldownTimes[slot];
            this.bonusHit[slot] = this.hitBaseTable[slot];
            this.bonusCrit[slot] = 20;
            this.bonusDodge[slot] = this.critBaseTable[slot];
            this.energyEffectValues[slot] = 5;
            this.hpPercents[slot] = 0;
            if (slot == 0) {
                Item r = Game.getItem((short) this.hpCaps[slot]);
                this.equipment[slot][0] = new Skill(r);
                this.equipment[slot][0].equipToSlot(slot);
                addItem(this.equipment[slot][0]);
                r = Game.getItem((short) this.mpCaps[slot]);
                this.equipment[slot][1] = new Skill(r);
                this.equipment[slot][1].equipToSlot(slot);
                addItem(this.equipment[slot][1]);
            }
            refreshEquipment(slot);
            recalcStats(slot);
            Game.setStat(receivers[slot], 1);
        }
        // A threshold of 0 in indexTable marks a skill that is available from the start.
        for (int i = 0; i < this.indexTable.length; i++) {
            if (this.indexTable[i] == 0) {
                this.hitCounts2[i] = 1;
            }
        }
        this.mode = 0;
        this.menu = null;
        this.animator2 = null;
        rebuildRoleList();
        computeCounts();
        Game.reloadStats();
        Achievements.getInstance().reset();
        Game.scene.grounded = false;
        return;
    }

    /**
     * Loads the layout produced by write(), in the same order.
     */
    public final void read(DataInputStream dis) throws IOException {
        this.dashing = false;
        this.busy = false;
        this.menu = null;
        int i;
        for (i = 0; i < this.effectsArr.length; i++) {
            this.effectsArr[i].flag1 = dis.readBoolean();
        }
        for (i = 0; i < this.partySlots.length; i++) {
            this.partySlots[i].flag1 = dis.readBoolean();
        }
        this.hitCounts2 = new int[skillTitles.length];
        for (i = 0; i < this.hitCounts2.length; i++) {
            this.hitCounts2[i] = dis.readByte();
        }
        this.activeCount = 0;
        // activeCount counts only positive entries among the first 60.
        for (i = 0; i < this.cooldownTable.length; i++) {
            this.cooldownTable[i] = dis.readShort();
            if (i < 60 && this.cooldownTable[i] > 0) {
                this.activeCount++;
            }
        }
        this.label = dis.readUTF();
        setPosition((int) dis.readShort(), (int) dis.readShort());
        this.direction2 = dis.readByte();
        this.expPool = dis.readInt();
        this.rank = dis.readInt();
        this.alive = dis.readBoolean();
        // The saved state is kept in a local and applied only at the very end, after the party and
        // equipment are rebuilt.
        int savedState = dis.readByte() & 0xff;
        this.extraFlag = dis.readBoolean();
        this.enabled = dis.readBoolean();
        this.hidden = dis.readBoolean();
        this.flags = dis.readByte();
        // Called before the per-slot data is read.
        rebuildRoleList();
        for (i = 0; i < 5; i++) {
            this.levels[i] = dis.readShort();
            this.expProgress[i] = dis.readLong();
            this.hp[i] = dis.readShort();
            this.mp[i] = dis.readShort();
            this.baseHp[i] = dis.readShort();
            this.baseMp[i] = dis.readShort();
            this.baseAttack[i] = dis.readShort();
            this.baseDefense[i] = dis.readShort();
            this.baseHit[i] = dis.readShort();
            this.baseCrit[i] = dis.readShort();
            this.baseDodge[i] = dis.readShort();
            this.bonusHp[i] = dis.readShort();
            this.bonusMp[i] = dis.readShort();
            this.bonusAttack[i] = dis.readInt();
            this.bonusDefense[i] = dis.readInt();
            this.bonusHit[i] = dis.readShort();
            this.bonusCrit[i] = dis.readShort();
            this.bonusDodge[i] = dis.readShort();
            this.energyEffectValues[i] = dis.readShort();
            this.hitCounts[i] = dis.readByte();
            this.growth[i] = dis.readByte();
            this.hpPercents[i] = dis.readByte();
        }
        short[] skillIds = getSkillIds();
        for (i = 0; i < skillIds.length; i++) {
            short id = dis.readShort();
            // Only ids that differ from the current ones are reloaded. The old resource is
            // released before the new one is loaded.
            if (id != skillIds[i]) {
                ResourceCache.getInstance().release(skillIds[i]);
                this.frames[i] = ResourceCache.getInstance().load((short) id);
                skillIds[i] = (short) id;
            }
        }
        // The inventory and equipment are rebuilt from scratch, so no items from before the load
        // remain.
        this.inventory.clear();
        this.items = new Skill[100];
        this.itemCount = 0;
        this.equipment = new Skill[5][6];
        short count = dis.readShort();
        for (i = 0; i < count; i++) {
            Skill item = new Skill();
            item.load(dis);
            this.inventory.put(item.getId(), item);
            appendItem(item);
            // An owner of -1 means the item is not equipped. getSlot() counts from 1, hence the -1
            // when indexing equipment.
            if (item.owner != -1) {
                this.equipment[item.owner][item.getSlot() - 1] = item;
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
                this.skillGrid[i][j] = dis.readShort();
            }
        }
        for (i = 0; i < 10; i++) {
            this.cooldowns[i] = dis.readShort();
        }
        Skill.inBattle = dis.readBoolean();
        Skill.skillC = dis.readShort();
        Skill.skillD = dis.readShort();
        Skill.skillE = dis.readShort();
        Skill.skillF = dis.readShort();
        Skill.skillG = dis.readShort();
        Skill.skillH = dis.readShort();
        for (i = 0; i < 5; i++) {
            refreshEquipment(i);
        }
        computeCounts();
        // each bit of flags marks a companion slot to restore
        for (i = 0; i < this.companions.length; i++) {
            if ((this.flags >> i & 1) == 1) {
                addCompanion(i);
            }
        }
        // Equipment is reattached only for the hero and for companions actually restored above.
        // Items of absent companions stay in the grid.
        for (i = 0; i < this.equipment.length; i++) {
            if (i == 0 || this.companions[i - 1] != null) {
                for (int s = 0; s < 6; s++) {
                    Skill item = this.equipment[i][s];
                    if (item != null) {
                        item.attachTo(i);
                        item.equipToSlot(i);
                    }
                }
            }
        }
        recalcAll();
        updateDisplay();
        this.isReady = true;
        this.eventLocked = false;
        resetActions();
        Game.scene.setState2(savedState);
    }

    /**
     * Type 8 grants experience without the 30% reduction, types 9 and 12 add to expPool, and type
     * 11 goes to addBonus. Every call then recalculates all slots.
     */
    public final void setMode(int type, int value) {
        switch (type) {
            case 8: awardExp(value, false); break;
            case 9: case 12: this.expPool += value; break;
            case 11: addBonus(value); break;
        }
        recalcAll();
    }
    public static String getStatName(int key) {
        switch (key) {
            case 0: return "\u751f\u547d";
            case 1: return "\u9632\u5fa1\u529b";
            case 2: return "\u653b\u51fb\u529b";
            case 3: return "\u771f\u6c14";
            // Key 4 shares the fallback text used for unknown keys.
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


    public final void recalcAll() {
        for (int slot = 0; slot < 5; slot++) {
            recalcTotals(slot);
            recalcStats(slot);
        }
    }

    /**
     * Derives the current stats for one slot from base, bonus and percent values. Integer division
     * truncates each percent step.
     */
    public final void recalcStats(int slot) {
        this.expLimits[slot] = 180 * this.levels[slot] * this.levels[slot];
        this.maxHp[slot] = this.baseHp[slot] + this.bonusHp[slot];
        this.maxHp[slot] += this.maxHp[slot] * (this.hpPct[slot] + this.extraHpPct[slot]) / 100;
        // HP and MP are clamped only after their maximums are recomputed, so a lowered maximum
        // also lowers the current value.
        this.hp[slot] = this.hp[slot] > this.maxHp[slot] ? this.maxHp[slot] : this.hp[slot];
        this.maxMp[slot] = this.baseMp[slot] + this.bonusMp[slot];
        this.maxMp[slot] += this.maxMp[slot] * (this.mpPct[slot] + this.extraMpPct[slot]) / 100;
        this.mp[slot] = this.mp[slot] > this.maxMp[slot] ? this.maxMp[slot] : this.mp[slot];
        this.attack[slot] = this.baseAttack[slot] + this.bonusAttack[slot];
        // Two percent steps compound. For example, 100 with 20% gives 120, and a further 10% gives
        // 132.
        this.attack[slot] += this.attack[slot] * (this.attackBonusPct[slot] + this.extraAttackPct[slot]) / 100;
        this.attack[slot] += this.attack[slot] * this.attackPct[slot] / 100;
        this.defense[slot] = this.baseDefense[slot] + this.bonusDefense[slot];
        this.defense[slot] += this.defense[slot] * (this.defensePct[slot] + this.extraDefensePct[slot]) / 100;
        this.chargeTimers[slot] = this.baseHit[slot] + this.bonusHit[slot];
        this.chargeTimers[slot] += this.chargeTimers[slot] * this.critRate[slot] / 100;
        this.chargeTimers[slot] += this.healBonus[slot];
        // Hit, dodge and crit are capped at 100. The flat bonuses are added before the cap.
        this.chargeTimers[slot] = this.chargeTimers[slot] > 100 ? 100 : this.chargeTimers[slot];
        this.dodge[slot] = this.baseDodge[slot] + this.bonusDodge[slot];
        this.dodge[slot] += this.dodge[slot] * this.buffed[slot] / 100;
        this.dodge[slot] += this.dodgeBonus[slot];
        this.dodge[slot] = this.dodge[slot] > 100 ? 100 : this.dodge[slot];
        this.critRate2[slot] = this.baseCrit[slot] + this.bonusCrit[slot];
        this.critRate2[slot] += this.critRate2[slot] * this.critPct[slot] / 100;
        this.critRate2[slot] = this.critRate2[slot] > 100 ? 100 : this.critRate2[slot];
        // hpBonus takes hitCounts capped at 4.
        this.hpBonus[slot] = this.hitCounts[slot] > 4 ? 4 : this.hitCounts[slot];
        copyStatsToMember(slot);
    }
}
