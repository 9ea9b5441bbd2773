/*
 * Holds a unit type's data and runs its zone scripts for each unit. load() fills the fields from
 * one stream in a fixed order, and the state-numbered getAction() hands out the actions it read.
 * updateZones() keeps no progress of its own: inZone, triggerId, triggerIndex and lastOpcode all
 * live on the Unit, so many units can share one SpriteData. Cooldowns apply only when
 * usesCooldowns is set, and the static pendingCooldown of TriggerScript carries a cooldown set
 * while a zone executes.
 */
package com.fs.arpg;

import java.io.DataInputStream;

/**
 * A role record (role<N>.dat) read from a resource stream: a unit type's actions, stats, flags and
 * AI zones. getAction() maps unit states to the actions read here.
 */
public final class SpriteData {

    public ScriptValue walkAction;
    public ScriptValue idleAction;
    public ScriptValue hurtAction;
    public ScriptValue knockUpAction;
    public ScriptValue deathAction;
    public ScriptValue airHitAction;
    public int areaLeft;
    public int areaTop;
    public int areaWidth;
    public int areaHeight;
    public int summonMode;
    public int dropChance;
    public int gold;
    public int tier;
    public int speed;
    public int attackMode;
    public boolean isFlying;
    public boolean usesCooldowns;
    public boolean isFixed;
    public boolean isHostile = true;
    public boolean isBoss;
    public boolean drawnInFront;
    public int talkMode;
    public int invincibility;
    public int group;
    public int team;
    public boolean showsTier;
    public boolean focusable;
    public boolean canPass;
    public boolean countsTowardLimit;
    public boolean active = true;
    /**
     * Zone scripts, indexed by a unit's triggerId.
     */
    TriggerScript[] zones;
    short id;
    /**
     * Flat array of five-entry records.
     */
    short[] patrolPoints;
    int flagMode;

    /**
     * The reads must match the file field for field, since nothing is tagged before the trailer. A
     * leading short and string are skipped. Any exception stops reading, leaving the remaining
     * fields at their defaults, and skips close().
     */
    final void load(String path) {
        try {
            DataInputStream in = SceneObjects.getInstance().openStream(path);
            in.readShort();
            in.readUTF();
            this.walkAction = ScriptValue.read(in);
            this.idleAction = ScriptValue.read(in);
            this.hurtAction = ScriptValue.read(in);
            this.knockUpAction = ScriptValue.read(in);
            this.deathAction = ScriptValue.read(in);
            this.areaLeft = in.readShort();
            this.areaTop = in.readShort();
            this.areaWidth = in.readShort();
            this.areaHeight = in.readShort();
            this.summonMode = in.readShort();
            // read() gives an unsigned byte, 0 to 255, unlike the readByte() used for attackMode.
            this.dropChance = in.read();
            this.gold = in.readShort();
            this.tier = in.read();
            this.speed = in.readShort();
            this.attackMode = in.readByte();
            // Read and dropped to keep the stream aligned.
            in.readByte();
            this.isFlying = in.readBoolean();
            this.usesCooldowns = in.readBoolean();
            this.isFixed = in.readBoolean();
            this.isHostile = in.readBoolean();
            this.isBoss = in.readBoolean();
            this.drawnInFront = in.readBoolean();
            this.airHitAction = ScriptValue.read(in);
            // Each patrol record holds five shorts: three shorts, then two bytes widened. A count
            // of 3 fills 15 entries.
            int total = in.readShort() * 5;
            this.patrolPoints = new short[total];
            for (int i = 0; i < total; i += 5) {
                this.patrolPoints[i] = in.readShort();
                this.patrolPoints[i + 1] = in.readShort();
                this.patrolPoints[i + 2] = in.readShort();
                this.patrolPoints[i + 3] = in.readByte();
                this.patrolPoints[i + 4] = in.readByte();
            }
            short zoneCount = in.readShort();
            this.zones = new TriggerScript[zoneCount];
            for (int i = 0; i < zoneCount; i++) {
                TriggerScript zone;
                (zone = new TriggerScript()).load(in);
                this.zones[i] = zone;
            }
            // A tagged trailer of optional attributes, each a short; flags are nonzero for true.
            // Unknown tags consume no value.
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                switch (in.readShort()) {
                    case 0: this.talkMode = in.readShort(); break;
                    case 1: this.invincibility = in.readShort(); break;
                    case 2: this.group = in.readShort(); break;
                    case 3: this.team = in.readShort(); break;
                    case 4: this.flagMode = in.readShort(); break;
                    case 5: this.showsTier = in.readShort() != 0; break;
                    case 6: this.focusable = in.readShort() != 0; break;
                    case 7: this.canPass = in.readShort() != 0; break;
                    case 8: this.countsTowardLimit = in.readShort() != 0; break;
                    case 9: this.active = in.readShort() != 0; break;
                }
            }
            in.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps unit states to actions: 1 walk, 2 idle, 3 air hit, 4 hurt, 5 knock-up, 7 death. Any
     * other state, 6 included, gets null.
     */
    public final ScriptValue getAction(int type) {
        switch (type) {
            case 1: return this.walkAction;
            case 2: return this.idleAction;
            case 3: return this.airHitAction;
            case 4: return this.hurtAction;
            case 5: return this.knockUpAction;
            case 7: return this.deathAction;
            default: return null;
        }
    }

    /**
     * Continues the unit's running zone script first. Steps advance while isReady() holds, until
     * triggerIndex passes opTypes. Only then are the zones scanned for a new trigger.
     */
    public final void updateZones(Unit unit) {
        if (this.zones == null) return;

        int start = 0;
        // A step that is not ready yet is advanced by update(), and nothing else happens this
        // call.
        if (unit.inZone) {
            if (!this.zones[unit.triggerId].isReady(unit)) {
                this.zones[unit.triggerId].update(unit);
                return;
            }
            // The current step is done: its state is reset and the next step starts. Further steps
            // that are ready at once are chained in the same call.
            this.zones[unit.triggerId].resetState(unit);
            unit.lastOpcode = -1;
            unit.triggerIndex++;
            if (unit.triggerIndex < this.zones[unit.triggerId].opTypes.length) {
                this.zones[unit.triggerId].execute(unit);
                while (this.zones[unit.triggerId].isReady(unit)) {
                    this.zones[unit.triggerId].resetState(unit);
                    unit.lastOpcode = -1;
                    unit.triggerIndex++;
                    if (unit.triggerIndex >= this.zones[unit.triggerId].opTypes.length) {
                        unit.resetMoveState();
                        unit.inZone = false;
                        break;
                    }
                    this.zones[unit.triggerId].execute(unit);
                }
                if (unit.inZone) {
                    return;
                }
                // The scan goes on with the zone after the one that finished.
                start = unit.triggerId + 1;
            }
            // Reached when the zone had no steps left or finished above. In the first case start
            // stays 0 and the scan begins from zone 0.
            unit.inZone = false;
        }

        int count = this.zones.length;
        for (int i = start; i < count; i++) {
            // Zones still cooling down are skipped only for types that use cooldowns.
            if (this.usesCooldowns && TriggerScript.isCoolingDown(unit, i)) continue;

            // Reset so that only a cooldown set by this zone's execute() is recorded below.
            TriggerScript.pendingCooldown = 0;

            if (this.zones[i].evaluate(unit)) {
                unit.inZone = true;
                unit.triggerId = i;
                unit.triggerIndex = 0;
                unit.lastActionTime = Clock.now;
                this.zones[i].execute(unit);
                if (TriggerScript.pendingCooldown != 0) {
                    // The cooldown start is Clock.now minus the battle's pause offset, so time
                    // spent paused is left out.
                    TriggerScript.setCooldown(unit, i,
                        Clock.now - Game.battle.pauseOffset,
                        TriggerScript.pendingCooldown);
                }
                while (this.zones[unit.triggerId].isReady(unit)) {
                    this.zones[unit.triggerId].resetState(unit);
                    unit.lastOpcode = -1;
                    unit.triggerIndex++;
                    if (unit.triggerIndex < this.zones[unit.triggerId].opTypes.length) {
                        this.zones[unit.triggerId].execute(unit);
                    } else {
                        // The zone ran to its end within this call, so triggerIndex is reset for
                        // the next time it triggers.
                        unit.triggerIndex = 0;
                        unit.inZone = false;
                        // When the last zone finishes within the same pass of a scan that began
                        // past zone 0, the scan goes on from zone 0 up to where it began, so each
                        // zone is looked at once a call.
                        if (i == count - 1 && start > 0) {
                            // For example, with start 2 and four zones, zone 3 finishing here sets
                            // count to 2 and i to -1, so zones 0 and 1 are scanned next.
                            count = start;
                            start = 0;
                            i = -1;
                        }
                        break;
                    }
                }

                // A zone that is still running holds the unit, and the scan stops. Otherwise the
                // scan tries the next zone.
                if (unit.inZone) {
                    break;
                }
            }
        }
    }
}
