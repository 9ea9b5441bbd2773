/*
 * Holds one owned copy of an item template (its level, quantity, wearer, enchant bonuses and
 * optional extra effect data) and reads the template's packed effect data in several ways. The
 * readers walk one layout: a short effect count, then for each effect a short length and a short
 * kind followed by a kind-specific payload, with kind 15 nesting per-level blocks. Using the item,
 * equipping, unequipping, enchanting another copy, describing, pricing and reskinning a Unit all
 * read through one shared static scratchReader, so they must not interleave unless the read
 * position is saved and restored. Effects change Game.hero's per-party-slot arrays indexed by
 * slot, and save and load write the instance fields in one fixed order.
 */
package com.fs.arpg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 物品 道具等
 */
public final class Skill {
    /**
     * Party index (0 the hero, n companion n) that the effect methods use to index Game.hero's
     * per-slot arrays; attachTo, applyToSlot, equipToSlot and unequipFromSlot set it before any
     * effect is read.
     */
    private int slot;
    public Item template;
    public short level = 1;
    /**
     * -1 means not worn; equipToSlot sets it to the slot, unequipFromSlot puts it back to -1, and
     * save stores it in a single byte.
     */
    public int wornBy = -1;//物品位置
    /**
     * Number of effect records held in extraData; the extra loops run only when it is above zero,
     * and writeAttackRecord sets it to 1.
     */
    private int extraLength;
    /**
     * Extra effect records in the same per-effect layout as template.data but with no leading
     * count; they are applied after the template's own effects.
     */
    private byte[] extraData;
    public int quantity = 1;
    /**
     * One reader shared by the methods here. Each call repoints it with setData, so a method that
     * calls another one partway through a walk loses its position unless it saves it first.
     */
    private static SpriteSheet scratchReader = new SpriteSheet();
    static Skill EMPTY = new Skill();
    static boolean inBattle;
    static int boughtItem4;
    static int boughtItem5;
    static int boughtItem6;
    static int boughtItem7;
    static int boughtItem9;
    static int boughtItem10;
    /**
     * Template id of the item last enchanted onto this copy, or -1 when there is none; isEnchanted
     * tests it and clearBonuses resets it.
     */
    short enchantId = -1;
    /**
     * Enchant bonuses built up by applyStatEffects. equipToSlot adds them to the wearer's gear
     * stats and unequipFromSlot subtracts the same amounts, so they must not change while the copy
     * is worn.
     */
    private int attackBonus;
    private int defenseBonus;
    private int hitBonus;
    private int dodgeBonus;
    private int energyRegenBonus;
    private int speedBonus;
    /**
     * Slot lookup by the top four bits of a packed image entry.
     */
    private short[] imageSlots;

    /**
     * Looks the template up by id through Game.getItem; every constructor gives imageSlots the
     * same table.
     */
    public Skill(short itemId) {
        this.imageSlots = new short[]{0, 0, 1, 0, 0, 0};
        this.template = Game.getItem(itemId);
    }

    public Skill(Item item) {
        this.imageSlots = new short[]{0, 0, 1, 0, 0, 0};
        this.template = item;
    }

    /**
     * Leaves template null; load fills it from the stream before any method that reads the
     * template can be used.
     */
    public Skill() {
        this.imageSlots = new short[]{0, 0, 1, 0, 0, 0};
    }

    public final boolean isEnchanted() {
        if (this.enchantId >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops the enchant. It resets enchantId, every bonus and the extra effect data, so
     * isEnchanted turns false and save writes no extra block. Call it only while the copy is not
     * worn, because unequipFromSlot subtracts whatever bonuses are current.
     */
    public final void clearBonuses() {
        this.enchantId = -1;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.hitBonus = 0;
        this.dodgeBonus = 0;
        this.speedBonus = 0;
        this.energyRegenBonus = 0;
        this.extraLength = 0;
        this.extraData = null;
    }

    /**
     * Marks this copy as worn by party slot (0 the hero, n companion n) before it is equipped.
     */
    public final void attachTo(int slot) {
        this.slot = slot;
        this.wornBy = slot;
    }

    public final short getTemplateId() {
        return this.template.id;
    }

    public final int getTemplateKind() {
        return this.template.kind;
    }

    public final int getEquipSlot() {
        return this.template.getEquipSlot();
    }

    /**
     * Uses the item on a party slot. It reads the template's effect count and runs applyEffects
     * over those effects, then over any extra effects, then asks the hero to recompute that slot's
     * stats. A negative slot returns before recalcStats.
     */
    public final void applyToSlot(int slot) {
        this.slot = slot;
        Hero hero = Game.hero;
        scratchReader.setData(this.template.data);
        short count = scratchReader.readShort();
        this.applyEffects(scratchReader, count);
        if (this.extraLength > 0) {
            scratchReader.setData(this.extraData);
            this.applyEffects(scratchReader, this.extraLength);
        }

        if (slot < 0) {
            return;
        }

        hero.recalcStats(slot);
    }

    /**
     * Enchants target with this item: the template's effects, then any extra effects, are read as
     * bonuses that build up on target rather than on the hero.
     */
    public final void applyToTarget(Skill target) {
        scratchReader.setData(this.template.data);
        short count = scratchReader.readShort();
        applyStatEffects(target, scratchReader, count);
        if (this.extraLength > 0) {
            scratchReader.setData(this.extraData);
            applyStatEffects(target, scratchReader, this.extraLength);
        }
    }

    /**
     * Reads a byte count and that many packed shorts. Each entry whose top four bits map to 1 sets
     * the wearer's equip image id to its low twelve bits, with 0 turned into 255. Example: entry
     * 0x2005 gives index 2, which maps to 1, so the image id is 5.
     */
    private void applyEquipImages(SpriteSheet sheet) {
        byte count = sheet.readByte();

        for (int i = 0; i < count; ++i) {
            short entry = sheet.readShort();
            // The top four bits select an entry in imageSlots; only mapped value 1 sets an equip
            // image.
            short mapped = this.imageSlots[entry >> 12 & 15];
            if (mapped == 1) {
                int maxLevel;
                if ((maxLevel = entry & 4095) == 0) {
                    maxLevel = 255;
                }

                // A later matching entry overwrites an earlier one, so the last match wins.
                Game.hero.equipImageIds[this.slot] = maxLevel;
            }
        }
    }

    /**
     * Turns a recipe payload (effect 18) into text: result id, chance, bonus, material count, then
     * each material id and amount, each followed by a space. Example: materials 10×3 and 11×1,
     * result 50, bonus 0 and chance 80 give "50 80 0 2 10 3 11 1 ".
     */
    private static String describeRecipe(SpriteSheet sheet) {
        short count;
        short[] ids = new short[count = (short) (sheet.readByte() & 255)];
        int[] amounts = new int[count];

        for (int i = 0; i < count; ++i) {
            ids[i] = sheet.readShort();
            amounts[i] = sheet.readShort();
        }

        short resultId = sheet.readShort();
        int bonus = sheet.readInt();
        short chance = (short) (sheet.readByte() & 255);
        StringBuffer buffer = new StringBuffer();
        buffer.append(resultId);
        buffer.append(" ");
        buffer.append(chance);
        buffer.append(" ");
        buffer.append(bonus);
        buffer.append(" ");
        buffer.append(count);
        buffer.append(" ");

        for (int i = 0; i < count; ++i) {
            buffer.append(ids[i]);
            buffer.append(" ");
            buffer.append(amounts[i]);
            buffer.append(" ");
        }

        return buffer.toString();
    }

    /**
     * Runs the consumable side of each effect on this.slot. The length short before each kind is
     * read and dropped, so every case must read exactly its own payload or the next effect is
     * misread. Kinds without a case read no payload.
     */
    private void applyEffects(SpriteSheet sheet, int effectCount) {
        for (int i = 0; i < effectCount; ++i) {
            sheet.readShort();
            switch (sheet.readShort()) {//kind

                case 0:
                    int hp = sheet.readInt();
                    Game.hero.heal(hp, this.slot);
                    break;
                case 1:
                    Game.hero.healSlot(this.slot);
                    break;
                case 2:
                    int energy = sheet.readInt();
                    Game.hero.restoreEnergy(energy, this.slot);
                    break;
                case 3:
                    Game.hero.restoreEnergySlot(this.slot);
                    break;
                case 4:
                    this.addBaseHp(sheet);
                    break;
                case 5:
                    this.addBaseMp(sheet);
                    break;
                case 6:
                    int attack = sheet.readInt();
                    // Kinds 6 to 10 add permanently to the slot's base arrays, unlike the gear
                    // arrays that equipToSlot fills.
                    attack += Game.hero.baseAttack[this.slot];
                    Game.hero.baseAttack[this.slot] = attack;
                    break;
                case 7:
                    int defense = sheet.readInt();
                    defense += Game.hero.baseDefense[this.slot];
                    Game.hero.baseDefense[this.slot] = defense;
                    break;
                case 8:
                    int hit = sheet.readInt();
                    hit += Game.hero.baseHit[this.slot];
                    Game.hero.baseHit[this.slot] = hit;
                    break;
                case 9:
                    int crit = sheet.readInt();
                    Game.hero.baseCrit[this.slot] += crit;
                    break;
                case 10:
                    int dodge = sheet.readInt();
                    Game.hero.baseDodge[this.slot] += dodge;
                    // Base dodge is capped at 100; the crit addition above has no cap.
                    if (Game.hero.baseDodge[this.slot] > 100) {
                        Game.hero.baseDodge[this.slot] = 100;
                    }
                    break;
                case 11:
                    // Slot 0 clears the hero's statusEffect. Any other slot clears the attack of
                    // companion slot-1, calling end on it before it is set to null.
                    if (this.slot != 0) {
                        if (Game.hero.companions[this.slot - 1] != null && Game.hero.companions[this.slot - 1].attack != null) {
                            Game.hero.companions[this.slot - 1].attack.end(Game.hero.companions[this.slot - 1]);
                            Game.hero.companions[this.slot - 1].attack = null;
                        }
                    } else if (Game.hero.statusEffect != null) {
                        Game.hero.statusEffect.end(Game.hero);
                        Game.hero.statusEffect = null;
                    }
                    break;
                case 14:
                    String scriptName = sheet.readString();
                    ScriptRunner runner = (ScriptRunner) Game.eventMap.get(scriptName);
                    // The named script must exist in eventMap; if it does not finish at once it is
                    // kept in Game.skillScript so it can continue.
                    runner.reset();
                    runner.execute();
                    if (!runner.isFinished()) {
                        Game.skillScript = runner;
                    }
                    break;
                case 15:
                    // take the equipped copy off while the level data is applied, then put it back
                    int position = sheet.position;
                    boolean wasEquipped = false;
                    // If this copy at its current level is worn in the slot's row, it is
                    // unequipped so its old-level effects are subtracted; the re-equip below adds
                    // the effects of the new level.
                    if (Game.hero.hasItemInRow(this.template, this.level, this.slot)) {
                        wasEquipped = true;
                        Game.hero.equipment[this.slot][this.template.kind - 1].unequipFromSlot(this.slot);
                        Game.hero.equipment[this.slot][this.template.kind - 1] = null;
                    }

                    sheet.position = position;
                    // Mode 3 walks the current level's block, consumes its materials, spends its
                    // gold and raises level by one.
                    this.applyOrDescribeEffects(sheet, 3);
                    position = sheet.position;
                    if (wasEquipped) {
                        Game.hero.equipment[this.slot][this.template.kind - 1] = this;
                        Game.hero.equipment[this.slot][this.template.kind - 1].equipToSlot(this.slot);
                    }

                    sheet.position = position;
                    break;
                case 18:
                    // Crafting. It reads the materials, the result id, a merit cost and a 0..255
                    // chance byte rolled against 100. Merit is spent whatever the roll. On failure
                    // only materials whose template kind is 9 are consumed; on success all of them
                    // are consumed and one result item is added. getItemById must find each
                    // material, which hasMaterials can check first.
                    short count;
                    short[] ids = new short[count = (short) (sheet.readByte() & 255)];
                    int[] amounts = new int[count];

                    for (short j = 0; j < count; ++j) {
                        ids[j] = sheet.readShort();
                        amounts[j] = sheet.readShort();
                    }

                    short resultId = sheet.readShort();
                    int bonus = sheet.readInt();
                    boolean success = Game.rollChance(sheet.readByte() & 255, 0, 100);
                    Game.hero.spendMerit(bonus);

                    for (short j = 0; j < count; ++j) {
                        Skill owned = Game.hero.getItemById(ids[j]);
                        if (!success && owned.template.kind == 9) {
                            Game.hero.consumeItems(ids[j], amounts[j]);
                        }

                        if (success) {
                            Game.hero.consumeItems(ids[j], amounts[j]);
                        }
                    }

                    if (success) {
                        Game.hero.addItemById(resultId);
                    }
                    break;
                case 20:
                    // Heals and restores energy by the slot's own maxima.
                    Game.hero.heal(Game.hero.maxHp[this.slot], this.slot);
                    Game.hero.restoreEnergy(Game.hero.maxMp[this.slot], this.slot);
                    break;
                default:
                    break;
                case 24:
                    // Example: maxHp 400 and percent 5 store 20, with a timer of 5.
                    int percent = sheet.readInt();
                    Game.hero.effectValues[this.slot] = Game.hero.maxHp[this.slot] * percent / 100;
                    Game.hero.effectTimers[this.slot] = 5;
                    break;
                case 27:
                    // Kinds 27 and 28 carry an int that has no effect on use but must be read to
                    // keep the reader aligned.
                    sheet.readInt();
                    break;
                case 28:
                    sheet.readInt();
                    break;
                // Kind 29 carries a set id short, which is read and discarded on use.
                case 29:
                    sheet.readShort();
                    break;
            }
        }
    }

    /**
     * Enchant reading of the effect walk. Stat kinds add into target's bonus fields, kind 12
     * becomes target's extra data, and kinds 4 and 5 raise the base HP or MP of this copy's slot
     * rather than anything on target. Kinds without a case read no payload.
     */
    private void applyStatEffects(Skill target, SpriteSheet sheet, int effectCount) {
        for (int i = 0; i < effectCount; ++i) {
            // Set once per effect, so whenever the count is above zero it ends up as this
            // template's id.
            target.enchantId = this.template.id;
            sheet.readShort();
            short kind = sheet.readShort();
            switch (kind) {
                default:
                    break;
                case 3:
                    // Kind 3 records the hero's current state as lastState and reads no payload.
                    Game.hero.lastState = Game.hero.currentState;
                    break;
                case 4:
                    this.addBaseHp(sheet);
                    break;
                case 5:
                    this.addBaseMp(sheet);
                    break;
                case 6:
                    target.attackBonus += sheet.readInt();
                    break;
                case 7:
                    target.defenseBonus += sheet.readInt();
                    break;
                case 8:
                    target.hitBonus += sheet.readInt();
                    break;
                case 10:
                    target.dodgeBonus += sheet.readInt();
                    // dodgeBonus is capped at 100, the same limit applyEffects uses for dodge.
                    if (target.dodgeBonus > 100) {
                        target.dodgeBonus = 100;
                    }
                    break;
                case 12:
                    // Each kind 12 replaces target's extra data, so only the last one in the list
                    // is kept.
                    writeAttackRecord(sheet, target);
                    break;
                case 13:
                    // Speed is assigned rather than added, so a later enchant overwrites it.
                    target.speedBonus = sheet.readInt();
                    break;
                case 21:
                    sheet.readInt();
                    break;
                case 25:
                    target.energyRegenBonus += sheet.readInt();
                    break;
                case 27:
                    sheet.readInt();
                    break;
                case 28:
                    sheet.readInt();
                    break;
            }
        }
    }

    /**
     * Equips the copy onto a party slot. It marks wornBy, runs applyEffectType for each template
     * effect and each extra effect, then adds the stored enchant bonuses to the gear arrays. Equip
     * slots 2, 3 and 5 also trigger the set check below.
     */
    public final void equipToSlot(int slot) {
        this.slot = slot;
        this.wornBy = slot;
        int count;
        scratchReader.setData(this.template.data);
        count = scratchReader.readShort();
        this.applyEffectLoop(scratchReader, count);
        if (this.extraLength > 0) {
            scratchReader.setData(this.extraData);
            this.applyEffectLoop(scratchReader, this.extraLength);
        }
        Hero hero = Game.hero;
        hero.gearAttack[slot] += this.attackBonus;
        hero.gearDefense[slot] += this.defenseBonus;
        hero.energyEffectValues[slot] += this.energyRegenBonus;
        hero.gearHit[slot] += this.hitBonus;
        hero.gearDodge[slot] += this.dodgeBonus;
        hero.speedBonus[slot] += this.speedBonus;
        if (this.template.getEquipSlot() == 2 || this.template.getEquipSlot() == 5 || this.template.getEquipSlot() == 3) {

            int readyIndex = -1;

            // setPiecesWorn is filled by kind 29 effects, so pieces applied just above already
            // count. Example: if column 2 has reached 3, skill 152 is created and equipped into
            // the same slot.
            for (int j = 0; j < 10; ++j) {
                if (hero.setPiecesWorn[slot][j] >= 3) {
                    readyIndex = j;
                    break;
                }
            }

            Skill existing;
            // Any skill held in equipment[slot][5] is dropped, and the slot's percentage bonuses
            // are zeroed, before a new one is granted.
            if ((existing = hero.equipment[slot][5]) != null) {
                hero.equipment[slot][5] = null;
                hero.hpPct[slot] = 0;
                hero.mpPct[slot] = 0;
                hero.attackBonusPct[slot] = 0;
                hero.defensePct[slot] = 0;
                hero.hitPct[slot] = 0;
                hero.critPct[slot] = 0;
                hero.dodgePct[slot] = 0;
            }

            if (readyIndex != -1) {
                Skill granted = new Skill((short) (readyIndex + 150));
                granted.equipToSlot(slot);
                // Records the granted skill's id on the menu screen.
                Game.battle.menuScreen.grantedSkill = granted.template.id;
            }
        }
    }

    /**
     * Kinds 0, 7, 8 and 9 are stackable; every other kind returns false.
     */
    public final boolean isStackable() {
        byte kind;
        if ((kind = this.template.kind) != 0 && kind != 8 && kind != 9) {
            if (kind != 7) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * True only for kinds 0 through 3 inclusive.
     */
    public static boolean isValidKind(short kind) {
        if (kind >= 0 && kind <= 3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the level-count byte of the first kind 15 effect; an item without one reports 1.
     * skip(length - 2) works because length already counts the kind short that was read.
     */
    public final int getMaxLevel() {
        scratchReader.setData(this.template.data);
        short count = scratchReader.readShort();

        int i;
        for (i = 0; i < count; ++i) {
            short length = scratchReader.readShort();
            if (scratchReader.readShort() == 15) {
                byte levels = scratchReader.readByte();
                return levels;
            }

            scratchReader.skip(length - 2);
        }

        return 1;
    }

    /** False when the hero lacks a material of this item's recipe (effect 18), which the craft takes without looking. */
    public final boolean hasMaterials() {
        // Returns true as soon as every material of the first recipe is held, and also when there
        // is no recipe. Materials are checked in order, and the first shortfall ends the scan.
        scratchReader.setData(this.template.data);
        short count = scratchReader.readShort();

        for (int i = 0; i < count; ++i) {
            short length = scratchReader.readShort();
            if (scratchReader.readShort() == 18) {
                int materials = scratchReader.readByte() & 255;
                for (int j = 0; j < materials; ++j) {
                    // Java evaluates arguments left to right, so the id is read before the amount.
                    if (!Game.hero.hasItemCount(scratchReader.readShort(), scratchReader.readShort())) {
                        return false;
                    }
                }
                return true;
            }

            scratchReader.skip(length - 2);
        }

        return true;
    }

    /**
     * True only when a kind 15 effect exists and level is below its level count; level 3 of 3
     * gives false.
     */
    public final boolean isUpgradable() {
        scratchReader.setData(this.template.data);
        short count = scratchReader.readShort();

        for (int i = 0; i < count; ++i) {
            short length = scratchReader.readShort();
            if (scratchReader.readShort() != 15) {
                scratchReader.skip(length - 2);
            } else {
                byte levels = scratchReader.readByte();

                if (this.level >= levels) {
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Same walk as applyEffects but through applyEffectType, the equip reading; the length short
     * is dropped.
     */
    private void applyEffectLoop(SpriteSheet sheet, int count) {
        for (int i = 0; i < count; ++i) {
            sheet.readShort();
            this.applyEffectType(sheet);
        }

    }

    /**
     * Reverses equipToSlot. It sets wornBy to -1, reverses each template effect and each extra
     * effect through removeEffectType, then subtracts the enchant bonuses.
     */
    public final void unequipFromSlot(int slot) {
        this.slot = slot;
        this.wornBy = -1;
        int count;
        scratchReader.setData(this.template.data);
        count = scratchReader.readShort();
        this.removeEffectLoop(scratchReader, count);
        if (this.extraLength > 0) {
            // Replaces the shared reader with a new one over the extra data.
            scratchReader = new SpriteSheet(this.extraData);
            this.removeEffectLoop(scratchReader, this.extraLength);
        }
        Game.hero.gearAttack[slot] -= this.attackBonus;
        Game.hero.gearDefense[slot] -= this.defenseBonus;
        Game.hero.gearHit[slot] -= this.hitBonus;
        Game.hero.energyEffectValues[slot] -= this.energyRegenBonus;
        Game.hero.gearDodge[slot] -= this.dodgeBonus;
        Game.hero.speedBonus[slot] -= this.speedBonus;
    }

    private void removeEffectLoop(SpriteSheet sheet, int count) {
        for (int i = 0; i < count; ++i) {
            sheet.readShort();
            this.removeEffectType(sheet);
        }

    }

    /**
     * Returns the cost shorts from the level block of this copy inside the first kind 15 effect,
     * which it expects to exist. Earlier blocks are skipped by their length short. It then reads
     * the block header, skips the block's nested effects and collects a byte-counted list of
     * shorts.
     */
    public final int[] getCostList() {
        scratchReader.setData(this.template.data);
        short count = scratchReader.readShort();

        int i;
        for (i = 0; i < count; ++i) {
            short length = scratchReader.readShort();
            if (scratchReader.readShort() == 15) {
                break;
            }

            scratchReader.skip(length - 2);
        }

        short currentLevel;
        // Example: level 5 with 3 levels is capped to 3, so blocks 1 and 2 are skipped.
        short cappedLevel = (short) (currentLevel = this.level);
        byte maxLevel = scratchReader.readByte();
        if (currentLevel >= maxLevel) {
            cappedLevel = maxLevel;
        }

        for (int j = 1; j < cappedLevel; ++j) {
            short length = scratchReader.readShort();
            scratchReader.skip(length);
        }

        scratchReader.readShort();
        scratchReader.readShort();
        scratchReader.readByte();
        byte effectCount = scratchReader.readByte();

        for (i = 0; i < effectCount; ++i) {
            short length = scratchReader.readShort();
            scratchReader.skip(length);
        }

        byte costCount = scratchReader.readByte();
        int[] costs = new int[costCount];

        for (int j = 0; j < costCount; ++j) {
            costs[j] = scratchReader.readShort();
        }

        return costs;
    }

    /**
     * Builds the text of every template effect at the current level, separated by spaces; the
     * extra data is not described.
     */
    public final String getDescription() {
        scratchReader.setData(this.template.data);
        StringBuffer buffer = new StringBuffer();
        short count = scratchReader.readShort();
        this.appendDescriptions(scratchReader, count, buffer);
        return buffer.toString();
    }

    /**
     * Describes the item as though it were at the given level, then puts the real level back
     * before returning.
     */
    public final String getDescriptionAt(int level) {
        short savedLevel = this.level;
        this.level = (short) level;
        StringBuffer buffer;
        scratchReader.setData(this.template.data);
        buffer = new StringBuffer();
        short count;
        count = scratchReader.readShort();
        this.appendDescriptions(scratchReader, count, buffer);
        this.level = savedLevel;
        return buffer.toString();
    }

    /**
     * A null result (kind 19) adds nothing, an empty string adds no separator, and no space
     * follows the last effect.
     */
    private void appendDescriptions(SpriteSheet sheet, int count, StringBuffer buffer) {
        int last = count - 1;

        for (int i = 0; i < count; ++i) {
            short length = sheet.readShort();
            String text;
            if ((text = this.describeEffect(sheet, length)) != null) {
                buffer.append(text);
                if (text.length() > 0 && i != last) {
                    buffer.append(" ");
                }
            }
        }

    }

    /**
     * load reads the same fixed order: id, level, quantity, wornBy, an extra-data flag with count,
     * byte length and bytes, then enchant id and bonuses. The bonuses are written as shorts and
     * the last two as single bytes, so values outside those widths do not round-trip.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeShort(this.template.id);
        stream.writeShort(this.level);
        stream.writeInt(this.quantity);
        // wornBy is written as one byte and read back signed, so -1 survives the round trip.
        stream.writeByte(this.wornBy);
        if (this.extraData != null) {
            stream.writeBoolean(true);
            stream.writeShort(this.extraLength);
            stream.writeShort(this.extraData.length);
            stream.write(this.extraData);
        } else {
            stream.writeBoolean(false);
        }

        stream.writeShort(this.enchantId);
        stream.writeShort(this.attackBonus);
        stream.writeShort(this.dodgeBonus);
        stream.writeShort(this.hitBonus);
        stream.writeShort(this.defenseBonus);
        // load reads these two bytes as unsigned, so values from 0 to 255 round-trip.
        stream.writeByte(this.energyRegenBonus);
        stream.writeByte(this.speedBonus);
    }

    public final void load(DataInputStream stream) throws IOException {
        short templateId;
        templateId = stream.readShort();
        // The template comes from Game.getItem by id, so the item table must be loaded before load
        // is called.
        this.template = Game.getItem(templateId);
        this.level = stream.readShort();
        this.quantity = stream.readInt();
        this.wornBy = stream.readByte();
        if (stream.readBoolean()) {
            this.extraLength = stream.readShort();
            this.extraData = new byte[stream.readShort()];
            stream.readFully(this.extraData);
        }

        this.enchantId = stream.readShort();
        this.attackBonus = stream.readShort();
        this.dodgeBonus = stream.readShort();
        this.hitBonus = stream.readShort();
        this.defenseBonus = stream.readShort();
        // Masking with 255 reads the byte as unsigned.
        this.energyRegenBonus = stream.readByte() & 255;
        this.speedBonus = stream.readByte() & 255;
    }

    /**
     * Reads one effect's kind and payload and returns its display text. Kinds 6, 7 and 8 add this
     * copy's enchant bonuses to the value shown, so attack 20 with attackBonus 5 shows 25. Kinds
     * without a case read no payload and return an empty string.
     */
    private String describeEffect(SpriteSheet sheet, int length) {
        String text;
        int value;
        int kind;
        kind = sheet.readShort();
        switch (kind) {
            case 0:
                value = sheet.readInt();
                return new StringBuffer().append("补充生命 ").append(value).toString();
            case 1:
                return "补满生命  ";
            case 2:
                value = sheet.readInt();
                return new StringBuffer().append("补充体力 ").append(value).toString();
            case 3:
                return "补满体力  ";
            case 4:
                value = sheet.readInt();
                return new StringBuffer().append("生命上限 ").append(value).toString();
            case 5:
                value = sheet.readInt();
                return new StringBuffer().append("增加体力上限 ").append(value).toString();
            case 6:
                value = sheet.readInt();
                value += this.attackBonus;
                return new StringBuffer().append("攻击力 ").append(value).toString();
            case 7:
                value = sheet.readInt() + this.defenseBonus;
                return new StringBuffer().append("防御力 ").append(value).toString();
            case 8:
                value = sheet.readInt() + this.hitBonus;
                return new StringBuffer().append("增加暴击 ").append(value).toString();
            case 9:
                value = sheet.readInt();
                return new StringBuffer().append("增加命中 ").append(value).toString();
            case 10:
                value = sheet.readInt();
                return new StringBuffer().append("增加闪避 ").append(value).toString();
            case 11:
                return "清除主角不良状态";
            case 12:
                Attack attack;
                (attack = new Attack()).loadFrom(sheet);
                text = attack.describe();
                return text;
            case 13:
                value = sheet.readInt();
                return new StringBuffer().append("增加战斗中移动速度 ").append(value).toString();
            case 14:
                sheet.readString();
                return "";
            case 15:
                // A levelled effect is described by the current level's block in mode 2, which
                // changes nothing.
                return this.applyOrDescribeEffects(sheet, 2);
            case 16:
            case 17:
            default:
                return "";

            case 18:
                return describeRecipe(sheet);
            case 19:
                // length counts the kind short already read, so skipping length - 2 bytes passes
                // the rest of the record; null tells callers to add no text.
                sheet.skip(length - 2);
                return null;
            case 20:
                return "复活主角";
            case 21:
                value = sheet.readInt();
                return new StringBuffer().append("神力恢复增加 ").append(value).toString();
            case 23:
                value = sheet.readInt();
                return new StringBuffer().append("增加灵力 ").append(value).toString();
            case 24:
                value = scratchReader.readInt();
                return new StringBuffer().append("每2秒恢复生命").append(value).append("%，持续5秒 ").toString();
            case 25:
                value = sheet.readInt();
                return new StringBuffer().append("每秒恢复体力 ").append(value).append("点").toString();
            case 27:
                value = sheet.readInt();
                return new StringBuffer().append("体力恢复 ").append(value).toString();
            case 28:
                value = sheet.readInt();
                return new StringBuffer().append("掉宝率+ ").append(value).toString();
            case 29:
                Item item;
                // Shows the named item's description followed by a suffix; an unknown id gives an
                // empty string.
                if ((item = Game.getItem(sheet.readShort())) == null) {
                    return "";
                }

                text = new String(item.description);
                return new StringBuffer().append(text).append("之一 ").toString();
            case 30:
                value = sheet.readInt();
                return new StringBuffer().append("生命上限整体提升 ").append(value).append("%").toString();
            case 31:
                value = sheet.readInt();
                return new StringBuffer().append("体力上限整体提升 ").append(value).append("%").toString();
            case 32:
                value = sheet.readInt();
                return new StringBuffer().append("攻击力整体提升 ").append(value).append("%").toString();
            case 33:
                value = sheet.readInt();
                return new StringBuffer().append("防御力整体提升 ").append(value).append("%").toString();
            case 34:
                value = sheet.readInt();
                return new StringBuffer().append("暴击率整体提升 ").append(value).append("%").toString();
            case 35:
                value = sheet.readInt();
                return new StringBuffer().append("命中率整体提升 ").append(value).append("%").toString();
            case 36:
                value = sheet.readInt();
                return new StringBuffer().append("回避率整体提升 ").append(value).append("%").toString();
            case 37:
                value = sheet.readInt();
                return new StringBuffer().append("增加经验 ").append(value).toString();
        }
    }

    /**
     * Adds to the base HP (not the gear HP) of this.slot, also when reached from applyStatEffects.
     */
    private void addBaseHp(SpriteSheet sheet) {
        int amount = sheet.readInt();
        Game.hero.baseHp[this.slot] += amount;
    }

    private void addBaseMp(SpriteSheet sheet) {
        int amount = sheet.readInt();
        Game.hero.baseMp[this.slot] += amount;
    }

    /**
     * Turns an Attack payload into a one-effect record for target's extraData: a zero length
     * short, kind 12, the type byte and type-specific fields with duration scaled by 100.
     * extraLength becomes 1, so later walks read exactly this one effect. Any exception leaves
     * target's extra data as it was.
     */
    private static void writeAttackRecord(SpriteSheet sheet, Skill target) {
        try {
            Attack attack;
            (attack = new Attack()).loadFrom(sheet);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(0);
            out.writeShort(12);
            out.writeByte(attack.type);
            switch (attack.type) {
                case 0:
                    // Type 0 disables the loaded attack and writes only the type byte.
                    attack.enabled = false;
                    break;
                case 1:
                    out.writeShort(attack.value);
                    // Example: duration 3 is stored as 300.
                    out.writeShort(attack.duration * 100);
                    out.writeByte(attack.chance);
                    break;
                case 2:
                    out.writeShort(attack.value);
                    out.writeShort(attack.duration * 100);
                    out.writeByte(attack.chance);
                    break;
                case 3:
                    out.writeShort(attack.duration * 100);
                    out.writeByte(attack.chance);
                    break;
                case 4:
                    out.writeShort(attack.duration * 100);
                    out.writeShort(attack.value);
                    out.writeByte(attack.chance);
                    break;
                case 5:
                    out.writeByte(attack.value);
                    out.writeByte(attack.chance);
                    break;
                case 6:
                    out.writeShort(attack.value);
                    out.writeShort(attack.extra);
                    out.writeByte(attack.chance);
                    break;
                case 7:
                    out.writeShort(attack.value);
                    out.writeShort(attack.extra);
                    out.writeByte(attack.chance);
                    break;
            }
            target.extraLength = 1;
            target.extraData = bytes.toByteArray();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Mode 0 wrapper that applyEffectType uses for kind 15.
     */
    private void applyEffectList(SpriteSheet sheet) {
        this.applyOrDescribeEffects(sheet, 0);
    }

    /**
     * Walks the level data; mode 0 applies, 1 removes, 2 describes, 3 describes and upgrades.
     */
    private String applyOrDescribeEffects(SpriteSheet sheet, int mode) {
        // The level is capped to the count byte, so a copy above the maximum reads the last block.
        int cappedLevel = this.level;
        byte maxLevel = sheet.readByte();
        if (cappedLevel >= maxLevel) {
            cappedLevel = maxLevel;
        }

        // Each earlier level block starts with its own length short, which is used to skip it.
        for (int i = 1; i < cappedLevel; ++i) {
            sheet.skip(sheet.readShort());
        }

        // Two shorts and a byte of the level header are not used here; getLevelPrice reads the
        // second short as the price.
        sheet.readShort();
        sheet.readShort();
        sheet.readByte();
        int effectCount = sheet.readByte();
        StringBuffer buffer;
        buffer = new StringBuffer();
        for (int j = 0; j < effectCount; ++j) {
            int length = sheet.readShort();
            // Modes 2 and 3 build text; modes 0 and 1 return an empty string.
            switch (mode) {
                case 0:
                    this.applyEffectType(sheet);
                    break;
                case 1:
                    this.removeEffectType(sheet);
                    break;
                case 2:
                case 3:
                    String text;
                    if ((text = this.describeEffect(sheet, length)) != null) {
                        buffer.append(text);
                        if (j != effectCount - 1) {
                            buffer.append(" ");
                        }
                    }
                    break;
            }
        }

        // After the effects, a flag byte says whether an upgrade cost follows: gold, three unused
        // shorts, then a count of material id and amount pairs. They are read in every mode to
        // keep the reader aligned.
        int gold = 0;
        if (sheet.readByte() != 0) {
            gold = sheet.readShort();
            sheet.readShort();
            sheet.readShort();
            sheet.readShort();
            short costCount = sheet.readShort();

            for (int j = 0; j < costCount; ++j) {
                short itemId = sheet.readShort();
                short amount = sheet.readShort();
                // Items are consumed only when upgrading; when goldUpgrade is set they are kept and
                // the gold cost is doubled instead.
                if (mode == 3 && !Game.battle.menuScreen.goldUpgrade) {
                    Game.hero.consumeItems(itemId, amount);
                }
            }
        }

        // Later level blocks are skipped by their length shorts.
        for (int i = cappedLevel + 1; i < maxLevel; ++i) {
            sheet.skip(sheet.readShort());
        }

        if (mode == 3) {
            if (Game.battle.menuScreen.goldUpgrade) {
                // Example: 300 gold becomes 600 when goldUpgrade is set.
                gold <<= 1;
            }

            Game.hero.spendGold(gold);
            ++this.level;
        }

        return buffer.toString();
    }

    /**
     * Equip reading of one effect. Stat kinds add to the slot's gear arrays, kinds 30 to 36
     * overwrite the slot's percentage fields, kind 37 adds, and kind 12 merges into the wearer's
     * equipAttack. Kinds that break out of the switch, including 11, 14, 16, 17, 18 and any
     * unlisted kind, reach the RuntimeException below, which names the item kind, the effect and
     * the description.
     */
    private void applyEffectType(SpriteSheet sheet) {
        int slot = this.slot;
        short effectType = sheet.readShort(); //type
        System.out.println("effectType=" + effectType);
        switch (effectType) {
            case 4:
                int hp = sheet.readInt();
                Game.hero.gearHp[slot] += hp;
                return;
            case 5:
                int mp = sheet.readInt();
                Game.hero.gearMp[slot] += mp;
                return;
            case 6:
                int attackValue = sheet.readInt();
                Game.hero.gearAttack[slot] += attackValue;
                return;
            case 7:
                int defense = sheet.readInt();
                Game.hero.gearDefense[slot] += defense;
                return;
            case 8:
                int hit = sheet.readInt();
                Game.hero.gearHit[slot] += hit;
                return;
            case 9:
                int crit = sheet.readInt();
                Game.hero.gearCrit[slot] += crit;
                return;
            case 10:
                int dodge = sheet.readInt();
                Game.hero.gearDodge[slot] += dodge;
                return;
            case 11:
            case 14:
            case 16:
            case 17:
            case 18:
            default:
                break;
            case 12:
                Attack attack;
                (attack = new Attack()).loadFrom(sheet);
                Actor actor = Game.hero;
                if (this.slot != 0) {
                    actor = Game.hero.companions[slot - 1];
                }

                // Attacks of the same type add up, so a worn 10 plus a new 5 gives 15; an attack
                // of another type replaces the old one.
                if (actor.equipAttack != null && actor.equipAttack.type == attack.type) {
                    attack.value += actor.equipAttack.value;
                }

                actor.equipAttack = attack;
                return;
            // Kinds 13, 22, 24, 25, 27 and 28 read their payload with no equip effect.
            case 13:
                sheet.readInt();
                return;
            case 15:
                this.applyEffectList(sheet);
                return;
            case 19:
                this.applyEquipImages(sheet);
                return;
            case 22:
                sheet.readInt();
                return;
            case 24:
                sheet.readInt();
                return;
            case 25:
                sheet.readInt();
                return;
            case 27:
                sheet.readInt();
                return;
            case 28:
                sheet.readInt();
                return;
            case 29:
                short setId = sheet.readShort();
                // Set ids start at 150, so set 152 counts in column 2.
                ++Game.hero.setPiecesWorn[slot][setId - 150];
                return;
            case 30:
                int hpPct = sheet.readInt();
                Game.hero.hpPct[slot] = hpPct;
                return;
            case 31:
                int mpPct = sheet.readInt();
                Game.hero.mpPct[slot] = mpPct;
                return;
            case 32:
                int attackPct = sheet.readInt();
                Game.hero.attackBonusPct[slot] = attackPct;
                return;
            case 33:
                int defensePct = sheet.readInt();
                Game.hero.defensePct[slot] = defensePct;
                return;
            case 34:
                int critRate = sheet.readInt();
                Game.hero.hitPct[slot] = critRate;
                return;
            case 35:
                int critPct = sheet.readInt();
                Game.hero.critPct[slot] = critPct;
                return;
            case 36:
                int buffed = sheet.readInt();
                Game.hero.dodgePct[slot] = buffed;
                return;
            case 37:
                Game.hero.expBonusPct[slot] += sheet.readInt();
                return;
        }
        throw new RuntimeException("没有找到这个物品的安装效果:" + this.template.kind + ";效果=" + effectType
                + ";name=" + new String(this.template.description));
    }

    /**
     * Reverses applyEffectType. Stat kinds subtract, kind 29 takes a set piece off, kind 37
     * subtracts, and kind 12 lowers equipAttack. Kinds 30 to 36 only read their value, and kinds
     * without a case return without reading instead of throwing.
     */
    private void removeEffectType(SpriteSheet sheet) {
        short kind;
        switch (kind = sheet.readShort()) {
            case 4:
                int hp = sheet.readInt();
                Game.hero.gearHp[this.slot] -= hp;
                break;
            case 5:
                int mp = sheet.readInt();
                Game.hero.gearMp[slot] -= mp;
                break;
            case 6:
                int attackValue = sheet.readInt();
                Game.hero.gearAttack[slot] -= attackValue;
                break;
            case 7:
                int defense = sheet.readInt();
                Game.hero.gearDefense[slot] -= defense;
                break;
            case 8:
                int hit = sheet.readInt();
                Game.hero.gearHit[this.slot] -= hit;
                break;
            case 9:
                int crit = sheet.readInt();
                Game.hero.gearCrit[slot] -= crit;
                break;
            case 10:
                int dodge = sheet.readInt();
                Game.hero.gearDodge[slot] -= dodge;
                break;
            case 12:
                Attack attack;
                (attack = new Attack()).loadFrom(sheet);
                Actor actor = Game.hero;
                if (this.slot != 0) {
                    actor = Game.hero.companions[this.slot - 1];
                }

                // Removing subtracts the amount and clears equipAttack once it reaches zero or
                // less.
                if (actor.equipAttack != null && actor.equipAttack.type == attack.type) {
                    actor.equipAttack.value -= attack.value;
                    if (actor.equipAttack.value <= 0) {
                        actor.equipAttack = null;
                    }
                }
                break;
            case 13:
                sheet.readInt();
                return;
            case 14:
            case 16:
            case 17:
            case 20:
            case 21:
            default:
                break;
            case 15:
                this.applyOrDescribeEffects(sheet, 1);
                break;
            case 19:
                // A byte count of two-byte entries, so count shifted left by one is the number of
                // bytes skipped.
                sheet.skip(sheet.readByte() << 1);
                break;
            case 22:
                sheet.readInt();
                break;
            case 24:
                sheet.readInt();
                break;
            case 25:
                sheet.readInt();
                break;
            case 27:
                sheet.readInt();
                break;
            case 28:
                sheet.readInt();
                break;
            case 29:
                short setId = sheet.readShort();
                --Game.hero.setPiecesWorn[this.slot][setId - 150];
                break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                sheet.readInt();
                break;
            case 37:
                Game.hero.expBonusPct[this.slot] -= sheet.readInt();
        }

    }

    public final String getColorCode() {
        return this.getColorFor(this.template.rarity);
    }

    /**
     * Elite items outside equip slot 4 pick a color string by rarity 0, 1, 2 or higher; all other
     * items get the default string.
     */
    public final String getColorFor(int rarity) {
        if (this.template.isElite() && this.template.getEquipSlot() != 4) {
            switch (rarity) {
                case 0:
                    return "d2d2d2";
                case 1:
                    return "91e301";
                case 2:
                    return "ff7200";
                default:
                    return "fcfc94";
            }
        } else {
            return "fcfc94";
        }
    }

    /**
     * Returns the set id from the first kind 29 effect, or -1 when there is none.
     */
    public final int getSetId() {
        scratchReader.setData(this.template.data);
        short count = scratchReader.readShort();

        for (int i = 0; i < count; ++i) {
            short length = scratchReader.readShort();
            if (scratchReader.readShort() == 29) {
                short value = scratchReader.readShort();
                return value;
            }

            scratchReader.skip(length - 2);
        }

        return -1;
    }

    /**
     * Items with more than one level take the price stored in the current level block; other items
     * use the template's sell price.
     */
    public final int getCost() {
        return this.getMaxLevel() > 1 ? this.getLevelPrice(this.level) : this.template.getSellPrice();
    }

    /**
     * A quarter of the level price or of the template's buy price; shifting right by two turns 100
     * into 25.
     */
    public final int getCostQuarter() {
        return this.getMaxLevel() > 1 ? this.getLevelPrice(this.level) >> 2 : this.template.getBuyPrice() >> 2;
    }

    /**
     * Finds the first kind 15 effect, skips the blocks before the capped level and returns that
     * block's second short. Without a kind 15 effect it returns the template's sell price.
     */
    private int getLevelPrice(int level) {
        int cappedLevel = level;
        scratchReader.setData(this.template.data);
        short count = scratchReader.readShort();

        int i;
        for (i = 0; i < count; ++i) {
            short length = scratchReader.readShort();
            if (scratchReader.readShort() != 15) {
                scratchReader.skip(length - 2);
            } else {
                byte maxLevel = scratchReader.readByte();
                if (level >= maxLevel) {
                    cappedLevel = maxLevel;
                }

                for (short j = 1; j < cappedLevel; ++j) {
                    short skip = scratchReader.readShort();
                    scratchReader.skip(skip);
                }

                // The first short of the block is its length.
                scratchReader.readShort();
                return scratchReader.readShort();
            }
        }

        return this.template.getSellPrice();
    }

    /**
     * Applies only the visual side to a Unit, reading the template's effects and not the extra
     * data.
     */
    public final void applyToUnit(Unit unit) {
        scratchReader.setData(this.template.data);
        short count = scratchReader.readShort();

        for (int i = 0; i < count; ++i) {
            scratchReader.readShort();
            this.applyUnitEffect(scratchReader, unit);
        }

    }

    /**
     * Kind 19 swaps the unit's images and kind 15 recurses into the current level's effects. Kinds
     * 6 and 7 read an int, and so does every other kind.
     */
    private void applyUnitEffect(SpriteSheet sheet, Unit unit) {
        short kind = sheet.readShort();
        switch (kind) {
            case 6:
                sheet.readInt();
                return;
            case 7:
                sheet.readInt();
                return;
            case 15:
                int cappedLevel;
                cappedLevel = this.level;
                byte maxLevel = sheet.readByte();
                if (cappedLevel >= maxLevel) {
                    cappedLevel = maxLevel;
                }

                for (int i = 1; i < cappedLevel; ++i) {
                    short length = sheet.readShort();
                    sheet.skip(length);
                }

                sheet.readShort();
                sheet.readShort();
                sheet.readByte();
                byte effectCount = sheet.readByte();

                for (int i = 0; i < effectCount; ++i) {
                    sheet.readShort();
                    this.applyUnitEffect(sheet, unit);
                }

                // The cost section is read and discarded in the same way as in
                // applyOrDescribeEffects.
                if (sheet.readByte() != 0) {
                    sheet.readShort();
                    sheet.readShort();
                    sheet.readShort();
                    sheet.readShort();
                    short costCount = sheet.readShort();

                    for (int i = 0; i < costCount; ++i) {
                        sheet.readShort();
                        sheet.readShort();
                    }
                }

                for (int i = cappedLevel + 1; i < maxLevel; ++i) {
                    short length = sheet.readShort();
                    sheet.skip(length);
                }

                return;
            case 19:
                byte entryCount = sheet.readByte();
                ImageCache cache;
                cache = ImageCache.getInstance();
                FrameLoader loader;
                // The loader registered under the unit's frames id records which image id each
                // slot now shows.
                loader = (FrameLoader) ActorRegistry.getInstance().loaders.get(unit.frames.id);

                for (int i = 0; i < entryCount; ++i) {
                    short entry;
                    entry = sheet.readShort();
                    short imageSlot = this.imageSlots[entry >> 12 & 15];
                    // Stops at the first entry whose mapped slot is outside the unit's image
                    // array.
                    if (unit.images.length <= imageSlot) {
                        break;
                    }

                    int imageId;
                    if ((imageId = entry & 4095) == 0) {
                        imageId = 255;
                    }

                    Image oldImage = unit.images[imageSlot];
                    unit.images[imageSlot] = cache.getImage((short) imageId);
                    loader.imageIds[imageSlot] = (short) imageId;
                    // The replaced image is evicted from the cache after the new one is in place.
                    cache.evictImage(oldImage);
                }

                return;
            default:
                sheet.readInt();
        }
    }
}
