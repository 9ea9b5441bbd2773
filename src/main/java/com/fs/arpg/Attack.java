/*
 * Holds one effect that a hit can place on an actor, decoded from a type byte and the fields that
 * type uses by loadFrom() or readEffect(). On a template, copy() rolls the chance and returns a
 * fresh instance stamped with the current tick. The hit actor then drives that copy: init()
 * prepares the knock-up arc, and update() runs each tick until the duration passes, the effect
 * disables itself, or end() is called. end() undoes slow and stun and resets type to 0, and
 * render() draws a marker sprite above the target while the effect lasts. Type 0 means no effect.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Attack {

    /**
     * Cleared by end(), by loading type 0, when a knock-up finishes, and by a knockback's first
     * update.
     */
    public boolean enabled = true;
    /**
     * Clock.ticks when copy() made this instance. update() measures expiry and the
     * damage-over-time pulses from it.
     */
    public int lastTick;
    public int type;
    /**
     * Raw stream value divided by 100, so a raw 2500 gives 25. describe() shows duration/10 as
     * whole seconds, so 25 reads as 2.
     */
    public int duration;
    /**
     * Percent used by copy(). Knock-up and knockback set it to 100 when loaded.
     */
    public int chance;
    /**
     * Meaning depends on type: percent of max hit points per pulse for type 1, speed taken away
     * for type 2, hit points per update for type 4, pixels pushed for type 7.
     */
    public int value;
    public int extra;
    /**
     * Updates done so far in a knock-up, reset by init().
     */
    int bounceCount;
    private int bounceLimit;
    private int bounceBase;

    /**
     * Builds a Chinese description for types 1, 2, 3, 4, 6 and 7. Any other type gives an empty
     * string. Seconds come from duration/10 with integer division.
     */
    public final String describe() {
        StringBuffer buf = new StringBuffer();

        if (type == 1) {
            buf.append("百分之").append(chance).append("几率，");
            buf.append("使敌人在").append(duration / 10).append("秒内受到持续伤害");
        }
        if (type == 2) {
            buf.append("百分之").append(chance).append("几率");
            buf.append("使敌人在").append(duration / 10).append("秒内降低速度");
        }
        if (type == 3) {
            buf.append("百分之").append(chance).append("几率");
            buf.append("使敌人晕眩").append(duration / 10).append("秒");
        }

        if (type == 6) buf.append("击飞敌人");
        if (type == 7) buf.append("击退敌人一段距离");

        if (type == 4) {
            buf.append("伤害敌人的同时，恢复自身").append(value).append("点生命值");
        }
        return buf.toString();
    }

    /**
     * Most types do not stack on an effect that is still enabled. Knock up and knockback instead
     * end the current effect through end() and then take its place.
     */
    public final boolean canApply(Unit unit) {
        // Type 0 carries no effect.
        if (type == 0) return false;
        // Units whose type uses zone cooldowns never take an effect.
        if (unit.unitType.usesCooldowns) return false;
        // States 3 and 5 refuse every effect, including knock-up and knockback.
        if (unit.state == 5 || unit.state == 3) return false;
        if (type != 7 && type != 6) {
            if (unit.attack != null && unit.attack.enabled) return false;
        } else {
            if (unit.attack != null && unit.attack.enabled) {
                unit.attack.end(unit);
            }
        }
        return true;
    }

    /**
     * Looks at the hero's current statusEffect, not at any passed actor. Types 0, 6 and 7 are
     * never usable here.
     */
    public final boolean isUsableNow() {
        if (type == 0) return false;
        if (type == 6) return false;
        if (type == 7) return false;
        if (Game.hero.statusEffect != null && Game.hero.statusEffect.enabled) return false;
        return true;
    }

    /**
     * Returns null when the roll fails. The copy gets type, duration, chance and value only, so
     * extra and the bounce fields start at 0 until init() runs.
     */
    public final Attack copy() {
        // The roll succeeds unless it exceeds chance. With chance 30, a roll of 45 gives null and
        // a roll of 30 gives a copy.
        boolean success = Game.randomInt(0, 100) > this.chance == false;
        if (!success) return null;

        Attack clone;
        (clone = new Attack()).type = this.type;
        clone.duration = this.duration;
        clone.chance = this.chance;
        clone.value = this.value;
        // Stamping the current tick makes the duration count from the moment of the hit.
        clone.lastTick = Clock.ticks;
        return clone;
    }

    // Reverts pending slow/stun on the actor and clears the effect.
    public final void end(Actor actor) {
        this.enabled = false;
        // Undoes the blocked flag that a stun sets on every update.
        actor.blocked = false;

        if (actor == Game.hero) {
            Game.hero.inStage = false;
        }

        // Revert stat change if slow was active
        if (actor.pendingDelta != 0) {
            // Kind 0 is the hero, whose speed lives in battleAnimation(1). Other kinds are cast to
            // Unit and use getBehavior(1). These are the same targets that update() lowered.
            if (actor.kind == 0) {
                Game.hero.battleAnimation(1)
                    .addValue(actor.pendingDelta);
                Game.hero.animator.applyFrameEvent(Game.hero);
            } else {
                ((Unit)actor).getBehavior(1)
                    .addValue(actor.pendingDelta);
                actor.animator
                    .applyFrameEvent(actor);
            }
            // Cleared so that a second end() does not add the slow back twice, and so that type
            // 2 can apply again later.
            actor.pendingDelta = 0;
        }

        // Type 8: release the unit and restart its action
        if (this.type == 8) {
            // For anything that is not kind 1, type 8 only clears the type.
            if (actor.kind != 1) {
                this.type = 0;
                return;
            }
            Game.hero.controlledUnit = null;
            Unit unit = (Unit)actor;
            // Restores the unit's hostility from its type, then leaves a dying unit (state 7)
            // alone instead of restarting its action.
            unit.hostile = unit.unitType.isHostile;
            if (unit.state == 7) {
                this.type = 0;
                return;
            }
            unit.resetMoveState();
            unit.state = 2;
            unit.beginAction();
        }

        // Type 0 makes render() draw nothing, and lets update() do nothing beyond the expiry
        // check.
        this.type = 0;
    }

    /**
     * Types 1, 2, 3 and 8 use buttonSprites 0, 3, 1 and 2. The sprite is placed at the target's x,
     * one body-box height above its feet. Other types draw nothing. The sprites are shared, so
     * each call overwrites their position.
     */
    public final void render(Graphics g, Actor target) {
        if (!this.enabled) return;
        if (this.type == 0) return;

        Sprite sprite = null;
        Rect box = new Rect();

        switch (this.type) {
            case 1:
                target.getBodyBox(box);
                sprite = Game.battle.buttonSprites[0];
                sprite.posX = target.posX;
                sprite.posY = target.posY - box.height();
                break;
            case 2:
                target.getBodyBox(box);
                sprite = Game.battle.buttonSprites[3];
                sprite.posX = target.posX;
                sprite.posY = target.posY - box.height();
                break;
            case 3:
                target.getBodyBox(box);
                sprite = Game.battle.buttonSprites[1];
                sprite.posX = target.posX;
                sprite.posY = target.posY - box.height();
                break;
            case 8:
                target.getBodyBox(box);
                sprite = Game.battle.buttonSprites[2];
                sprite.posX = target.posX;
                sprite.posY = target.posY - box.height();
                break;
            default:
                break;
        }

        if (sprite != null) {
            sprite.paint(g, Game.battle.cameraX, Game.battle.cameraY);
            // The type 8 marker loops from frame 1 rather than frame 0 once its last frame shows.
            if (type == 8 && sprite.isLastFrame()) {
                Game.battle.buttonSprites[2].frameIndex = 1;
                Game.battle.buttonSprites[2].restart();
            }
        }
    }

    /**
     * init() must run first for a knock-up: with bounceLimit left at 0, the first update ends it
     * at once.
     */
    public final void update(Actor self) {
        int tick;
        if (!this.enabled) return;
        // A duration of 0 never expires. On expiry, end() reverts the slow and stun before the
        // effect is cleared.
        if (this.duration != 0 && (tick = Clock.ticks) - this.lastTick >= this.duration) {
            end(self);
            return;
        }
        switch (this.type) {
            case 1: // damage over time
                // Fires when the ticks since the hit are a multiple of 8 (0, 8, 16 …). With value
                // 5 and maxHitPoints 400, each pulse takes 20. Reaching 0 or less puts the actor
                // into state 7.
                if ((Clock.ticks - this.lastTick & 7) == 0) {
                    int dmg = this.value * self.maxHitPoints / 100;
                    self.hitPoints -= dmg;
                    if (self.hitPoints <= 0) {
                        self.state = 7;
                        self.beginAction();
                    }
                }
                break;

            case 2: // slow
                // pendingDelta is nonzero once the slow is in place, so it is taken off only once.
                // end() later adds it back. Kinds 2 and 4 are not slowed.
                if (self.pendingDelta != 0) break;
                if (self.kind != 2 && self.kind != 4) {
                    self.pendingDelta = this.value;
                    if (self.kind == 0) {
                        Game.hero.battleAnimation(1).addValue(-this.value);
                        Game.hero.animator.applyFrameEvent(Game.hero);
                    } else {
                        ((Unit)self).getBehavior(1).addValue(-this.value);
                        self.animator.applyFrameEvent(self);
                    }
                }
                break;

            case 3: // stun
                // blocked and state 2 are set again on every update, so the actor stays held until
                // end() clears blocked. Kinds 2 and 4 are only blocked.
                self.blocked = true;
                if (self.kind == 0) {
                    Game.hero.state = 2;
                    Game.hero.beginAction();
                    break;
                }
                if (self.kind == 1 || self.kind == 3) {
                    Unit u = (Unit)self;
                    u.resetMoveState();
                    u.state = 2;
                    u.beginAction();
                }
                break;

            case 4: // heal
                // A dead actor is not revived. Healing stops at maxHitPoints: 390 of 400 plus 25
                // gives 400.
                if (self.hitPoints > 0) {
                    self.hitPoints += this.value;
                    if (self.hitPoints >= self.maxHitPoints) {
                        self.hitPoints = self.maxHitPoints;
                    }
                }
                break;

            case 6: // knock up
                if (self.state == 3) break;
                // Rises over counts 1 to 3: count 1 is homeY minus bounceBase plus 20, and count
                // 3 is homeY minus bounceBase. It then falls by (count-4)^2*3/2, floored at 0.
                // With bounceBase 24, count 5 gives 23 and count 8 gives 0.
                this.bounceCount++;
                self.targetX = self.posX;
                if (this.bounceCount <= 3) {
                    self.targetY = self.homeY - this.bounceBase +
                        (3 - this.bounceCount) * 10;
                } else {
                    int arcVal = this.bounceBase -
                        (this.bounceCount - 3 - 1) *
                        (this.bounceCount - 3 - 1) * 3 / 2;
                    if (arcVal < 0) arcVal = 0;
                    self.targetY = self.homeY - arcVal;
                }
                // Ends when bounceCount reaches level+1. Level 7 gives bounceLimit 9, so the
                // knock-up ends on the 8th update. onIdle() runs before that update's final
                // moveTo.
                if (this.bounceCount >= this.bounceLimit - 1) {
                    this.enabled = false;
                    self.onIdle();
                }
                self.moveTo(self.targetX, self.targetY);
                break;

            case 7: // knockback
                // Disabled first, so the push happens on one update at most.
                this.enabled = false;
                if (self.state == 3 || self.state == 5) break;
                int moveX = self.posX;
                int moveY = self.posY;
                // Moves value pixels along facing: 3 moves toward smaller x and 2 toward
                // larger x. Other directions keep x.
                if (self.facing == 3) {
                    moveX = moveX - this.value;
                } else if (self.facing == 2) {
                    moveX = moveX + this.value;
                }
                // Positions are shifted right by 4 to get 16-pixel tile coordinates. An unwalkable
                // tile cancels the push.
                if (!Game.tileMap.isWalkable(moveX >> 4, moveY >> 4, self)) break;

                // The hero moves only if resolveMove() allows it. A unit moves if its type is
                // fixed or canPlaceActor() allows it.
                if (self == Game.hero) {
                    if (SceneObjects.getInstance().resolveMove(Game.hero, moveX, moveY)) {
                        Game.hero.moveTo(moveX, moveY);
                    }
                } else if (((Unit)self).unitType.isFixed ||
                    SceneObjects.getInstance().canPlaceActor((Unit)self, moveX, moveY)) {
                    ((Unit)self).moveTo(moveX, moveY);
                }
                break;

            default:
                break;
        }
    }

    /**
     * bounceBase is (level-3)^2*3/2: level 7 gives 4*3*4/2 = 24, level 3 gives 0, and level 1
     * gives 6. Types other than 6 need no setup.
     */
    public final void init(Actor self) {
        if (this.type == 6) { // knock up — bounce count
            this.bounceLimit = self.level + 2;
            this.bounceCount = 0;
            int adjusted = self.level - 3;
            this.bounceBase = adjusted * 3 * adjusted / 2;
        }
    }

    /**
     * The same layout as readEffect(), but read through a SpriteSheet. Here a heal keeps the
     * duration it read. Unknown types consume only the type byte.
     */
    public final void loadFrom(SpriteSheet in) {
        this.type = in.readByte();
        switch (this.type) {
            case 0:
                this.enabled = false;
                break;
            case 1: // damage over time
                // Damage over time reads value as unsigned, so 0xFFFF gives 65535. A slow reads it
                // signed.
                this.value = in.readShort() & 0xFFFF;
                this.duration = (in.readShort() & 0xFFFF) / 100;
                this.chance = in.readByte();
                break;
            case 2: // slow
                this.value = in.readShort();
                this.duration = (in.readShort() & 0xFFFF) / 100;
                this.chance = in.readByte();
                break;
            case 3: // stun
                this.duration = (in.readShort() & 0xFFFF) / 100;
                this.chance = in.readByte();
                break;
            case 4: // heal
                this.duration = (in.readShort() & 0xFFFF) / 100;
                this.value = in.readShort();
                this.chance = in.readByte();
                break;
            case 5:
                this.value = in.readByte();
                this.chance = in.readByte();
                break;
            case 6: // knock up
                this.value = in.readShort();
                this.extra = in.readShort();
                // The trailing byte is read and dropped to keep the stream in step.
                in.readByte();
                this.chance = 100;
                break;
            case 7: // knockback
                this.value = in.readShort();
                in.readShort();
                in.readByte();
                this.chance = 100;
                break;
            default:
                break;
        }
    }

    // Factory: reads an Attack effect from the stream.
    public static Attack readEffect(DataInputStream in) throws IOException {
        Attack effect = new Attack();
        effect.type = in.readByte();
        switch (effect.type) {
            case 0:
                effect.enabled = false;
                break;
            case 1: // damage over time
                effect.value = in.readShort() & 0xFFFF;
                effect.duration = (in.readShort() & 0xFFFF) / 100;
                effect.chance = in.readByte();
                break;
            case 2: // slow
                effect.value = in.readShort();
                effect.duration = (in.readShort() & 0xFFFF) / 100;
                effect.chance = in.readByte();
                break;
            case 3: // stun
                effect.duration = (in.readShort() & 0xFFFF) / 100;
                effect.chance = in.readByte();
                break;
            case 4: // heal
                effect.duration = (in.readShort() & 0xFFFF) / 100;
                effect.value = in.readShort();
                effect.chance = in.readByte();
                // Overwrites the heal duration it just read. With a duration of Integer.MAX_VALUE,
                // the elapsed-tick test in update() effectively never ends the heal.
                effect.duration = Integer.MAX_VALUE;
                break;
            case 5:
                effect.value = in.readByte();
                effect.chance = in.readByte();
                break;
            case 6: // knock up
                effect.value = in.readShort();
                effect.extra = in.readShort();
                in.readByte();
                effect.chance = 100;
                break;
            case 7: // knockback
                effect.value = in.readShort();
                in.readShort();
                in.readByte();
                effect.chance = 100;
                break;
            default:
                break;
        }
        return effect;
    }
}
