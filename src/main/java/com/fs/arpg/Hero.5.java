package com.fs.arpg;

public final class Hero extends Actor {
    public int level;
    public int activeCount = 0;
    public int activeSlot = -1;
    public Unit activeTarget;
    public boolean facingRight;
    boolean dashing;
    private boolean autoCast;
    int rank;
    boolean grounded;
    public static final String[] characterNames = {"\u8fea\u8bfa", "\u72c4\u5b89\u5a1c", "\u9732\u9732", "\u8c79\u738b",
            "\u5a01\u5c14"};
    int[] hp = new int[5];
    int[] mp = new int[5];
    int[] maxHp = new int[5];
    int[] maxMp = new int[5];
    int[] effectValues = new int[5];
    int[] effectTimers = new int[5];
    private int[] cooldownRates = new int[5];
    private int[] bonusPoints = new int[5];
    Skill[][] equipment = new Skill[5][6];
    int[] chainIndices = new int[30];
    Unit[] companions = new Unit[4];
    Skill[] items;
    int itemCount = 0;
    private ObjectTable inventory;
    private int[] cooldowns = new int[10];
    private int state2;
    private EffectSprite animator2;
    boolean hitFlag;
    boolean dodgeFlag;
    public Attack deathEffect;
    public Attack menu;
    Skill fastHealPotion;
    Skill secondarySkill;
    private SceneObjects collisionChecker = null;
    private int healCooldown;
    private int missTimer;
    private int[] attackGrowth = new int[]{30, 28, 30, 40, 32};
    private int[] baseDamage2 = new int[]{5, 4, 5, 3, 6};
    private int comboCounter = 0;
    public int[] hitCounts2 = new int[skillTitles.length];
    private byte[] effectTypes = new byte[]{107, 10, 3, 9, 0, 26, 10, 106, 12, 42, 3, 58, 106, 10, 5, 2, 26, 10, 106, 10, 13, 4, 26, 58, 106, 2, 10, 58, 1, 10};

    public final void takeMeleeHit(Unit attacker) {
        // No hits land while a status effect is active.
        if (this.effectActive) {
            return;
        }
        // A ready pending effect moves onto the hero and is started by the next onStatus call.
        // Clearing it makes it apply only once.
        if (attacker.pendingEffect != null && attacker.pendingEffect.isReady()) {
            this.deathEffect = attacker.pendingEffect.createAttack();
            attacker.pendingEffect = null;
        }

        // Reflects a share of the attacker's attack power back onto it
        Attack reflect;
        if ((reflect = this.menu) != null && reflect.active) {
            Actor source = attacker;
            switch (reflect.kind) {
                case 5:
                    // The reflected amount is a percentage of the attacker's attack power. For
                    // example, power 80 with value 25 takes 20 hit points from the attacker.
                    int reflected = source.attackPower * reflect.value / 100;
                    source.hitPoints -= reflected;
                    break;
                default:
                    break;
            }
        }

        // Turn to face the attacker by taking the opposite of its direction, 2 against 3. This is
        // skipped in state 0, and for summoned attackers whose unit kind is 0.
        if (super.state != 0 && (!attacker.isSummoned || attacker.unitType.kind != 0)) {
            super.direction2 = attacker.direction2 == 2 ? 3 : 2;
            this.facingRight = super.direction2 == 2;
        }

        int damage = attacker.rollDamage();
        // The dodge chance in percent is evasion/5 + 10. Evasion 100 gives a 30 percent chance. A
        // dodge only starts the miss timer and deals no damage.
        if (super.evasion / 5 + 10 > Game.randomInt(0, 100)) {
            this.missTimer = 5;
        } else {
            damage -= super.defense;
            // The spread is plus or minus 10 percent. For example, 200 damage with a roll of 50
            // gains 200*50/500 = 20.
            damage += damage * Game.randomInt(-50, 50) / 500;
            // The damage floor is 1. It is 10 when the attacker, or the unit that owns it, has a
            // boss unit type.
            int minDamage = !attacker.unitType.isBoss && (attacker.owner4 == null || ((Unit) attacker.owner4).unitType == null || !((Unit) attacker.owner4).unitType.isBoss) ? 1 : 10;
            if (damage <= minDamage) {
                damage = minDamage;
            }

            // The mask keeps only the low 24 bits, which drops the sign bit that computeAttack
            // sets to mark a critical hit. For example, a marked 0x80000064 subtracts 100.
            super.hitPoints -= damage & 0xffffff;
            this.gainRage(2);
            if (super.hitPoints <= 0) {
                this.die();
            } else {
                if (this.animator2 != null) {
                    this.animator2.play();
                }

                // The shake and the interruption of an attack happen only when neither the dodge
                // flag nor the hit flag is set.
                if (!this.dodgeFlag && !this.hitFlag) {
                    Game.battle.shake(0);
                    if (this.isAttacking()) {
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
                // Slot 0 is the hero, and it is skipped while dashing, which die sets. Slots 1 to
                // 4 map to companions[slot-1] and are used only if that companion exists and its
                // flag bit 4 is clear.
                if ((slot != 0 || !this.dashing) && (slot == 0 || this.companions[slot - 1] != null && !this.companions[slot - 1].isFlagBit4())) {
                    // The threshold is below 30 percent of maximum health. For example, a maxHp of
                    // 500 triggers below 150.
                    if (this.hp[slot] < this.maxHp[slot] * 30 / 100) {
                        used = 1;
                        this.fastHealPotion.applyToSlot(slot);
                        // One charge is spent per member healed. At zero, the stack leaves both
                        // the inventory and the item list, and the quick slots are chosen again.
                        --this.fastHealPotion.serial;
                        if (this.fastHealPotion.template.id == 1) {
                            Game.addStat("使用大生命药", 1);
                        }

                        // The heal delay is only restarted once the previous one has run out.
                        if (slot == 0 && this.healCooldown <= 0) {
                            this.healCooldown = GameMap.healDelay;
                        } else if (slot != 0 && this.companions[slot - 1].effectTimer <= 0) {
                            this.companions[slot - 1].effectTimer = GameMap.healDelay;
                        }

                        Game.battle.showMessage(((new StringBuffer()).append("自动使用").append(this.fastHealPotion.template.description).append("恢复").append(characterNames[slot]).append("生命").toString()).toCharArray());
                        if (this.fastHealPotion.serial == 0) {
                            this.inventory.remove(this.fastHealPotion.getTemplateId());
                            this.removeFromList(this.fastHealPotion);
                            this.fastHealPotion = null;
                            this.updateQuickSlots();
                        }
                    }
                }
            }

            if (used != 0) {
                // Another pass runs whenever this pass used a potion, because updateQuickSlots may
                // have moved a different potion into the slot. The recursion stops after a pass
                // that uses nothing.
                this.autoUseFastHeal();
                Game.battle.refreshStatus();
            }

        }
    }

    // Uses a regeneration potion on members below 30% health, only when no instant potion is available
    private void autoUseSlowHeal() {
        // The regeneration potion is only tried when no instant potion is left.
        if (this.fastHealPotion == null) {
            if (this.secondarySkill != null) {
                int used = 0;

                for (int slot = 0; slot < 5 && this.secondarySkill != null; ++slot) {
                    // A member whose effect timer is still running already has a regeneration
                    // effect, so it is skipped.
                    if (this.effectTimers[slot] == 0 && (slot != 0 || !this.dashing) && (slot == 0 || this.companions[slot - 1] != null && !this.companions[slot - 1].isFlagBit4())) {
                        if (this.hp[slot] < this.maxHp[slot] * 30 / 100) {
                            used = 1;
                            this.secondarySkill.applyToSlot(slot);
                            --this.secondarySkill.serial;
                            if (this.secondarySkill.template.id == 3) {
                                Game.addStat("使用大恢复药", 1);
                            }

                            Game.battle.showMessage(((new StringBuffer()).append("自动使用").append(this.secondarySkill.template.description).append("，使").append(characterNames[slot]).append("生命缓慢恢复").toString()).toCharArray());
                            if (this.secondarySkill.serial == 0) {
                                this.inventory.remove(this.secondarySkill.getTemplateId());
                                this.removeFromList(this.secondarySkill);
                                this.secondarySkill = null;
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

    public final void updateQuickSlots() {
        this.fastHealPotion = null;
        this.secondarySkill = null;
        short[] fastIds;
        // Ids 0 and 1 are instant potions and ids 2 and 3 are regeneration ones. In each list the
        // earlier id wins. Both loops use this count, so both lists must stay the same length.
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
                this.secondarySkill = found;
                break;
            }
        }

    }

    public final void takeRangedHit(Projectile projectile) {
        if (!projectile.hasTarget || projectile.template.hitsAll) {
            if (!this.effectActive) {
                if (projectile.template.hitEffect != null && projectile.template.hitEffect.isReady()) {
                    this.deathEffect = projectile.template.hitEffect.createAttack();
                }

                projectile.onHit();
                if (super.state != 0) {
                    // Direction 0 becomes 1 and 2 becomes 3. Any other direction is lowered by
                    // one.
                    if (projectile.direction2 != 0 && projectile.direction2 != 2) {
                        super.direction2 = projectile.direction2 - 1;
                    } else {
                        super.direction2 = projectile.direction2 + 1;
                    }
                }

                int damage = projectile.computeDamage();
                if (super.evasion / 5 + 10 > Game.randomInt(0, 100)) {
                    this.missTimer = 5;
                } else {
                    damage -= super.defense;
                    int spread = Game.randomInt(-50, 50);
                    damage += damage * spread / 500;
                    // Unlike melee hits, only the projectile owner's boss flag raises the floor to
                    // 10.
                    int minDamage = projectile.owner4 == null || ((Unit) projectile.owner4).unitType == null || !((Unit) projectile.owner4).unitType.isBoss ? 1 : 10;
                    if (damage <= minDamage) {
                        damage = minDamage;
                    }

                    super.hitPoints -= damage & 0xffffff;
                    this.gainRage(2);
                    if (super.hitPoints <= 0) {
                        this.die();
                    } else {
                        if (this.animator2 != null) {
                            this.animator2.play();
                        }

                        if (!this.dodgeFlag && !this.hitFlag) {
                            Game.battle.shake(0);
                            if (this.isAttacking()) {
                                super.state = 4;
                                this.beginAction();
                            }

                        }
                    }
                }
            }
        }
    }

    private void die() {
        super.hitPoints = 0;
        this.hp[0] = 0;
        super.rage = 0;
        this.healCooldown = 0;
        this.effectTimers[0] = 0;
        this.effectValues[0] = 0;
        // Setting dashing marks the hero as down, so the auto-heal loops skip slot 0 until respawn
        // clears it.
        this.dashing = true;
        super.state = 7;
        this.beginAction();
        this.activeTarget = null;
        Game.setStat((new StringBuffer()).append(characterNames[0]).append("死亡").toString(), 1);

        // Every non-summoned unit that is targeting the dead hero drops that target. Summoned
        // units of kind 0 are left alone.
        for (int index = 0; index < this.collisionChecker.actorsByName.size(); ++index) {
            Unit unit;
            if ((unit = this.collisionChecker.actors[index]) != null && (!unit.isSummoned || unit.unitType.kind != 0) && unit.hasTarget && unit.target != null && unit.target == this) {
                unit.hasTarget = false;
                unit.target = null;
            }
        }

    }

    public final void respawn() {
        this.dashing = false;
        // The chained assignment keeps the actor's values and the party arrays equal, both set to
        // the maxima.
        super.hitPoints = this.hp[0] = this.maxHp[0];
        super.health = this.mp[0] = this.maxMp[0];
        this.onStatus(100);
        super.state = 2;
        this.beginAction();
        this.healCooldown = 0;
        this.effectTimers[0] = 0;
        this.effectValues[0] = 0;
        this.recalcStats(0);
        // Rage restarts at 50 only when rage is enabled. Otherwise it keeps the value that die
        // zeroed.
        if (Game.battle.settings.rageEnabled) {
            super.rage = 50;
        }

        Game.battle.showText((char[]) null, super.posX, super.posY, 16);

        for (int index = 0; index < this.companions.length; ++index) {
            if (this.companions[index] != null) {
                this.companions[index].setFlagBit4(false);
                // Companion index i corresponds to party slot i+1 in the hp, mp, effect and stat
                // arrays.
                this.companions[index].hitPoints = this.hp[index + 1] = this.maxHp[index + 1];
                this.companions[index].health = this.mp[index + 1] = this.maxMp[index + 1];
                this.companions[index].onStatus(100);
                this.companions[index].state = 2;
                this.companions[index].beginAction();
                this.companions[index].effectTimer = 0;
                this.effectTimers[index + 1] = 0;
                this.effectValues[index + 1] = 0;
                this.recalcStats(index + 1);
                if (Game.battle.settings.rageEnabled) {
                    this.companions[index].rage = 50;
                }
            }
        }

        // The death markers for all five members are cleared.
        for (int slot = 0; slot < 5; ++slot) {
            Game.setStat((new StringBuffer()).append(characterNames[slot]).append("死亡").toString(), 0);
        }

    }

    public final void onStatus(int value) {
        this.effectActive = true;
        this.effectStart = Clock.now;
        this.effectDuration = 100;
        this.effectVisible = true;
        if (this.deathEffect != null) {
            this.deathEffect.start(Game.scene);
            this.deathEffect = null;
        }

    }

    private void appendItemEntry(Skill item) {
        if (this.itemCount >= this.items.length) {
            // The list grows by half its length. For example, 8 slots become 12. Only the used
            // part is copied.
            Skill[] grown = new Skill[this.items.length + (this.items.length >> 1)];
            System.arraycopy(this.items, 0, grown, 0, this.itemCount);
            this.items = grown;
        }

        this.items[this.itemCount] = item;
        ++this.itemCount;
    }

    public final void addItem(Skill item) {
        if (item != null && item.template != null) {
            if (item.template.isElite()) {
                this.grounded = true;
            }

            short templateId = item.getTemplateId();
            String[] crystalNames = new String[]{"初级晶石", "中级晶石", "高级晶石"};
            // Templates of level 8 are counted by their type, 0 to 2.
            if (item.template.level == 8) {
                Game.addStat(crystalNames[item.template.type], 1);
            }

            Skill existing;
            // The first copy of a template becomes the inventory entry, and every copy goes into
            // the item list.
            if ((existing = (Skill) this.inventory.get(templateId)) == null) {
                this.inventory.put(templateId, item);
                this.appendItemEntry(item);
                this.updateQuickSlots();
                String[] weaponNames = new String[]{"普通武器", "精良武器", "完美武器"};
                String[] armorNames = new String[]{"普通防具", "精良防具", "完美防具"};
                int rankValue;
                // A rank value of 1 is a weapon, 4 an accessory, and any other value up to 5
                // counts as armor.
                if ((rankValue = item.getRankValue()) <= 5) {
                    if (rankValue == 1) {
                        Game.addStat(weaponNames[item.template.rarity], 1);
                    } else if (rankValue == 4) {
                        Game.addStat("拥有饰品", 1);
                    } else {
                        Game.addStat(armorNames[item.template.rarity], 1);
                        int setIndex;
                        // A cooldown of 150 or more on armor of rarity 2 or higher is read as a
                        // set index from 150 upward. It is bounded by the ten counters. Owning
                        // three pieces of one set records the full-set stat.
                        if (item.template.rarity >= 2 && (setIndex = item.getCooldown()) >= 150 && setIndex - 150 < this.cooldowns.length) {
                            this.cooldowns[setIndex - 150]++;
                            if (this.cooldowns[setIndex - 150] >= 3) {
                                Game.addStat("完美套装", 1);
                            }
                        }
                    }
                }
            } else if (existing.isPassive()) {
                ++existing.serial;
                this.updateQuickSlots();
            } else {
                this.appendItemEntry(item);
                this.updateQuickSlots();
            }
        }

    }

    public final void addItems(Skill item, int times) {
        for (int index = 0; index < times; ++index) {
            this.addItem(item);
        }

    }

    public final void addItemById(short id) {
        this.addItem(new Skill(id));
    }

    public final void addItemsById(short id, int times) {
        // One instance is reused for every add.
        Skill item = new Skill(id);

        for (int index = 0; index < times; ++index) {
            this.addItem(item);
        }

    }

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

    public final boolean hasItemInRow(Item item, int minLevel, int row) {
        if (row < 0) {
            return false;
        } else if (item == null) {
            return false;
        } else {
            int length = this.equipment.length;

            for (int column = 0; column < length; ++column) {
                Skill equipped;
                // The first column holding the template decides the result. Non-refreshable items
                // pass at any level.
                if ((equipped = this.equipment[row][column]) != null && equipped.template.id == item.id) {
                    if (!equipped.isRefreshable()) {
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

    public final int countItemKind(Skill item) {
        if (item.isPassive()) {
            Skill entry;
            return (entry = (Skill) this.inventory.get(item.getTemplateId())) == null ? 0 : entry.serial;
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

    public final boolean hasItemCount(short id, int required) {
        Skill entry;
        if ((entry = (Skill) this.inventory.get(id)) == null) {
            return false;
        } else if (entry.isPassive()) {
            return entry.serial >= required;
        } else {
            int count = 0;
            int size = this.inventory.size();

            for (int index = 0; index < size; ++index) {
                Skill stored;
                if ((stored = (Skill) this.inventory.valueAt(index)).template.id == id) {
                    ++count;
                }
            }

            return count >= required;
        }
    }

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

    private void removeItem(Skill item) {
        if (item != null && item.template != null) {
            short templateId = item.getTemplateId();
            // A passive stack loses one charge and is removed entirely when it reaches zero.
            if (item.isPassive()) {
                if (--item.serial <= 0) {
                    this.inventory.remove(templateId);
                    this.removeFromList(item);
                }

            } else {
                // A rank other than -1 means the item is equipped in that row. The template tier
                // is 1-based, so tier t sits in column t-1.
                if (item.rank != -1) {
                    int row = item.rank;
                    int tier = item.template.getTier();
                    if (this.equipment[row][tier - 1] != null && this.equipment[row][tier - 1].template.id == templateId) {
                        this.equipment[row][tier - 1].unequipFromSlot(row);
                        this.equipment[row][tier - 1] = null;
                    }
                }

                this.removeFromList(item);
                // The inventory key is dropped only when no copy of the template remains.
                if (!this.hasItemCount(templateId, 1)) {
                    this.inventory.remove(templateId);
                }

            }
        }
    }

    private void removeFromList(Skill item) {
        for (int index = 0; index < this.itemCount; ++index) {
            if (this.items[index] == item) {
                // Later entries shift left, so the list keeps its order with no gaps.
                if (index < this.itemCount - 1) {
                    System.arraycopy(this.items, index + 1, this.items, index, this.itemCount - index - 1);
                }

                --this.itemCount;
                break;
            }
        }

    }

    public final int computeAttack() {
        int attack = this.attackPower;
        if (this.comboCounter > 0) {
            // The combo counter works as a percentage. For example, 150 turns an attack of 40 into
            // 60.
            attack = attack * this.comboCounter / 100;
        }

        // The sign bit marks a critical hit
        if (Game.randomInt(0, 100) < this.critical / 5 + 10) {
            // The sign bit marks the value as a critical hit, so callers must mask it off before
            // using it as a number.
            attack |= Integer.MIN_VALUE;
        }

        return attack;
    }

    public final Skill[] getPassiveItems() {
        Skill[] buffer = new Skill[this.itemCount];
        int found = 0;
        int count = this.itemCount;

        for (int index = 0; index < count; ++index) {
            Skill item;
            // Only elite items that are not equipped and still have charges are included.
            if ((item = this.items[index]).template.isElite() && item.rank == -1 && item.serial > 0) {
                buffer[found] = item;
                ++found;
            }
        }

        Skill[] result = new Skill[found];
        System.arraycopy(buffer, 0, result, 0, found);
        return result;
    }

    public final Skill[] getItemsOfType(int type) {
        Skill[] buffer = new Skill[this.itemCount];
        int found = 0;
        int count = this.itemCount;

        for (int index = 0; index < count; ++index) {
            Skill item;
            if ((item = this.items[index]).template.id != 12 && (!item.template.isElite() || item.rank == -1) && item.template.level == type && item.serial > 0) {
                buffer[found] = item;
                ++found;
            }
        }

        Skill[] result = new Skill[found];
        System.arraycopy(buffer, 0, result, 0, found);
        return result;
    }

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

    public final Skill findItem(short id) {
        Skill probe = new Skill(id);

        int count;
        if ((count = this.countItem(id)) == 0) {
            return null;
        } else if (probe.isPassive()) {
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

    public final boolean isAttacking() {
        return this.state2 == 1;
    }

    public final boolean isStunned() {
        return this.state2 == 6;
    }

    final void advanceSkill(int skillIndex) {
        // Each skill has three table entries, one per upgrade. For example, skill 7 with one
        // upgrade reads entry 22.
        int tableIndex = skillIndex * 3 + this.hitCounts2[skillIndex];
        ++this.hitCounts2[skillIndex];
        this.chainIndices[skillIndex] = 0;
        this.removeBonus(this.priceTable[tableIndex]);
        // Six skills belong to each party member, so the 30 skills cover slots 0 to 4.
        int member = skillIndex / 6;
        this.recalcTotals(member);
        this.recalcStats(member);
    }

    public final String describeSkill(int skillIndex) {
        // Show the latest learned upgrade, or the first upgrade if the skill is still unlearned.
        int tableIndex = skillIndex * 3 + (this.hitCounts2[skillIndex] == 0 ? this.hitCounts2[skillIndex] : this.hitCounts2[skillIndex] - 1);
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.skillDescriptions[skillIndex]).append("|");
        // The low nibble picks the main effect and the high nibble the extra one. The cost entry
        // packs the main amount in its low 16 bits and the extra value in its high 16 bits.
        int effectType = this.effectTypes[skillIndex] & 15;
        int amount = this.costTable[tableIndex] & 0xffff;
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
                // This amount is stored with an offset of 150. For example, a stored 180 shows as
                // 30 percent.
                amount -= 150;
                buffer.append("增加暴击时的攻击力：").append(amount).append("%");
                break;
            case 12:
                buffer.append("控制时间：").append(amount).append("秒");
        }

        buffer.append("}");
        int extraType = this.effectTypes[skillIndex] >> 4 & 15;
        int extraValue = this.costTable[tableIndex] >> 16 & 0xffff;
        if (effectType == 13) {
            buffer.append("|以自身生命为代价换取高攻击力。|{0x51b3d6").append("自身持续掉血，持续时间：").append(extraValue).append("秒，这段时间内，攻击力增加50%}");
        }

        // Skill 11 with extra type 3 uses fixed stun text instead of the generated description.
        if (extraType == 3 && skillIndex == 11) {
            buffer.append("|{0xffa940附加攻击效果:}|{0x51b3d6");
            buffer.append("百分之百几率使敌人晕眩3秒}");
        } else if (extraType != 0) {
            buffer.append("|{0xffa940附加攻击效果:}|{0x51b3d6");
            buffer.append(createSkillEffect(extraType, extraValue).describe()).append("}");
        }

        return buffer.toString();
    }
}
