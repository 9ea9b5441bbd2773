package com.fs.arpg;

import java.io.DataInputStream;

/**
 * Map data read from a resource stream. getLayer() maps layer type codes to the layers read here.
 */
public final class SpriteData {

    public ScriptValue groundLayer;
    public ScriptValue wallLayer;
    public ScriptValue objectLayer;
    public ScriptValue triggerLayer;
    public ScriptValue zoneLayer;
    public ScriptValue overlayLayer;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int levelId;
    public int ambientId;
    public int timeLimit;
    public int difficulty;
    public int maxEnemies;
    public int weather;
    public boolean allowJump;
    public boolean scrollable;
    public boolean allowSwim;
    public boolean visible = true;
    public boolean shadowed;
    public boolean wrapAround;
    TriggerScript[] zones;
    short startIndex;
    private short[] spawnData;
    int entryId;

    /**
     * The field order must match the file exactly. Any exception stops the load, leaving the
     * fields read so far set and the rest unchanged.
     */
    final void load(String path) {
        try {
            SceneObjects objects;
            DataInputStream in = (objects = SceneObjects.getInstance())
                .openStream(path);
            // A short and a string are read and skipped.
            in.readShort();
            in.readUTF();
            this.groundLayer = ScriptValue.read(in);
            this.wallLayer = ScriptValue.read(in);
            this.objectLayer = ScriptValue.read(in);
            this.triggerLayer = ScriptValue.read(in);
            this.zoneLayer = ScriptValue.read(in);
            this.mapWidth = in.readShort();
            this.mapHeight = in.readShort();
            this.tileWidth = in.readShort();
            this.tileHeight = in.readShort();
            this.levelId = in.readShort();
            this.ambientId = in.read();
            this.timeLimit = in.readShort();
            this.difficulty = in.read();
            this.maxEnemies = in.readShort();
            this.weather = in.readByte();
            in.readByte();
            this.allowJump = in.readBoolean();
            this.scrollable = in.readBoolean();
            this.allowSwim = in.readBoolean();
            this.visible = in.readBoolean();
            this.shadowed = in.readBoolean();
            this.wrapAround = in.readBoolean();
            this.overlayLayer = ScriptValue.read(in);
            // Each spawn record holds five shorts: three shorts, then two bytes widened. A count
            // of 3 fills 15 entries.
            int total = in.readShort() * 5;
            this.spawnData = new short[total];
            for (int i = 0; i < total; i += 5) {
                this.spawnData[i] = in.readShort();
                this.spawnData[i + 1] = in.readShort();
                this.spawnData[i + 2] = in.readShort();
                this.spawnData[i + 3] = (short) in.readByte();
                this.spawnData[i + 4] = (short) in.readByte();
            }
            short zoneCount = in.readShort();
            this.zones = new TriggerScript[zoneCount];
            for (int i = 0; i < zoneCount; i++) {
                TriggerScript zone;
                (zone = new TriggerScript()).load(in);
                this.zones[i] = zone;
            }
            // A tagged trailer. Tags 0 to 4 each carry one short, and only tag 4 is kept. Other
            // tags consume no value.
            short count = in.readShort();
            for (int i = 0; i < count; i++) {
                switch (in.readShort()) {
                    case 0: in.readShort(); break;
                    case 1: in.readShort(); break;
                    case 2: in.readShort(); break;
                    case 3: in.readShort(); break;
                    case 4: this.entryId = in.readShort(); break;
                }
            }
            in.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Type 6 and any unknown type return null.
     */
    public final ScriptValue getLayer(int type) {
        switch (type) {
            case 1: return this.groundLayer;
            case 2: return this.wallLayer;
            case 3: return this.overlayLayer;
            case 4: return this.objectLayer;
            case 5: return this.triggerLayer;
            case 7: return this.zoneLayer;
            default: return null;
        }
    }

    /**
     * Continues the hero's running zone script first. Steps advance while isReady() holds, until
     * zoneStep passes opTypes. Only then are the zones scanned for a new trigger.
     */
    public final void updateZones(Unit hero) {
        if (this.zones == null) return;

        int start = 0;
        if (hero.inZone) {
            if (!this.zones[hero.zoneIndex].isReady(hero)) {
                this.zones[hero.zoneIndex].update(hero);
                return;
            }
            this.zones[hero.zoneIndex].resetState(hero);
            hero.actionCounter = -1;
            hero.zoneStep++;
            if (hero.zoneStep < this.zones[hero.zoneIndex].opTypes.length) {
                this.zones[hero.zoneIndex].execute(hero);
                while (this.zones[hero.zoneIndex].isReady(hero)) {
                    this.zones[hero.zoneIndex].resetState(hero);
                    hero.actionCounter = -1;
                    hero.zoneStep++;
                    if (hero.zoneStep >= this.zones[hero.zoneIndex].opTypes.length) {
                        hero.resetMoveState();
                        break;
                    }
                    this.zones[hero.zoneIndex].execute(hero);
                }
                if (hero.inZone) {
                    return;
                }
                start = hero.zoneStep;
            }
            hero.inZone = false;
        }

        int count = this.zones.length;
        for (int i = start; i < count; i++) {
            if (this.scrollable && TriggerScript.isCooldownReady(hero, i)) continue;

            // Zeroed before evaluate(), so a nonzero value after execute() comes from this zone
            // and sets its cooldown.
            TriggerScript.storedValue = 0;

            if (this.zones[i].evaluate(hero)) {
                hero.inZone = true;
                hero.zoneIndex = i;
                hero.zoneStep = 0;
                hero.lastActionTime = Clock.ticks;
                this.zones[i].execute(hero);
                if (TriggerScript.storedValue != 0) {
                    TriggerScript.setCooldown(hero, i,
                        Clock.ticks - Game.battle.frameBase,
                        TriggerScript.storedValue);
                }
                while (this.zones[hero.zoneIndex].isReady(hero)) {
                    this.zones[hero.zoneIndex].resetState(hero);
                    hero.actionCounter = -1;
                    hero.zoneStep++;
                    if (hero.zoneStep < this.zones[hero.zoneIndex].opTypes.length) {
                        this.zones[hero.zoneIndex].execute(hero);
                    } else {
                        hero.zoneStep = 0;
                        hero.inZone = false;
                        // When the last zone finishes within the same pass, setting i to -1 makes
                        // the loop start again at zone 0.
                        if (i == count - 1) i = -1;
                        break;
                    }
                }

                // A zone still running stops the scan. The next call resumes it through inZone.
                if (hero.inZone) {
                    break;
                }
            }
        }
    }
}
