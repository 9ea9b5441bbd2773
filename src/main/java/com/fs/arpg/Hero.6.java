package com.fs.arpg;

public final class Hero extends Actor {
    Sprite owner3;
    public short[] cooldownTable = new short[75];
    public int activeSlot = -1;

    int rank;
    private int[] levels = new int[5];

    private int[] hpBonus = new int[5];
    private int[] atkBonus = new int[5];
    private int[] defBonus = new int[5];

    private int[] cooldownRates = new int[5];

    private int[] critBonus = new int[5];
    private int[] bonusPoints = new int[5];
    int[] healBonus = new int[5];

    int[] durationBonus = new int[5];

    int[] dodgeBonus = new int[5];
    int[] mpPct = new int[5];

    int[] attackBonusPct = new int[5];

    int[] chainIndices = new int[30];
    private int comboTimer;
    Unit[] companions = new Unit[4];

    private int[][] candidates = new int[4][];

    private int[] cursor = new int[4];
    private int[] chosen = new int[4];
    private int[] cooldown2 = new int[4];

    public Unit hudPanel;
    private int lastIndex = 0;
    public boolean autoMode = false;

    private SceneObjects collisionChecker = null;
    private int[] attackGrowth = {30, 28, 30, 40, 32};
    private int[] baseDamage2 = {5, 4, 5, 3, 6};

    public int[] hitCounts2 = new int[skillTitles.length];

    private byte[] effectTypes = {
             107, 10, 3, 9, 0, 26,         10, 106, 12, 42, 3, 58,         106, 10, 5, 2, 26, 10,
             106, 10, 13, 4, 26, 58,           106, 2, 10, 58, 1, 10
    };

    private int[] counts = new int[5];
    final int[] indexTable = {2, 10, 15, 20, 30, 40, 0, 10, 24, 32, 38, 41, 0, 0, 0, 12, 18, 22, 8, 12, 23, 26, 37, 42, 5, 15, 25, 30, 35, 40};

    private int[] prereqs = {0, 1, 1, 2, 3, 69, 0, 1, 1, 2, 2, 5, 0, 1, 2, 2, 3, 4, 0, 1, 2, 3, 4, 5, 0, 1, 1, 1, 4, 4};
    private short[] damageTable = {50, 150, 0, 0, 0, 200, 50, 100, 200, 100, 0, 300, 70, 100, 0, 0, 150, 200, 50, 80, 120, 0, 120, 200, 50, 0, 70, 100, 0, 200};

   /**
    * Clears every per-slot bonus total except levels, counts, mpPct and attackBonusPct, so
    * recalcTotals can rebuild them from scratch without double counting.
    */
   private void resetLevels(int slot) {
      this.hpBonus[slot] = 0;
      this.atkBonus[slot] = 0;
      this.defBonus[slot] = 0;
      this.cooldownRates[slot] = 0;
      this.critBonus[slot] = 0;
      this.bonusPoints[slot] = 0;
      this.healBonus[slot] = 0;
      this.durationBonus[slot] = 0;
      this.dodgeBonus[slot] = 0;
   }

   /**
    * Rebuilds one slot's bonus totals from its six skills; each learned skill contributes the
    * costTable entry for its current level (1 to 3).
    */
   private void recalcTotals(int slot) {
      this.resetLevels(slot);

      for(int i = 0; i < 6; ++i) {
         int skill = slot * 6 + i;
         if (this.hitCounts2[skill] != 0) {
            int tableIndex;
            // costTable holds three entries per skill, one per level; e.g. skill 7 at level 2
            // reads index 7 * 3 + 2 - 1 = 22.
            tableIndex = skill * 3 + this.hitCounts2[skill] - 1;
            // Effect codes without a case, such as 6 and the values above 9 in effectTypes, add
            // nothing here.
            switch(this.effectTypes[skill]) {
            case 0:
               this.hpBonus[slot] += this.costTable[tableIndex];
               break;
            case 1:
               this.atkBonus[slot] += this.costTable[tableIndex];
               break;
            case 2:
               this.defBonus[slot] += this.costTable[tableIndex];
               break;
            case 3:
               this.cooldownRates[slot] += this.costTable[tableIndex];
               break;
            case 4:
               this.healBonus[slot] += this.costTable[tableIndex];
               break;
            case 5:
               this.dodgeBonus[slot] += this.costTable[tableIndex];
               break;
            case 7:
               this.critBonus[slot] += this.costTable[tableIndex];
               break;
            case 8:
               this.bonusPoints[slot] += this.costTable[tableIndex];
               break;
            case 9:
               // Unlike the other cases this assigns rather than adds, so only the last skill of
               // this type in the slot counts.
               this.durationBonus[slot] = this.costTable[tableIndex];
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Counts, per slot, how many leading skills the slot's level allows; stops at the first skill
    * whose level requirement is above 2 and above the slot's level.
    */
   private void computeCounts() {
      this.counts = new int[5];
      for(int slot = 0; slot < 5; ++slot) {
         for(int i = 0; i < 6; ++i) {
            int index = slot * 6 + i;
            // Requirements of 0 to 2 never stop the count, even if the level is lower; e.g. a slot
            // at level 12 with requirements 0, 10, 24 counts 2.
            if (this.indexTable[index] > 2 && this.levels[slot] < this.indexTable[index]) {
               break;
            }
            
            this.counts[slot]++;
         }
      }
   }

   // Returns 0 when the skill can be raised, otherwise the blocking value shifted left by 4
   // combined with a reason code: 1 = level, 3 = rank, 2 = missing prerequisite skill.
   public final int checkUnlock(int slot, int skill) {
      // Skills are laid out six per slot, so slot 2, skill 3 maps to index 15.
      int index = slot * 6 + skill;
      if (this.levels[slot] < this.indexTable[index]) {
         return (this.indexTable[index] << 4) | 1;
      }
      // A skill at level 3 is maxed and skips the rank check; otherwise priceTable is read at the
      // entry for the next level.
      if (this.hitCounts2[index] != 3) {
         int costIndex = index * 3 + hitCounts2[index];
         if (rank < priceTable[costIndex]) {
            return (priceTable[costIndex] << 4) | 3;
         }
      }
      int prereq;
      if ((prereq = prereqs[index]) == 0) {
         return 0;
      }
      // prereqs values 1 to 5 name a 1-based skill within the same slot; 0 means no prerequisite.
      if (prereq < 6 && hitCounts2[slot * 6 + prereq - 1] == 0) {
         int required;
         return ((required = slot * 6 + prereq - 1) << 4) | 2;
      }
      // A value of exactly 6 passes both checks and is treated as having no prerequisite.
      if (prereq > 6) {
         // two prerequisites packed into one value, one per nibble
         int first = prereq >> 4 & 15;
         // E.g. 69 is 0x45, which requires skills 4 and 5 of the slot.
         int second = prereq & 15;
         int firstIndex = slot * 6 + first - 1;
         int secondIndex = slot * 6 + second - 1;
         if (hitCounts2[firstIndex] == 0) {
            return (firstIndex << 4) | 2;
         }
         if (hitCounts2[secondIndex] == 0) {
            return (secondIndex << 4) | 2;
         }
      }
      return 0;
   }

   /**
    * Clears every chain marker and the combo timer; canActivate skips skills whose chainIndices
    * entry is non-zero.
    */
   private void resetProgress() {
      for(int i = 0; i < this.chainIndices.length; ++i) {
         this.chainIndices[i] = 0;
      }
      comboTimer = 0;
   }

   /**
    * Starts one of the special skills; ids 0, 100 and 101 depend on activeSlot pointing at a
    * filled companions entry.
    */
   public final void triggerSkill(int skillId) {
      Unit summon;
      SpriteData data;
      switch(skillId) {
      case 0:
         summon = new Unit();
         data = new SpriteData();
         int[] offsetsX = new int[]{-50, 35, 50, -35, 0};
         int[] offsetsY = new int[]{50, 20, -40, -50, 0};
         data.load("role191.dat");
         data.roleId = 191;
         summon.isSummoned = true;
         summon.owner = this.companions[this.activeSlot];
         summon.setFlagBit5(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("superSkill").append(this.activeSlot).append(Game.randomInt(0, 1000)).toString();
         summon.direction2 = this.companions[this.activeSlot].direction2;
         summon.damage = 0;
         summon.target = this.companions[this.activeSlot].target;
         summon.hasTarget = true;
         // lastIndex cycles through five offsets so repeated casts spread around the target
         // instead of stacking.
         summon.posX = summon.target.posX + offsetsX[this.lastIndex];
         summon.posY = summon.target.posY + offsetsY[this.lastIndex];
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.onPress(summon.posX, summon.posY);
         this.collisionChecker.addActor(summon);
         ++this.lastIndex;
         // Wraps the cycle after the fifth position.
         if (this.lastIndex >= offsetsX.length) {
            this.lastIndex = 0;
         }
         break;
      case 99:
         Game.battle.setPhase(0);
         // hitCounts2[8] must be at least 1 here, or the index falls into the previous skill's
         // costTable entries.
         int bonusIndex = 24 + this.hitCounts2[8] - 1;
         Attack attack;
         (attack = new Attack()).kind = 8;
         attack.amount = this.costTable[bonusIndex] * 10;
         // The attack is built and the cooldown in battle slot 2 is restarted before the target
         // checks, so both happen even when the checks return early.
         attack.time = Clock.now;
         Game.battle.slots[2].cooldown = 0;
         Game.battle.slots[2].restart();
         Unit targetUnit;
         // No living target means nothing is applied.
         if ((targetUnit = (Unit)this.companions[0].target) == null || targetUnit.hp <= 0) {
            return;
         }
         if (targetUnit.unitType.scripts) {
            return;
         }
         if (targetUnit.state == 5 || targetUnit.state == 3) {
            return;
         }
         // An active effect on the target is applied before the new attack replaces it.
         if (targetUnit.deathEffect != null && targetUnit.deathEffect.active) {
            targetUnit.deathEffect.apply((Actor) targetUnit);
         }
         targetUnit.deathEffect = attack;
         targetUnit.inactive = false;
         targetUnit.resetMoveState();
         targetUnit.state = 2;
         targetUnit.beginAction();
         targetUnit.target = null;
         targetUnit.hasTarget = false;
         // hudPanel stays set afterwards; canActivate refuses skill 8 while it is non-null.
         this.hudPanel = targetUnit;
         break;
      case 100:
         data = new SpriteData();
         summon = new Unit();
         data.load("role108.dat");
         data.roleId = 108;
         summon.setFlagBit5(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("superSkill").append(Game.randomInt(0, 1000)).toString();
         summon.direction2 = this.companions[this.activeSlot].direction2;
         summon.damage = this.companions[this.activeSlot].damage;
         summon.target = this.companions[this.activeSlot].target;
         summon.hasTarget = true;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.onPress(160, 200);
         // Role ids 79 and 80 press a second point so the summon covers both positions.
         if (this.companions[this.activeSlot].unitType.roleId == 79 || this.companions[this.activeSlot].unitType.roleId == 80) {
            summon.onPress(240, 200);
         }

         summon.extraFlag = true;
         summon.isSummoned = true;
         summon.owner = this.companions[this.activeSlot];
         SceneObjects.getInstance().addActor(summon);
         break;
      case 101:
         data = new SpriteData();
         summon = new Unit();
         data.load("role107.dat");
         data.roleId = 107;
         summon.setFlagBit5(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("superSkill").append(Game.randomInt(0, 1000)).toString();
         summon.direction2 = this.companions[this.activeSlot].direction2;
         summon.damage = this.companions[this.activeSlot].damage * 150 / 100;
         summon.target = this.companions[this.activeSlot].target;
         summon.hasTarget = true;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.onPress(160, 200);
         if (this.companions[this.activeSlot].unitType.roleId == 79 || this.companions[this.activeSlot].unitType.roleId == 80) {
            summon.onPress(240, 200);
         }

         summon.extraFlag = true;
         summon.isSummoned = true;
         summon.owner = this.companions[this.activeSlot];
         SceneObjects.getInstance().addActor(summon);
         // Resets the placement cycle used by skill id 0.
         this.lastIndex = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Spawns the effect for a regular skill; the caster is companions[skillId / 4], so ids 0 to 11
    * map to slots 0 to 2.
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
         controller.roleId = 14;
         projectile.setController(controller);
         projectile.damage = caster.rollDamage();
         // The caster's scripts are used only when the loaded type has none.
         if (projectile.unitType.scripts == null) {
            projectile.unitType.scripts = caster.actionScripts;
         }

         projectile.animator = controller.animator;
         projectile.target = caster.target;
         projectile.owner = caster;
         projectile.direction2 = caster.direction2;
         projectile.beginAction();
         // Direction value 2 places the spawn point to the left of the caster, any other value to
         // the right.
         spawnX = originX + (projectile.direction2 == 2 ? -40 : 40);
         originY -= 40;
         projectile.posX = spawnX;
         projectile.posY = originY;

         // The projectile is attached before the stage is stamped and before it is registered with
         // the collision checker.
         projectile.attachTo((Sprite) projectile);
         projectile.stage = Clock.stage;
         this.collisionChecker.addEffect(projectile);
         break;
      case 1:
         // The summon is placed on the target, so without a target the skill does nothing.
         if (caster.target == null) {
            return;
         }

         data = new SpriteData();
         summon = new Unit();
         data.load("role16.dat");
         data.roleId = 16;
         summon.isSummoned = true;
         summon.owner = caster;
         summon.target = caster.target;
         summon.hasTarget = true;
         summon.setFlagBit5(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
         summon.direction2 = caster.direction2;
         summon.damage = caster.rollDamage();
         summon.actionScripts = caster.actionScripts;
         summon.posX = summon.target.posX;
         summon.posY = summon.target.offsetY + 1;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.onPress(summon.posX, summon.posY);
         this.collisionChecker.addActor(summon);
         break;
      case 2:
         (controller = new Controller()).load("role27.dat");
         controller.roleId = 27;

         // Reuses one controller for two projectiles stacked 30 apart: the first 25 above the
         // caster, the second 55 above.
         for(int i = 0; i < 2; ++i) {
            (projectile = new Projectile()).setController(controller);
            projectile.damage = caster.rollDamage();
            if (projectile.unitType.scripts == null) {
               projectile.unitType.scripts = caster.actionScripts;
            }

            projectile.animator = controller.animator;
            projectile.direction2 = caster.direction2;
            projectile.owner = caster;
            projectile.flagBit4 = true;
            projectile.facingRight = true;
            projectile.beginAction();
            spawnX = caster.posX + (projectile.direction2 == 2 ? -40 : 40);
            spawnY = caster.posY - 25 - i * 30;
            projectile.posX = spawnX;
            projectile.posY = spawnY;
            projectile.attachTo((Sprite) projectile);
            projectile.stage = Clock.stage;
            this.collisionChecker.addEffect(projectile);
         }
         break;
      case 3:
         data = new SpriteData();
         new Unit();
         data.load("role17.dat");
         data.roleId = 17;

         // Loops over actorsByName.size() but reads the actors array, so both must cover the same
         // actors in the same order.
         for(int i = 0; i < this.collisionChecker.actorsByName.size(); ++i) {
            // One summon is placed on each inactive actor.
            if (this.collisionChecker.actors[i].inactive) {
               (summon = new Unit()).isSummoned = true;
               summon.validateOnly = true;
               summon.owner = caster;
               summon.target = this.collisionChecker.actors[i];
               summon.hasTarget = true;
               summon.setFlagBit5(false);
               summon.unitType = data;
               summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
               summon.direction2 = caster.direction2;
               spawnX = this.collisionChecker.actors[i].posX;
               spawnY = this.collisionChecker.actors[i].offsetY + 1;
               summon.damage = caster.rollDamage();
               summon.state = 2;
               summon.beginAction();
               summon.changeDirection();
               summon.onPress(spawnX, spawnY);
               this.collisionChecker.addActor(summon);
            }
         }
         break;
      case 4:
         controller = new Controller();
         projectile = new Projectile();
         controller.load("role19.dat");
         controller.roleId = 19;
         projectile.setController(controller);
         projectile.damage = caster.rollDamage();
         if (projectile.unitType.scripts == null) {
            projectile.unitType.scripts = caster.actionScripts;
         }

         projectile.animator = controller.animator;
         projectile.direction2 = caster.direction2;
         projectile.target = caster.target;
         projectile.owner = caster;
         projectile.beginAction();
         spawnX = originX + (projectile.direction2 == 2 ? -40 : 40);
         originY -= 35;
         projectile.posX = spawnX;
         projectile.posY = originY;

         projectile.attachTo((Sprite) projectile);
         projectile.stage = Clock.stage;
         this.collisionChecker.addEffect(projectile);
         break;
      case 5:
         controller = new Controller();
         projectile = new Projectile();
         controller.load("role21.dat");
         controller.roleId = 21;
         projectile.setController(controller);
         projectile.damage = caster.rollDamage();
         if (projectile.unitType.scripts == null) {
            projectile.unitType.scripts = caster.actionScripts;
         }

         projectile.animator = controller.animator;
         projectile.direction2 = caster.direction2;
         projectile.target = caster.target;
         projectile.owner = caster;
         projectile.beginAction();
         spawnX = originX + (projectile.direction2 == 2 ? -40 : 40);
         originY -= 35;
         projectile.posX = spawnX;
         projectile.posY = originY;

         projectile.attachTo((Sprite) projectile);
         projectile.stage = Clock.stage;
         this.collisionChecker.addEffect(projectile);
         break;
      case 6:
         (controller = new Controller()).load("role22.dat");
         controller.roleId = 22;
         (projectile = new Projectile()).setController(controller);
         projectile.damage = caster.rollDamage();
         if (projectile.unitType.scripts == null) {
            projectile.unitType.scripts = caster.actionScripts;
         }

         projectile.animator = controller.animator;
         projectile.direction2 = caster.direction2;
         projectile.owner = caster;
         projectile.target = caster.target;
         projectile.beginAction();
         spawnX = caster.posX + (projectile.direction2 == 2 ? -40 : 40);
         spawnY = caster.posY - 45;
         projectile.posX = spawnX;
         projectile.posY = spawnY;

         projectile.attachTo((Sprite) projectile);
         projectile.stage = Clock.stage;
         projectile.launch();
         this.collisionChecker.addEffect(projectile);
         break;
      case 7:
         data = new SpriteData();
         (summon = new Unit()).isSummoned = true;
         summon.owner = caster;
         summon.flagBit5 = true;
         data.load("role23.dat");
         data.roleId = 23;
         summon.setFlagBit5(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
         summon.direction2 = caster.direction2;
         // Falls back to the caster's own x position when there is no target; y is fixed at 240.
         spawnX = caster.target == null ? caster.posX : caster.target.posX;
         summon.damage = caster.rollDamage();
         summon.actionScripts = caster.actionScripts;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.onPress(spawnX, 240);
         this.collisionChecker.addActor(summon);
         break;
      case 8:
         data = new SpriteData();
         (summon = new Unit()).isSummoned = true;
         summon.owner = caster;
         summon.flagBit4 = true;
         data.load("role24.dat");
         data.roleId = 24;
         summon.setFlagBit5(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
         summon.direction2 = caster.direction2;
         spawnX = originX + (summon.direction2 == 2 ? -85 : 85);
         summon.damage = caster.rollDamage();
         summon.actionScripts = caster.actionScripts;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.onPress(spawnX, originY);
         this.collisionChecker.addActor(summon);
         break;
      case 9:
         data = new SpriteData();
         (summon = new Unit()).isSummoned = true;
         summon.owner = caster;
         summon.flagBit4 = true;
         data.load("role25.dat");
         data.roleId = 25;
         summon.setFlagBit5(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
         summon.direction2 = caster.direction2;
         // Range grows 40 per tier above 4; e.g. tier 6 gives 50 + 2 * 40 = 130, and tier 3 gives
         // 10.
         int distance = 50 + (caster.tier - 4) * 40;
         spawnX = originX + (summon.direction2 == 2 ? -distance : distance);
         summon.damage = caster.rollDamage();
         summon.actionScripts = caster.actionScripts;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.onPress(spawnX, originY);
         this.collisionChecker.addActor(summon);
         break;
      case 10:
         data = new SpriteData();
         (summon = new Unit()).isSummoned = true;
         summon.owner = caster;
         summon.flagBit4 = true;
         data.load("role26.dat");
         data.roleId = 26;
         summon.setFlagBit5(false);
         summon.unitType = data;
         summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
         summon.direction2 = caster.direction2;
         spawnX = originX + (summon.direction2 == 2 ? -80 : 80);
         summon.damage = caster.rollDamage();
         summon.actionScripts = caster.actionScripts;
         summon.state = 2;
         summon.beginAction();
         summon.changeDirection();
         summon.onPress(spawnX, originY);
         this.collisionChecker.addActor(summon);
         break;
      case 11:
         data = new SpriteData();
         new Unit();
         data.load("role24.dat");
         data.roleId = 24;
         int[] offsetsX = new int[]{-50, -20, 40, 20, -30};
         int[] offsetsY = new int[]{-10, -50, -25, 20, 30};

         // Five summons at fixed offsets, each jittered by up to 10 in x and y.
         for(int i = 0; i < 5; ++i) {
            (summon = new Unit()).isSummoned = true;
            summon.owner = caster;
            summon.flagBit5 = true;
            summon.setFlagBit5(false);
            summon.unitType = data;
            summon.label = new StringBuffer().append("skill").append(slot).append(Game.randomInt(0, 1000)).toString();
            summon.direction2 = caster.direction2;
            spawnX = caster.posX + offsetsX[i] + Game.randomInt(-10, 10);
            spawnY = caster.posY + offsetsY[i] + Game.randomInt(-10, 10);
            summon.damage = caster.rollDamage();
            summon.actionScripts = caster.actionScripts;
            summon.state = 2;
            summon.beginAction();
            summon.changeDirection();
            summon.onPress(spawnX, spawnY);
            this.collisionChecker.addActor(summon);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Picks a random candidate sequence for the slot and restarts its cursor at the first entry.
    */
   private void reshuffle(int slot) {
      this.candidates[slot] = this.routeTable[slot][Game.randomInt(0, this.routeTable[slot].length - 1)];
      this.cursor[slot] = 0;
   }

   /**
    * Decides whether the unit may act and records its skill in chosen; skill indices here are
    * offset by one slot, so slot n uses the six skills starting at (n + 1) * 6.
    */
   public final boolean canActivate(Unit unit) {
      if (unit.inactive) {
         return false;
      } else {
         int slot;
         // Slot must fall in 0 to 3; a negative result from findSkillIndex means the unit's role
         // is not handled.
         if ((slot = this.findSkillIndex(unit.unitType.roleId)) >= 0 && slot <= this.companions.length - 1) {
            // the slot's first skill must be learned
            if (this.hitCounts2[(slot + 1) * 6] == 0) {
               return false;
            }
            int lastSkill;
            int start;
            lastSkill = (slot + 2) * 6 - 1;
            // The slot's last skill goes first whenever its countdown is 0; afterwards the
            // countdown is reset to 4 to 6.
            if (this.cooldown2[slot] == 0 && this.hitCounts2[lastSkill] > 0) {
               short cost;
               // Not enough energy blocks the action, and the countdown stays at 0 so the last
               // skill is tried again next time.
               if (unit.energy < (cost = this.damageTable[lastSkill])) {
                  return false;
               }

               this.chosen[slot] = lastSkill;
               this.cooldown2[slot] = Game.randomInt(4, 6);
               return true;
            }

            start = this.cursor[slot];
            int skill = -1;
            // Scans from the cursor for the next learned skill that is not in a chain.
            for(int i = start; i < this.candidates[slot].length; ++i) {
               skill = (slot + 1) * 6 + this.candidates[slot][i];
               if (this.hitCounts2[skill] > 0 && this.chainIndices[skill] == 0) {
                  start = i;
                  break;
               }

               skill = -1;
            }

            // An exhausted sequence is reshuffled and this call fails; the next call starts on the
            // new sequence.
            if (skill == -1) {
               this.reshuffle(slot);
               return false;
            }
            // Skill 8 is skipped while the target has scripts, hudPanel is set, at most one turn
            // is left, or auto mode is on and the leader is in mode 2.
            if (skill == 8 && (((Unit)this.companions[slot].target).unitType.scripts || this.hudPanel != null || Game.battle.turnLimit - Game.battle.turnCount <= 1 || this.autoMode && Game.battle.leader.mode == 2)) {
               this.cursor[slot] = start + 1;
               if (this.cursor[slot] >= this.candidates[slot].length) {
                  this.reshuffle(slot);
               }
               return false;
            }

            this.chosen[slot] = skill;
            // The cursor moves past the chosen skill even if energy then falls short, so that
            // skill is not retried.
            this.cursor[slot] = start + 1;
            if (this.cursor[slot] >= this.candidates[slot].length) {
               this.reshuffle(slot);
            }

            short skillCost;
            if (unit.energy < (skillCost = this.damageTable[skill])) {
               return false;
            }

            // Each regular action counts down toward the next use of the last skill, but only once
            // that skill is learned.
            if (this.hitCounts2[lastSkill] > 0) {
               --this.cooldown2[slot];
            }
            return true;
         } else {
            return false;
         }
      }
   }
}
