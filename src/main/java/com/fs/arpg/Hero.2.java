package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class Hero extends Actor {
    Entity target;
    public int points;
    public int activeCount = 0;
    public short[] cooldownTable = new short[75];
    boolean dirty = false;
    public int activeSlot = -1;
    public boolean hidden = false;
    public boolean facingRight;
    private int frameSpan;
    boolean dashing;
    boolean attackLocked;
    private boolean autoCast;
    int[] hp = new int[5];
    int[] mp = new int[5];
    int[] maxHp = new int[5];
    int[] maxMp = new int[5];
    int[] chargeTimers = new int[5];
    int[] effectValues = new int[5];
    int[] effectTimers = new int[5];
    int[] energyEffectValues = new int[5];
    int[] attackPct = new int[5];
    private int[] ammo = new int[5];
    private int[] cooldownRates = new int[5];
    private int[] critBonus = new int[5];
    private int[] bonusPoints = new int[5];
    int[] hpPercents = new int[5];
    int[] chainIndices = new int[30];
    private int comboTimer;
    Unit[] companions = new Unit[4];
    public boolean isReady = true;
    private ScriptValue[][] attackTable;
    private int state2;
    EffectSprite[] effectsArr;
    EffectSprite[] partySlots;
    boolean hitFlag;
    public Attack deathEffect;
    private SceneObjects collisionChecker = null;
    private int healCooldown;
    public int lastFrameTime;
    public int highlightCol;
    private int[] baseValues = {25, 35, 40, 50, 30};
    private int[] scaleValues = {30, 28, 30, 40, 32};
    private int[] stepValues = {5, 4, 5, 3, 6};

    /**
     * Any read failure is swallowed, so a short or malformed file leaves the stats partly loaded
     * and recalcAll unrun.
     */
    public final void load(String fileName) {
        try {
            DataInputStream stream;
            (stream = this.collisionChecker.openStream(fileName)).readShort();
            // stat block: key/value pairs
            short statCount = stream.readShort();
            // Keys 4 and unknown keys consume no value, so any such key leaves the rest of the
            // stream misread.
            for (int i = 0; i < statCount; i++) {
                short key = stream.readShort();
                switch (key) {
                    case 0:
                        this.hitPoints = stream.readShort();
                        this.maxHitPoints = this.hitPoints;
                        break;
                    case 1:
                        this.attackPower = stream.readShort();
                        break;
                    case 2:
                        this.defense = stream.readShort();
                        break;
                    case 3:
                        this.health = stream.readShort();
                        this.maxHealth = this.health;
                        break;
                    case 5:
                        this.dodge = stream.readShort();
                        break;
                    // Key 6 carries a value that is read and dropped to keep the stream aligned.
                    case 6:
                        stream.readShort();
                        break;
                    case 7:
                        this.critical = stream.readShort();
                        break;
                    default:
                        break;
                }
            }

            // Attack table: one unsigned byte of rows, then per row an unsigned byte of columns
            // followed by that many script values.
            int rowCount = stream.read();
            this.attackTable = new ScriptValue[rowCount][];
            for (int row = 0; row < rowCount; row++) {
                // The column count is masked to 0..255 but the row count above is not: on end of
                // stream it is -1 and the array allocation throws, which the catch below swallows.
                int columnCount = stream.read() & 255;
                this.attackTable[row] = new ScriptValue[columnCount];
                for (int column = 0; column < columnCount; column++) {
                    ScriptValue value = ScriptValue.read(stream);
                    this.attackTable[row][column] = value;
                }
            }

            // A flagged trailing script value is read only to advance the stream; the result is
            // discarded.
            if (stream.readBoolean()) {
                ScriptValue.read(stream);
            }

            // Direction and animation must be set before the layer blocks are read; recalcAll runs
            // only after the whole file has been consumed.
            this.direction2 = 1;
            this.updateAnimation();
            this.effectsArr = readLayers(stream);
            // A single byte sits between the two layer blocks and is skipped; dropping this read
            // would misalign every later field.
            stream.readByte();
            this.partySlots = readLayers(stream);
            // The name list is read to keep the stream position but is not stored anywhere.
            int nameCount = stream.readByte() & 255;
            String[] names = new String[nameCount];
            for (int i = 0; i < nameCount; i++) {
                names[i] = stream.readUTF();
            }

            stream.close();
            this.recalcAll();
        } catch (Exception e) {
        }
    }

    /**
     * The count is an unsigned byte, so a block holds 0..255 sprites; an empty block yields an
     * empty array, never null.
     */
    private static EffectSprite[] readLayers(DataInputStream stream) throws IOException {
        int count = stream.readByte() & 255;
        EffectSprite[] sprites = new EffectSprite[count];

        for (int i = 0; i < count; i++) {
            EffectSprite sprite;
            (sprite = new EffectSprite()).read(stream);
            sprites[i] = sprite;
        }

        return sprites;
    }

    /**
     * Slot 0 is the hero and slots 1..4 map to companions[slot - 1]; zero or negative amounts do
     * nothing.
     */
    public final void heal(int amount, int athp) {
        if (amount <= 0) {
            return;
        }
        // While dashing the hero takes no healing, matching restoreEnergy.
        if (athp == 0) {
            if (this.dashing) {
                return;
            }
            // highlightCol records the amount actually applied: with 80 of 100 hit points, healing
            // 50 overshoots by 30, so it becomes 20.
            this.highlightCol = amount;
            this.hitPoints += amount;
            if (this.hitPoints >= this.maxHitPoints) {
                this.highlightCol -= this.hitPoints - this.maxHitPoints;
                this.hitPoints = this.maxHitPoints;
            }
            this.hp[0] = this.hitPoints;
            return;
        }
        if (this.companions[athp - 1] == null) {
            return;
        }
        if (this.companions[athp - 1].isFlagBit4()) {
            return;
        }
        this.companions[athp - 1].healedAmount = amount;
        this.companions[athp - 1].hitPoints += amount;
        if (this.companions[athp - 1].hitPoints >= this.companions[athp - 1].maxHitPoints) {
            this.companions[athp - 1].healedAmount -= this.companions[athp - 1].hitPoints - this.companions[athp - 1].maxHitPoints;
            this.companions[athp - 1].hitPoints = this.companions[athp - 1].maxHitPoints;
        }
        this.hp[athp] = this.companions[athp - 1].hitPoints;
    }

    public final void restoreEnergy(int amount, int athp) {
        if (amount <= 0) {
            return;
        }
        if (athp == 0) {
            if (this.dashing) {
                return;
            }
            this.health += amount;
            if (this.health >= this.maxHealth) {
                this.health = this.maxHealth;
            }
            this.mp[0] = this.health;
            return;
        }
        if (this.companions[athp - 1] == null) {
            return;
        }
        if (this.companions[athp - 1].isFlagBit4()) {
            return;
        }
        this.companions[athp - 1].addEnergy(amount);
        // The companion's own addEnergy does the clamping; only the mirrored mp entry is updated
        // here.
        this.mp[athp] = this.companions[athp - 1].health;
    }

    /**
     * Full heal uses the cached maximum for the slot, which the clamp in heal trims to the real
     * cap.
     */
    public final void healSlot(int actorIndex) {
        this.heal(this.maxHp[actorIndex], actorIndex);
    }

    public final void restoreEnergySlot(int actorIndex) {
        this.restoreEnergy(this.maxMp[actorIndex], actorIndex);
    }

    public final void refreshTarget() {
        if (SceneObjects.ownerTracking && this.owner2 == null) {
            this.owner2 = this.collisionChecker.findOwner(this);
            return;
        }
        if (!SceneObjects.ownerTracking) {
            this.owner2 = null;
        }
    }

    public final ScriptValue getAttack(int index) {
        return this.attackTable[1][1];
    }

    public final void reset2() {
        this.animator = this.attackTable[this.state2][this.state];
    }

    final void refreshFrame(boolean register) {
        if (register) {
            ActorRegistry registry;
            (registry = ActorRegistry.getInstance()).register(this.animator.name, this);
        }

        this.frameSpan = this.animator.frameCount;
        if (this.animator.frameCount > 1) {
            // two-sided animations: the first half faces right, the second half faces left
            this.frameIndex = this.facingRight ? 0 : this.animator.frameCount >> 1;
            this.frameSpan = this.frameIndex + (this.animator.frameCount >> 1);
        } else {
            this.frameIndex = 0;
        }

        // The frame is resolved after frameIndex is chosen; reset runs last so it sees the new
        // frame.
        this.currentFrame = this.animator.frameAt(this.direction2, this.frameIndex);
        this.reset();
    }

    public final void update2() {
        if (this.hitFlag) {
            return;
        }
        if (!this.isAttacking()) {
            return;
        }
        if (Battle.activeRunner != null && !Battle.activeRunner.isFinished()) {
            return;
        }

        // Mirror arrays are refreshed before any healing so they start from the live values this
        // tick.
        this.hp[0] = this.hitPoints;
        this.mp[0] = this.health;
        for (int i = 0; i < this.companions.length; i++) {
            if (this.companions[i] != null) {
                this.hp[i + 1] = this.companions[i].hitPoints;
                this.mp[i + 1] = this.companions[i].health;
            }
        }

        // When dashing, the loop ends early on the first standing companion; only if all are
        // absent or flagged does the battle-over branch run.
        if (this.dashing) {
            int i = 0;
            while (true) {
                if (i >= this.companions.length) {
                    // nobody left standing: clear the field and run the closing script
                    this.isReady = true;
                    Battle.view.setMode(0);

                    for (int j = 0; j < this.collisionChecker.effectCount; j++) {
                        Projectile projectile = this.collisionChecker.effects[j];
                        Battle.effectLayer.remove(projectile);
                        projectile.active = false;
                    }

                    for (int j = 0; j < this.collisionChecker.actorsByName.size(); j++) {
                        Unit unit;
                        if ((unit = this.collisionChecker.actors[j]) != null && unit.side == 1) {
                            // Summoned units whose master has mode 0 are flagged rather than
                            // returned to spawn.
                            if (unit.isSummoned && unit.master.mode == 0) {
                                unit.setFlagBit7(true);
                            } else if (unit.state != 7 && !unit.isFlagBit4() && unit.hitPoints > 0) {
                                unit.hasTarget = false;
                                unit.target = null;
                                unit.resetMoveState();
                                if (unit.currentAttack != null) {
                                    unit.currentAttack.detach((Actor) unit);
                                    unit.currentAttack = null;
                                }
                                unit.setPosition(unit.spawnX, unit.spawnY);
                                unit.state = 2;
                                unit.updateAnimation();
                            }
                        }
                    }

                    String eventName = Battle.overEventName;
                    ScriptRunner runner;
                    (runner = (ScriptRunner) Battle.scripts.get(eventName)).reset();
                    runner.execute();
                    // The runner is kept so that later ticks return early until it reports
                    // finished.
                    Battle.activeRunner = runner;
                    break;
                }
                if (this.companions[i] != null && !this.companions[i].isFlagBit4()) {
                    break;
                }
                i++;
            }
        }

        // Chain counters and the combo timer count down by one per tick and stop at zero.
        for (int i = 0; i < this.chainIndices.length; i++) {
            if (this.chainIndices[i] > 0) {
                this.chainIndices[i]--;
            }
        }

        if (this.comboTimer > 0) {
            this.comboTimer--;
        }

        this.autoUseFastHeal();
        this.autoUseSlowHeal();

        // periodic regeneration every 16 ticks
        if ((Clock.ticks & 15) == 0) {
            for (int i = 0; i < 5; i++) {
                // Healing applies to every slot, but heal ignores empty or flagged companion slots
                // and non-positive totals.
                this.heal(this.effectValues[i] + this.critBonus[i], i);
                if (this.effectValues[i] > 0) {
                    if (i == 0) {
                        this.lastFrameTime = Effects.regenKind;
                        // An already running heal cooldown is kept; only an expired one is
                        // restarted.
                        this.healCooldown = this.healCooldown <= 0 ? Effects.regenDuration : this.healCooldown;
                    } else {
                        // Assumes companions[i - 1] exists whenever its regen value is positive;
                        // an empty slot would throw here.
                        this.companions[i - 1].healEffect = Effects.regenKind;
                        this.companions[i - 1].healCooldown = this.companions[i - 1].healCooldown <= 0
                                ? Effects.regenDuration : this.companions[i - 1].healCooldown;
                    }
                }

                if (this.effectTimers[i] != 0) {
                    this.effectTimers[i]--;
                    // The regen value is cleared when its timer reaches zero; a timer left at zero
                    // means the effect never expires.
                    if (this.effectTimers[i] == 0) {
                        this.effectValues[i] = 0;
                    }
                }
            }
        }

        // Energy regeneration shares the 16-tick period with healing.
        if ((Clock.ticks & 15) == 0) {
            for (int i = 0; i < 5; i++) {
                this.restoreEnergy(this.energyEffectValues[i] + this.bonusPoints[i], i);
            }
        }

        if (!this.dashing && this.hitPoints != 0) {
            boolean heroReady = false;
            this.hpPercents[0] = this.rage;
            if (this.hpPercents[0] >= 50) {
                heroReady = true;
            }

            for (int i = 0; i < this.companions.length; i++) {
                if (this.companions[i] != null) {
                    this.hpPercents[i + 1] = this.companions[i].rage;
                    if (this.companions[i].state != 7 && !this.companions[i].isFlagBit4() && this.companions[i].target != null
                            && this.companions[i].target.state != 7 && !((Unit) this.companions[i].target).isFlagBit4()) {
                        // A companion is marked active only when both the hero's and its own rage
                        // are at least 50 and it and its target are still standing.
                        if (heroReady && this.hpPercents[i + 1] >= 50 && (!this.dirty || this.activeSlot != i)) {
                            this.dirty = true;
                            this.activeSlot = i;
                        }
                    } else if (this.dirty && this.activeSlot == i) {
                        this.dirty = false;
                        this.activeSlot = -1;
                    }
                }
            }
        } else if (this.dirty) {
            this.dirty = false;
            this.activeSlot = -1;
        }

        // When an ammo count runs out, the attack bonus for that slot is zeroed and its stats are
        // recomputed once.
        for (int i = 0; i < this.ammo.length; i++) {
            if (this.ammo[i] > 0) {
                this.ammo[i]--;
                if (this.ammo[i] <= 0) {
                    this.attackPct[i] = 0;
                    this.recalcStats(i);
                }
            }
        }
    }
}
