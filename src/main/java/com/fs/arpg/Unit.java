/*
 * Runs one map character (an enemy, a friendly character, a summon or, when kind is 3, one of the
 * hero's companions) through its whole life: AI and movement each tick in act, animation in
 * update, drawing with bars and icons in paint, damage in the three hitBy overloads, and death. A
 * killing hit calls updateDeath, which puts the unit in state 7; the end of that animation reaches
 * onReset, which marks it defeated; a later act then calls die, which pays out exp and gold and
 * starts the death script. Units read and write shared state: Game.hero, Game.battle and the
 * SceneObjects actor list, which target searches and death cleanup walk. save and load must write
 * and read the same fields in the same order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit extends Actor {

    public boolean isHidden = false;
    public boolean isDead;
    public Actor target = Game.hero;
    public boolean hasTarget;
    public boolean facingLeft = false;
    public int effectTimer;
    /**
     * Frames left in the white flash at the end of the health bar that shows the last hit. paint
     * counts it down once per drawn frame.
     */
    public int hitFlashTimer;
    /**
     * Size of the last hit shown by the flash. paint scales it against the companion's max HP from
     * the hero's table.
     */
    public int hitFlashMax;
    /**
     * Time in milliseconds when this unit's AI first ran. die uses it to measure how fast a boss
     * was beaten; zero means the AI has not started.
     */
    private long attackStartTime;
    private int animState = 1;
    public int followTicks;
    public String followName;
    boolean isPaused;
    /**
     * Current frame of the stun effect drawn over the head, or -1 when no stun is showing. A
     * critical hit from a companion sets it to 0.
     */
    private int stunFrame;
    boolean isSummoned;
    Actor summoner;
    /**
     * Set when rage falls below 2 in spendRage and cleared once restoreRage brings it back to 30
     * or more.
     */
    boolean isLowMorale;
    /**
     * Stat rows shared by all units, levelStride ints per tier. applyLevelStats documents the
     * layout.
     */
    public static int[] levelTable;
    public static int levelCount;
    public static int levelStride;
    SpriteData unitType;
    private ScriptRunner talkScript;
    private ScriptRunner deathScript;
    private ScriptRunner farScript;
    ScriptRunner script3;
    private ScriptRunner sightScript;
    ScriptRunner skill5;
    boolean hostile;
    int levelIndex;
    /**
     * Scratch value for hitBy(Hero): it first holds the packed attack value, then the final
     * damage.
     */
    private int pendingDamage;
    private int expReward;
    /**
     * Hit points as a whole percent of max, 0 to 100. It is recomputed after every hit and never
     * goes below 0.
     */
    int healthPercent;
    long lastActionTime;
    int rank;
    boolean actionBlocked;
    int chargeCounter;
    int moveCounter;
    int skillKind;
    int skillPower;
    int idleFrames;
    boolean reactionBlocked;
    Sprite overlaySprite;
    int overlayTimer;
    Attack attack;
    Attack pendingAttack;
    /**
     * Bit field: bits 0 to 2 choose status icons, bit 4 is defeated, bit 5 respawns, bit 7 marked
     * for removal and bit 8 upper layer. It is saved as a short.
     */
    private int flags;
    boolean solid;
    int talkState;
    Sprite shadow;
    /**
     * Set by setStripes and cleared after one draw, so each stripe request paints a single frame.
     */
    private boolean stripesPending = false;
    private boolean stripesFlag = false;
    private int stripeX;
    private int stripeY;
    private int stripeW;
    private int stripeH;
    private int stripeColor;
    private int[] stripeColors;
    private boolean stripeVertical;
    boolean critical;
    /**
     * Added to speed on every walking tick (state 1) in act. addAcceleration ignores a call whose
     * value equals the current one.
     */
    private int acceleration = 0;
    int destination = 0;
    boolean active = true;
    boolean drawnInFront;
    boolean hasTargetIcon;
    boolean noCollide;
    boolean ghost;
    boolean extraFlag;
    byte repeatCount;
    /**
     * Rage cap. The rage bar in paint is 30 px wide at this value, and restoreRage clamps to it.
     */
    int maxRage = 50;
    // AI state of the running trigger (SpriteData.updateZones, TriggerScript): the zone, its step
    // and the step's own state.
    boolean inZone;
    int triggerId;
    int triggerIndex;
    int lastOpcode;
    int waitTime;
    int savedDirection;
    int flagBits;
    boolean flagValue;
    boolean flagD;
    boolean flagF;
    boolean flagG;
    ScriptRunner runner;
    /** Trigger run on this unit when one of its hits lands (onHitLanded). */
    TriggerScript reaction;
    boolean talkFlag;
    boolean dashing;
    int healEffect;
    boolean validateOnly;
    boolean lastSkill;
    int cost;

    /**
     * Queues a one-frame rectangle with striped edges. second chooses the pass that draws it:
     * before the body (false) or after the bars (true). Variants 2 and 3 give lines running along
     * the top and bottom edges; any other value gives lines along the left and right edges.
     */
    public final void setStripes(int x, int y, int w, int h, int color,
            int[] colors, boolean second, int variant) {
        this.stripesPending = true;
        this.stripesFlag = second;
        this.stripeX = x;
        this.stripeY = y;
        this.stripeW = w;
        this.stripeH = h;
        this.stripeColor = color;
        this.stripeColors = colors;
        this.stripeVertical = (variant == 2 || variant == 3);
    }

    /**
     * paint calls this twice per frame, once per pass. Only the call whose pass matches
     * stripesFlag draws, and it clears the pending flag so the rectangle does not repeat.
     */
    private void drawStripes(Graphics g, int camX, int camY, boolean second) {
        if (!this.stripesPending) {
            return;
        }
        if (this.stripesFlag != second) {
            return;
        }
        this.stripesPending = false;
        g.setColor(this.stripeColor);
        int sx = this.stripeX - camX;
        int sy = this.stripeY - camY;
        g.fillRect(sx, sy, this.stripeW, this.stripeH);
        // Each color i draws a pair of lines, one i pixels in from each opposite edge. With three
        // colors the border is three pixels thick on both sides, each pixel row in its own color.
        for (int i = 0; i < this.stripeColors.length; i++) {
            g.setColor(this.stripeColors[i]);
            if (this.stripeVertical) {
                g.drawLine(sx, sy + i, sx + this.stripeW - 1, sy + i);
                g.drawLine(sx, sy + this.stripeH - i - 1, sx + this.stripeW - 1, sy + this.stripeH - i - 1);
            } else {
                g.drawLine(sx + i, sy, sx + i, sy + this.stripeH - 1);
                g.drawLine(sx + this.stripeW - i - 1, sy, sx + this.stripeW - i - 1, sy + this.stripeH - 1);
            }
        }
    }

    /**
     * Bit 8 takes priority over drawnInFront and isFlying when addToQueue, removeFromQueue and
     * moveTo choose a layer. Change it only while the unit is out of its layer, or the later
     * remove will target the wrong one.
     */
    public final void setUpperLayer(boolean v) {
        if (v) {
            this.flags |= 256;
        } else {
            // This clear mask also wipes the bits above bit 8, not just bit 8.
            this.flags &= 255;
        }
    }

    public final boolean isOnUpperLayer() {
        if ((this.flags >> 8 & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Bit 7. die sets it, and resetProgress and load clear it or restore it.
     */
    public final void setMarkedForRemoval(boolean v) {
        if (v) {
            this.flags |= 128;
        } else {
            this.flags &= 127;
        }
    }

    public final boolean isMarkedForRemoval() {
        if ((this.flags >> 7 & 1) == 1) {
            return true;
        }
        return false;
    }

    public final void setFlagBit6(boolean v) {
        if (v) {
            this.flags |= 64;
        } else {
            this.flags &= 191;
        }
    }

    /**
     * Bit 5. The constructor turns it on, and save and load keep it.
     */
    public final void setRespawns(boolean v) {
        if (v) {
            this.flags |= 32;
        } else {
            this.flags &= 223;
        }
    }

    public final boolean respawns() {
        if ((this.flags >> 5 & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Bit 4. Set in onReset when the death animation ends, it makes act call die and hides the
     * bars. hasValidTarget and the target searches skip units with this bit.
     */
    public final void setDefeated(boolean v) {
        if (v) {
            this.flags |= 16;
        } else {
            this.flags &= 239;
        }
    }

    public final boolean isDefeated() {
        if ((this.flags >> 4 & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Bits 0, 1 and 2 choose the status icon painted over a non-hostile unit; paint gives them the
     * priority 0, 2, 1.
     */
    public final void setFlagBit0(boolean v) {
        if (v) {
            this.flags |= 1;
        } else {
            this.flags &= 254;
        }
    }

    public final void setFlagBit1(boolean v) {
        if (v) {
            this.flags |= 2;
        } else {
            this.flags &= 253;
        }
    }

    public final void setFlagBit2(boolean v) {
        if (v) {
            this.flags |= 4;
        } else {
            this.flags &= 251;
        }
    }

    /**
     * A new unit starts at full health percent, solid, with no stun frame and a talk state of -1.
     * It loads its own shadow sprite, which hitBy puts under it while the unit is in state 5.
     */
    public Unit() {
        new Sprite();
        this.stunFrame = -1;
        this.healthPercent = 100;
        this.solid = true;
        this.talkState = -1;
        this.shadow = new Sprite();
        ActorRegistry.getInstance().loadSprite((short) 68, this.shadow);
        this.setRespawns(true);
        this.kind = 1;
    }

    /**
     * A value of zero or less zeroes the current HP but leaves maxHitPoints unchanged. That keeps
     * the later divisions by maxHitPoints in updateHealthPercent and paint away from zero.
     */
    public final void setMaxHitPoints(int hp) {
        if (hp <= 0) {
            this.hitPoints = 0;
            this.healthPercent = 0;
        } else {
            this.hitPoints = hp;
            this.maxHitPoints = hp;
            // Example: hp 250 gives hitPoints = max = 250 and healthPercent 250*100/250 = 100.
            this.healthPercent = this.hitPoints * 100 / this.maxHitPoints;
        }
    }

    /**
     * Requires maxHitPoints to be non-zero. Negative HP after an overkill clamps the percent to 0
     * rather than producing a negative value.
     */
    private void updateHealthPercent() {
        if (this.hitPoints < 0) {
            this.healthPercent = 0;
        } else {
            this.healthPercent = this.hitPoints * 100 / this.maxHitPoints;
        }
    }

    /**
     * Slots 0 to 4 map to the talk, death, far, script3 and sight scripts, the same numbering
     * getScript uses. Other slot numbers are ignored.
     */
    public final void setScript(ScriptRunner script, int slot) {
        switch (slot) {
            case 0:
                this.talkScript = script;
                return;
            case 1:
                this.deathScript = script;
                return;
            case 2:
                this.farScript = script;
                return;
            case 3:
                this.script3 = script;
                return;
            case 4:
                this.sightScript = script;
                return;
            default:
                return;
        }
    }

    /**
     * Any slot outside 0 to 4 returns null. act only checks slot 0, to decide whether the talk
     * icon can show.
     */
    public final ScriptRunner getScript(int slot) {
        switch (slot) {
            case 0:
                return this.talkScript;
            case 1:
                return this.deathScript;
            case 2:
                return this.farScript;
            case 3:
                return this.script3;
            case 4:
                return this.sightScript;
            default:
                return null;
        }
    }

    /**
     * Swaps the animator for the action that the unit type defines for the current state. Call it
     * after changing state so the frames match.
     */
    public final void selectAnimator() {
        animator = unitType.getAction(state);
    }

    /**
     * While an overlay sprite is playing, the attack box comes from the overlay's current frame
     * instead of the unit's own frame.
     */
    public final void getAttackBox(Rect r) {
        if (overlaySprite != null) {
            overlaySprite.frames.getAttackBounds(overlaySprite.frameIndex, overlaySprite.subFrame, r);
        } else {
            frames.getAttackBounds(frameIndex, subFrame, r);
        }
    }

    /**
     * Draw order: overlay, first stripe pass, body, battle bars, second stripe pass, status icon,
     * stun effect, attack visuals, aura and shield. Hidden or inactive units still draw their
     * overlay, because that block runs before the hidden check.
     */
    public final void paint(Graphics g, int camX, int camY) {
        if (overlaySprite != null) {
            overlaySprite.posX = posX;
            overlaySprite.posY = posY;
            this.overlaySprite.paint(g, camX, camY);
            // The overlay advances and its timer counts down here, in the draw call. Skipping
            // paint therefore stalls the overlay.
            overlaySprite.update();
            overlayTimer--;
            getAttackBox(tmpBox);
        }
        if (this.hidden) {
            return;
        }
        if (!this.active) {
            return;
        }
        // A paused unit is drawn, and drawing it clears the pause. act and the hitBy methods skip
        // paused units only until their next paint.
        if (this.isPaused) {
            this.isPaused = false;
        }
        this.drawStripes(g, camX, camY, false);
        drawSelf(g, camX, camY);
        // Bars show only while the hero is in battle form, and never for summons of mode 0.
        if (Game.hero.inBattleForm() && (!this.isSummoned || this.unitType.summonMode != 0)) {
            int[] flashColors = new int[]{0, 16777215, 16707976};
            Image bg = Game.battle.healthIcon;
            Rect r = new Rect();
            this.frames.getBounds(0, 0, r);
            // Companions (kind 3) get the full panel of health, rage and cooldown, hidden during
            // the hero's super.
            if (this.kind == 3) {
                if (!Game.hero.inSuper) {
                    if (this.state == 7) {
                        this.getHitBox(r);
                    }
                    int px = this.posX - camX - (bg.getWidth() >> 1);
                    int py = this.posY - camY - bg.getHeight() - r.height();
                    g.drawImage(bg, px, py, 0);
                    // Health bar width is 30 px at full HP. Example: 45 of 90 HP gives 30*45/90 =
                    // 15 px, starting 10 px into the panel image.
                    int bw = (30 * this.hitPoints) / this.maxHitPoints;
                    if (bw > 0) {
                        g.setColor(7466541);
                        g.fillRect(px + 10, py + 4, bw, 2);
                        if (this.hitFlashTimer > 0) {
                            int[] hitColors = new int[]{14729243, 16249032};
                            // hitColors has two entries, so Battle.barFrame minus hitFlashTimer
                            // must be 0 or 1 on every frame the flash draws.
                            g.setColor(hitColors[Battle.barFrame - this.hitFlashTimer]);
                            int idx = Game.hero.companionSlotOf(this.unitType.id);
                            idx++;
                            // The flash is scaled against the companion's max HP from the hero's
                            // arrays. Those are indexed by slot+1, the same offset updateDeath
                            // uses. A flash narrower than 2 px is widened to 2 so it stays
                            // visible.
                            int w = (30 * this.hitFlashMax) / Game.hero.maxHp[idx];
                            if (w < 2) {
                                w = 2;
                            }
                            g.fillRect(px + 10 + bw - w, py + 4, w, 2);
                            this.hitFlashTimer--;
                        }
                    }
                    // Rage bar, 30 px at maxRage. With maxRage 50 and rage 20 it is 12 px. Unit
                    // types 2 and 3 use a different color.
                    int rw = (30 * this.rage) / this.maxRage;
                    if (rw > 0) {
                        g.setColor((this.unitType.id != 2 && this.unitType.id != 3) ? 16777092 : 7777790);
                        g.fillRect(px + 10, py + 9, rw, 2);
                    }
                    // Cooldown gauge, 11 px tall when cooldown reaches 50, filled from the bottom
                    // up. Example: cooldown 25 gives 5 px, drawn from y offset 2+6.
                    int cw = (11 * this.cooldown) / 50;
                    // A full gauge on the active companion flashes through three colors with the
                    // clock while the hero's super is ready.
                    if (cw == 11 && Game.hero.superReady && this == Game.hero.companions[Game.hero.activeSlot]) {
                        g.setColor(flashColors[Clock.ticks % 3]);
                        g.fillRect(px + 2, py + 2 + (11 - cw), 5, cw);
                    } else if (cw > 0) {
                        g.setColor(16723768);
                        g.fillRect(px + 2, py + 2 + (11 - cw), 5, cw);
                    }
                }
            } else if (!this.unitType.isBoss && (this.state != 7 && !this.isDefeated())
                    && (!Game.hero.inSuper || this.isHidden
                    || Game.hero.autoMode && Game.hero.stage == 2)) {
                // Ordinary units get a small bar centred 17 px left of their x. It uses an 34 by 6
                // region of the same image and sits 6 px above the frame bounds.
                int px2 = this.posX - camX - 17;
                int py2 = this.posY - camY - 6 - r.height();
                Draw.drawRegion(g, bg, px2, py2, 8, 2, 34, 6);
                int hw = (30 * this.hitPoints) / this.maxHitPoints;
                if (hw > 0) {
                    g.setColor(16729382);
                    g.fillRect(px2 + 2, py2 + 2, hw, 2);
                }
            }
        }
        // Second stripe pass, for requests made with second = true, drawn over the bars.
        this.drawStripes(g, camX, camY, true);
        // Status icon above the head: flag bits 0-2 take priority over the tier icon
        if (!this.hostile) {
            // Icon strip layout: iconX[i] and iconWidth[i] give the horizontal slice of
            // statusIcons for icon i. Icons 3 to 5 are the tier icons (3 + tier).
            int[] iconX = new int[]{0, 13, 28, 37, 53, 73};
            int[] iconWidth = new int[]{13, 15, 9, 16, 20, 33};
            int bh = Game.battle.statusIcons.getHeight();
            Rect box = SceneObjects.getInstance().tempRect;
            this.getHitBox(box);
            int px = this.posX - camX;
            int py = this.posY - camY;
            int icon = -1;
            // Priority is bit 0, then bit 2, then bit 1, then the tier icon; indexes match the
            // iconX/iconWidth strip offsets.
            if ((this.flags & 1) == 1) {
                icon = 1;
            } else if ((this.flags >> 2 & 1) == 1) {
                icon = 2;
            } else if ((this.flags >> 1 & 1) == 1) {
                icon = 0;
            } else if (this.unitType.showsTier) {
                icon = 3 + this.unitType.tier;
            }
            if (icon != -1) {
                Draw.drawRegion(g, Game.battle.statusIcons, px - (iconWidth[icon] >> 1), py - box.height() - bh, iconX[icon], 0, iconWidth[icon], bh);
            } else if (this.hasTargetIcon) {
                Game.battle.hitPopup.posX = this.posX;
                Game.battle.hitPopup.posY = this.posY - box.height();
                Game.battle.hitPopup.paint(g, camX, camY);
                Game.battle.hitPopup.update();
            }
        }
        if (this.stunFrame >= 0) {
            Rect box = SceneObjects.getInstance().tempRect;
            this.getHitBox(box);
            int px = this.posX - camX;
            int py = this.posY - camY - box.height();
            // When the head would sit less than 41 px from the top of the screen, the stun effect
            // drops by half the hit box height.
            if (py < 41) {
                py += box.height() >> 1;
            }
            Game.battle.stunEffect.frames.drawFrame(g, 0, this.stunFrame, px, py, Game.battle.stunEffect);
            // The stun effect plays one frame per paint and turns itself off (-1) after its last
            // frame.
            this.stunFrame++;
            if (this.stunFrame >= Game.battle.stunEffect.frames.getFrameCount(0)) {
                this.stunFrame = -1;
            }
        }
        // Attack visuals and effects are skipped once the unit is dying, has no HP or is defeated.
        // Attack visuals are also skipped in states 3 and 5.
        if (this.state != 7 && this.hitPoints != 0 && !this.isDefeated()) {
            if (this.attack != null && this.state != 7 && this.state != 3 && this.state != 5) {
                this.attack.render(g, this);
            }
            if (Game.battle.auraEffect != null && this.effectTimer > 0) {
                // effectTimer counts down from Battle.loopLength, so the aura frame counts up from
                // 0 as the timer runs out.
                int frame = Battle.loopLength - this.effectTimer;
                Game.battle.auraEffect.frames.drawFrame(g, 0, frame, this.posX - camX, this.posY - camY, Game.battle.auraEffect);
                this.effectTimer--;
            }
            if (Game.battle.shieldEffect != null && this.effectActive) {
                // The shield loops for as long as effectActive holds. Its frame is the tick count
                // since effectStart, wrapped to the loop length.
                int frame = (Clock.ticks - this.effectStart) % Battle.loopLength;
                Game.battle.shieldEffect.frames.drawFrame(g, 0, frame, this.posX - camX, this.posY - camY, Game.battle.shieldEffect);
            }
        }
    }

    /**
     * Brings a unit back for reuse: full HP, home position, standing state, flags cleared. It then
     * re-enters its draw layer through addToQueue.
     */
    public final void resetProgress() {
        this.attack = null;
        this.blocked = false;
        this.state = 2;
        this.hitPoints = this.maxHitPoints;
        this.posX = this.homeX;
        this.posY = this.homeY;
        this.setDefeated(false);
        this.setMarkedForRemoval(false);
        this.beginAction();
        this.addToQueue();
    }

    /**
     * While carrying is enabled, a standing unit with no carrier takes whatever actor it collides
     * with as its carrier. When carrying is off, any carrier is dropped.
     */
    public final void updateCarrier() {
        if (SceneObjects.carryingEnabled
                && this.carrier == null) {
            if (this.state == 2) {
                this.carrier = SceneObjects.getInstance().findCollidingActor(this);
            }
        } else if (!SceneObjects.carryingEnabled) {
            this.carrier = null;
        }
    }

    /**
     * Paid once per defeat from act, after any running event script ends. The same happens at once
     * from onReset during the super when the unit has no death script.
     */
    private void die() {
        // Exp and gold are only awarded for hostile units that are not summoned. Gold drops when
        // the roll is above dropChance.
        if (this.hostile && this.unitType.isHostile && !this.isSummoned) {
            Game.addStat("杀死敌人", 1);
            if (Game.battle.recording != null) {
                Game.battle.recordCount++;
            }
        }
        // Marking for removal happens before the death script runs, so the script runs on a unit
        // that is already flagged.
        this.setMarkedForRemoval(true);
        if (hostile && !this.isSummoned) {
            Hero hero = Game.hero;
            int exp = this.expReward;
            if (SmsScreen.hasTripleExp) {
                // Triple exp and triple gold are separate purchases, and each multiplies only its
                // own reward.
                exp *= 3;
            }
            hero.killExp += exp;
            int gold = this.unitType.gold;
            if (SmsScreen.hasTripleGold) {
                gold *= 3;
            }
            // Example: dropChance 70 pays gold only on a roll above 70, and a dropChance of 100 or
            // more never pays.
            int roll = Game.randomInt(0, 100);
            if (gold > 0 && roll > this.unitType.dropChance) {
                hero.killGold += gold;
            }
        }
        // In auto mode, bosses and hidden units set a short hero cooldown. Outside auto mode
        // bosses also record a best time and set a longer cooldown.
        if (Game.hero.autoMode) {
            if (this.unitType.isBoss || this.isHidden) {
                Game.hero.setCooldown(50);
            }
        } else if (this.unitType.isBoss) {
            QuestManager quests = QuestManager.getInstance();
            // Seconds since attackStartTime. The cast to int happens before the division by 1000.
            int second = (int) (System.currentTimeMillis() - this.attackStartTime) / 1000;
            switch (this.unitType.id) {
                case 79:
                    Game.setStat("打败神兽", 1);
                    // Each boss case keeps the fastest time: a stored time of 0 is always
                    // replaced, and otherwise a smaller new time replaces it. Example: a stored
                    // 120 and a new 90 store 90; a stored 80 and a new 90 keep 80.
                    if (quests.beastTime != 0) {
                        if (quests.beastTime < second) {
                            break;
                        }
                    }
                    quests.beastTime = second;
                    break;
                case 80:
                    Game.setStat("打败守护", 1);
                    if (quests.guardianTime != 0) {
                        if (quests.guardianTime < second) {
                            break;
                        }
                    }
                    quests.guardianTime = second;
                    break;
                case 60:
                    Game.setStat("打败魔将", 1);
                    if (quests.generalTime != 0) {
                        if (quests.generalTime < second) {
                            break;
                        }
                    }
                    quests.generalTime = second;
                    break;
                case 63:
                case 212:
                    Game.setStat("打败魔化团长", 1);
                    if (quests.corruptCaptainTime != 0) {
                        if (quests.corruptCaptainTime < second) {
                            break;
                        }
                    }
                    quests.corruptCaptainTime = second;
                    break;
                case 64:
                    Game.setStat("打败魔像", 1);
                    if (quests.golemTime != 0) {
                        if (quests.golemTime < second) {
                            break;
                        }
                    }
                    quests.golemTime = second;
                    break;
                case 65:
                    Game.setStat("打败国王", 1);
                    if (quests.kingTime != 0) {
                        if (quests.kingTime < second) {
                            break;
                        }
                    }
                    quests.kingTime = second;
                    break;
                case 61:
                    Game.setStat("打败团长", 1);
                    if (quests.captainTime != 0) {
                        if (quests.captainTime < second) {
                            break;
                        }
                    }
                    quests.captainTime = second;
                    break;
                case 91:
                    Game.setStat("打败威尔", 1);
                    break;
                default:
                    break;
            }
            Game.hero.setCooldown(800);
        } else if (this.isHidden) {
            Game.hero.setCooldown(50);
        }
        // The death script is reset and run at once. When it does not finish within this call, it
        // becomes the global event script, which holds off other triggers and further deaths in
        // act.
        if (this.deathScript != null) {
            this.deathScript.reset();
            this.deathScript.execute();
            if (!this.deathScript.isFinished()) {
                Game.eventScript = this.deathScript;
            }
        }
    }

    /**
     * Per-tick logic. Early returns skip dead, paused or inactive units, units with a queued
     * animation, and all units during the hero's super. Defeated units go to die. Living units
     * update the talk icon, status effects, scripts, the AI and movement. Units with no HP outside
     * states 3, 5 and 7 go to updateDeath.
     */
    public final void act() {
        if (this.isDead) {
            return;
        }
        if (Game.hero.inSuper) {
            return;
        }
        if (!this.active) {
            return;
        }
        if (this.nextAnimation != null) {
            return;
        }
        if (this.isPaused) {
            return;
        }
        if (this.isDefeated()) {
            // Defeated friendly types that are not summons stay on the map, and die is never
            // called for them.
            if (!this.unitType.isHostile && !this.isSummoned) {
                return;
            }
            if (Game.eventScript != null && !Game.eventScript.isFinished()) {
                return;
            }
            this.die();
            return;
        }
        // The full update runs while the unit has HP, is in state 3, 5 or 7, or is a mode-0
        // summon. A hit that empties HP during state 3 or 5 does not kill at once (see hitBy); the
        // unit reaches updateDeath on the first act after it leaves those states.
        if ((this.isSummoned && this.unitType.summonMode == 0)
                || this.hitPoints > 0 || this.state == 7 || this.state == 5
                || this.state == 3) {
            if (Game.eventScript == null || Game.eventScript.isFinished()) {
                if (this.hostile || !this.active) {
                    this.hasTargetIcon = false;
                } else if (this.getScript(0) != null) {
                    int dir = Game.hero.facing;
                    int dx = this.posX - Game.hero.posX;
                    int dy = this.posY - Game.hero.posY;
                    // The talk icon shows when the unit is within a 16 px box directly in front of
                    // the hero. Example: a hero facing 0 (up) at (100,100) and a unit at (105,90)
                    // give dx 5 and dy -10, which is inside.
                    if (dir == 0 && dx >= -16 && dx < 16 && dy >= -16 && dy <= 0
                            || dir == 1 && dx >= -16 && dx < 16 && dy <= 16 && dy >= 0
                            || dir == 2 && dy >= -16 && dy < 16 && dx >= -16 && dx <= 0
                            || dir == 3 && dy >= -16 && dy < 16 && dx <= 16 && dx >= 0) {
                        if (!this.hasTargetIcon) {
                            this.hasTargetIcon = true;
                            Rect r = SceneObjects.getInstance().tempRect;
                            this.getHitBox(r);
                            Game.battle.hitPopup.posX = this.posX;
                            Game.battle.hitPopup.posY = this.posY - r.height();
                            Game.battle.hitPopup.reset();
                        }
                    } else {
                        this.hasTargetIcon = false;
                    }
                } else {
                    this.hasTargetIcon = false;
                }
            } else {
                this.hasTargetIcon = false;
            }
            // Disabled attacks of types 6 and 7 are dropped here before the update. Other types
            // are kept even when disabled.
            if (this.attack != null) {
                if (!this.attack.enabled) {
                    if (this.attack.type == 6 || this.attack.type == 7) {
                        this.attack = null;
                    }
                }
            }
            this.updateCarrier();
            if (this.attack != null) {
                // A type 6 attack keeps updating after the unit's HP hits zero; other types stop.
                if (this.hitPoints > 0 || this.attack.type == 6) {
                    this.attack.update(this);
                }
            }
            this.tickEffect();
            // Blocked units and units in states 3 and 5 skip scripts, AI and movement for this
            // tick. Their attack and status effects above still ran.
            if (this.blocked) {
                return;
            }
            if (this.state == 3 || this.state == 5) {
                return;
            }
            // The sight script takes priority over the far script. Either one, once started, ends
            // this tick's update so the AI and movement do not run on the same frame.
            if (this.sightScript != null && (Game.eventScript == null || Game.eventScript.isFinished())) {
                if (Game.hero.canMoveTo(this)) {
                    this.state = 2;
                    this.beginAction();
                    this.sightScript.reset();
                    this.sightScript.execute();
                    if (!this.sightScript.isFinished()) {
                        Game.eventScript = this.sightScript;
                    }
                    return;
                }
            }
            if (this.farScript != null && (Game.eventScript == null || Game.eventScript.isFinished())) {
                if (Game.hero.isFarFrom(this)) {
                    this.farScript.reset();
                    this.farScript.execute();
                    if (!this.farScript.isFinished()) {
                        Game.eventScript = this.farScript;
                    }
                    return;
                }
            }
            // The AI (updateZones) runs only outside states 3, 4, 5 and 7. Hostile units need a
            // non-zero hostileAi and no AI hold. Friendly units run unless the AI is held outside
            // combat.
            if (this.state != 4 && this.state != 7 && this.state != 3 && this.state != 5 && (this.hostile && Game.battle.hostileAi != 0 && !Game.battle.aiHeld || this.unitType.isHostile && Game.battle.hostileAi != 0 && !Game.battle.aiHeld || !this.hostile && !this.unitType.isHostile && (!Game.battle.aiHeld || Game.battle.inCombat))) {
                if (this.attackStartTime == 0L) {
                    this.attackStartTime = System.currentTimeMillis();
                }
                this.unitType.updateZones(this);
            }
            // Movement has four exclusive modes, tried in order: a busy path step, an active path,
            // a straight line to destination, and free walking in the facing direction.
            if (this.busy) {
                this.animator.applyFrameEvent(this);
                this.stepPath(this.drawnInFront, false);
            } else if (this.pathActive) {
                this.animator.applyFrameEvent(this);
                this.advancePath(this.drawnInFront, this.unitType.isFlying);
            } else if (this.destination != 0) {
                // Straight-line step towards the packed (x << 16 | y) destination
                if (this.speed != 0) {
                    this.targetX = this.posX;
                    this.targetY = this.posY;
                    // destination packs x into the high 16 bits and y into the low 16 bits, as
                    // setDestination writes it; zero means there is no destination.
                    int tx = this.destination >> 16 & 0xffff;
                    int ty = this.destination & 0xffff;
                    int diffX = Math.abs(this.posX - tx);
                    int diffY = Math.abs(this.posY - ty);
                    int min = diffX > diffY ? diffY : diffX;
                    int max = diffX >= diffY ? diffX : diffY;
                    // The major axis moves a full speed step, or what is left of it, and the minor
                    // axis moves an even share across the remaining steps. With dx=40, dy=10 and
                    // speed 4 there are 11 steps, so y moves 0 px per step because 10/11 rounds
                    // down to 0.
                    int majorStep = this.speed < max ? this.speed : max;
                    int count = max / this.speed + 1;
                    int minorStep = min / count;
                    if (min == diffY) {
                        this.targetX += this.posX < tx ? majorStep : -majorStep;
                        this.targetY += this.posY < ty ? minorStep : -minorStep;
                    } else {
                        this.targetX += this.posX < tx ? minorStep : -minorStep;
                        this.targetY += this.posY < ty ? majorStep : -majorStep;
                    }
                    if (this.posX == tx) {
                        this.facing = this.posY - ty > 0 ? 0 : 1;
                    } else {
                        // Integer division, so only a slope of at least 2 counts as vertical.
                        // Example: dy 30 and dx 20 give slope 1, so the unit faces left or right;
                        // dy 50 and dx 20 give slope 2, so it faces up or down.
                        int slope = (this.posY - ty) / (this.posX - tx);
                        if (slope > 1 || slope < -1) {
                            this.facing = this.posY - ty > 0 ? 0 : 1;
                        } else {
                            this.facing = this.posX - tx > 0 ? 2 : 3;
                        }
                    }
                    if (this.facing == 2) {
                        this.facingLeft = true;
                    } else if (this.facing == 3) {
                        this.facingLeft = false;
                    }
                    // moveTo only moves the unit in its draw layer, with no walkability or
                    // collision check.
                    this.moveTo(this.targetX, this.targetY);
                    if (this.posX == tx && this.posY == ty) {
                        // Arrived: the destination is cleared and the unit stands.
                        this.destination = 0;
                        this.state = 2;
                        this.beginAction();
                    }
                }
            } else {
                this.animator.applyFrameEvent(this);
                if (this.state == 1) {
                    // Each frame in state 1, the acceleration is added to speed.
                    this.speed += this.acceleration;
                }
                // A carried unit moves even at speed zero, so offsetTarget can apply the carrier's
                // motion.
                if (this.speed != 0 || this.isCarried()) {
                    this.offsetTarget(this, this.facing, this.speed);
                    if (this.blocked) {
                        this.targetX = this.posX;
                        this.targetY = this.posY;
                    }
                    // When any of the four area values is non-zero, the next position must lie
                    // strictly inside that box. Otherwise the step is cancelled and the unit
                    // stands. Example: areaLeft 100 and areaWidth 50 allow x from 101 to 149.
                    if (this.posX != this.targetX || this.posY != this.targetY) {
                        if (this.unitType.areaLeft != 0
                                || this.unitType.areaTop != 0
                                || this.unitType.areaWidth != 0 || this.unitType.areaHeight != 0) {
                            if (this.targetX <= this.unitType.areaLeft || this.targetX >= this.unitType.areaLeft + this.unitType.areaWidth || this.targetY <= this.unitType.areaTop || this.targetY >= this.unitType.areaTop + this.unitType.areaHeight) {
                                this.targetX = this.posX;
                                this.targetY = this.posY;
                                this.state = 2;
                                this.beginAction();
                            }
                        }
                    }
                    // Fixed units move with no collision test. Others must pass canPlaceActor
                    // before the tile map moves them.
                    if (this.unitType.isFixed) {
                        this.moveTo(this.targetX, this.targetY);
                    } else if (SceneObjects.getInstance().canPlaceActor(this, this.targetX, this.targetY)) {
                        Game.tileMap.moveActor(this, this.facing, this.posX, this.posY, this.targetX, this.targetY, this.drawnInFront, false);
                    }
                }
            }
            // Outside combat, home follows the unit. After a fight, resetProgress returns it to
            // where it last stood in peace.
            if (!Game.battle.inCombat) {
                this.setHome(this.posX, this.posY);
            }
            return;
        }
        this.updateDeath();
    }

    /**
     * Advances the animation one step. Each time the sub-frame changes, a frame effect index of 0
     * or more fires the matching battle event. Nothing advances while battle is busy or a message
     * box is open in battle form.
     */
    public final void update() {
        if ((Game.battle.busy || Game.battle.messageBox.isOpen())
                && Game.hero.inBattleForm()) {
            return;
        }
        if (this.isDead) {
            return;
        }
        if (!this.active) {
            return;
        }
        byte last = this.subFrame;
        this.advance();
        if (this.subFrame != last) {
            int start = this.animator.frameEffect(this.frameCounter, this.subFrame);
            if (start >= 0) {
                Game.battle.triggerEvent(start, this);
            }
        }
    }

    /**
     * Sends a hit to the overload for the attacker: kind 0 is the hero, kind 2 a projectile, and
     * kinds 1 and 3 units. Any other kind is ignored.
     */
    public final void onHitBy(Actor other) {
        if (other.kind == 0) {
            this.hitBy(Game.hero);
        } else if (other.kind != 1 && other.kind != 3) {
            if (other.kind == 2) {
                this.hitBy((Projectile) other);
            }
        } else {
            this.hitBy((Unit) other);
        }
    }

    final void hitBy(Projectile bullet) {
        int value;
        // A spent projectile still lands when its config is screen-wide.
        if (bullet.expired
                && !bullet.config.screenWide) {
            return;
        }
        if (this.effectActive) {
            return;
        }
        if (this.isPaused) {
            return;
        }
        if (this.state == 7) {
            return;
        }
        // computeDamage returns the packed value: bit 31 marks a critical hit and the low 24 bits
        // are the attack power. Zero means no hit.
        value = bullet.computeDamage();
        if (value == 0) {
            return;
        }
        // The projectile's hit effect replaces any current attack when it can apply. A type 7
        // effect also turns the unit away from the projectile and runs its first update at once.
        if (bullet.config.hitEffect != null) {
            if (bullet.config.hitEffect.canApply(this)) {
                this.attack = bullet.config.hitEffect.copy();
                if (this.attack != null && this.attack.type == 7) {
                    this.faceAway(bullet);
                    this.attack.update(this);
                }
            }
        }
        bullet.expire();
        if (this.hostile) {
            Game.battle.markCombat();
        }
        this.critical = false;
        if ((value >> 31 & 1) == 1) {
            this.critical = true;
        }
        // Every hit on a unit in state 3 or 5 becomes a critical hit.
        if (!this.critical && (this.state == 5 || this.state == 3)) {
            value |= -2147483648;
            this.critical = true;
        }
        int power = value & 16777215;
        int dmg = power - this.armor;
        // Armor is subtracted first, then a roll between -50 and 50 over 500 adds up to plus or
        // minus 10 percent. Example: power 120 and armor 20 give 100; a roll of 25 makes it 105.
        dmg += dmg * Game.randomInt(-50, 50) / 500;
        int min = 1;
        // Companions (kind 3) take at least 10 damage from boss projectiles. Every other case
        // takes at least 1.
        if (this.kind == 3) {
            if (bullet.shooter != null) {
                if (((Unit) bullet.shooter).unitType != null) {
                    if (((Unit) bullet.shooter).unitType.isBoss) {
                        min = 10;
                    }
                }
            }
        }
        if (dmg <= min) {
            dmg = min;
        }
        // Damage numbers and crit effects show only for the hero's own projectiles or during the
        // super. Other hits change HP silently.
        boolean crit = bullet.shooter != null && bullet.shooter == Game.hero || Game.hero.inSuper;
        // Crit damage uses the hero's crit percentage when it is set and the hero fired; otherwise
        // it adds half. Example: 105 becomes 157.
        if (this.critical && crit) {
            if (bullet.shooter == Game.hero
                    && Game.hero.critDamagePct[0] != 0) {
                dmg = dmg * Game.hero.critDamagePct[0] / 100;
            } else {
                dmg += dmg >> 1;
            }
            Game.battle.showDamage(this, dmg, true);
            Game.battle.shakeScreen();
            Game.battle.flashScreen();
        } else if (crit) {
            Game.battle.showDamage(this, dmg, false);
        }
        // Only crits from companion-fired projectiles stun, and a running stun is never restarted.
        if (this.critical && this.stunFrame < 0 && !Game.hero.inSuper) {
            if (bullet.shooter != null) {
                if (bullet.shooter.kind == 3) {
                    this.stunFrame = 0;
                }
            }
        }
        // Hits by the hero's arrow asset do not count toward the max damage record.
        if (this.hostile) {
            if (bullet.config != Game.hero.arrowAsset) {
                QuestManager.getInstance().updateMaxDamage(dmg);
            }
        }
        this.hitPoints -= dmg;
        this.updateHealthPercent();
        this.gainRage(2);
        bullet.onHitLanded();
        // Rage goes to the target (2) and to the shooter (2 on a kill, 1 otherwise). A killing
        // blow during the super, or in state 3 or 5, leaves the unit at zero HP without calling
        // updateDeath here.
        if (this.hitPoints <= 0 && !Game.hero.inSuper) {
            if (!(this.state == 5 || this.state == 3)) {
                bullet.gainRage(2);
                this.updateDeath();
                return;
            }
        }
        bullet.gainRage(1);
        if (this.state == 3) {
            return;
        }
        // A hit in state 5 with an enabled attack moves to state 3 when the type has a non-empty
        // action 3. onReset later returns state 3 to state 5.
        if (this.state == 5) {
            if (this.attack != null && this.attack.enabled) {
                if (this.unitType.getAction(3) != null && !this.unitType.getAction(3).isEmpty()) {
                    this.state = 3;
                    this.beginAction();
                }
            }
            return;
        }
        // A type 6 attack whose unit type has an action 5 enters state 5: it sets home to the
        // current position, puts the shadow on the back layer, starts the attack and moves the
        // unit to the front layer. Without that action the attack is disabled.
        if (this.attack != null && this.attack.type == 6) {
            if (this.unitType.getAction(5) != null && !this.unitType.getAction(5).isEmpty()) {
                this.setHome(this.posX, this.posY);
                this.shadow.posX = this.posX;
                this.shadow.posY = this.posY;
                Game.backLayer.insert(this.shadow);
                this.state = 5;
                this.beginAction();
                this.attack.init(this);
                // The unit leaves its current layer before drawnInFront is set, because
                // removeFromQueue picks the layer from the flag's old value.
                this.removeFromQueue();
                this.drawnInFront = true;
                this.attack.update(this);
                return;
            }
            this.attack.enabled = false;
        }
        // reactionBlocked skips the hit reaction (state 4). resetMoveState clears the flag.
        if (this.reactionBlocked) {
            return;
        }
        // State 4 is the hit reaction. It runs only when the type defines action 4 and the unit is
        // not already in it. onReset returns it to state 2.
        if (this.state != 4) {
            if (this.unitType.getAction(4) != null) {
                this.state = 4;
                if (this.hostile) {
                    this.faceAway(bullet);
                }
                this.resetMoveState();
                this.beginAction();
                return;
            }
        }
    }

    /**
     * animState starts at 1. setAnimState writes a new value only when it differs.
     */
    public final boolean isAnimStateNow(int v) {
        if (this.animState == v) {
            return true;
        }
        return false;
    }

    public final void setAnimState(int v) {
        if (this.animState == v) {
            return;
        }
        this.animState = v;
    }

    /**
     * Clears movement and pursuit state, then sets the collision modes from the type's attackMode:
     * 1 gives noCollide and 2 gives ghost. Companions keep effectActive and refresh their battle
     * slot instead.
     */
    public final void resetMoveState() {
        this.actionBlocked = false;
        this.moveCounter = 0;
        this.destination = 0;
        this.reactionBlocked = false;
        this.noCollide = false;
        this.ghost = false;
        if (this.unitType.attackMode == 1) {
            this.noCollide = true;
        } else if (this.unitType.attackMode == 2) {
            this.ghost = true;
        }
        if (this.kind != 3) {
            this.effectActive = false;
        } else {
            int idx = Game.hero.companionSlotOf(this.unitType.id);
            Game.battle.refreshSlot(idx);
        }
    }

    /**
     * Adds v to the acceleration. A call whose v equals the current acceleration changes nothing.
     */
    public final void addAcceleration(int v) {
        if (this.acceleration == v) {
            return;
        }
        this.acceleration += v;
    }

    // Tries up to four directions in random order and starts walking along a free one
    final void wander() {
        int dir = this.facing;
        int used = 0;
        int free = 4;
        for (int i = 0; i < 4; i++) {
            ScriptValue behavior = this.unitType.getAction(1);
            int step = behavior.firstFrameValue(dir);
            boolean ok = false;
            if (step != 0) {
                this.offsetTarget(this, dir, step);
                boolean mapOk = Game.tileMap.isWalkable(this.targetX >> 4, this.targetY >> 4, this);
                if (!mapOk) {
                    ok = false;
                } else if (this.unitType.isFixed) {
                    ok = true;
                } else {
                    ok = SceneObjects.getInstance().canPlaceActor(this, this.targetX, this.targetY);
                }
            }
            if (ok && Game.randomInt(0, 100) < 30) {
                this.facing = dir;
                if (this.facing == 2) {
                    this.facingLeft = true;
                } else if (this.facing == 3) {
                    this.facingLeft = false;
                }
                this.state = 1;
                this.beginAction();
                return;
            }
            // Marks the tried direction. Example: after trying 0, free is 3 and pick 2 chooses the
            // second untried direction, which is 2.
            used |= 1 << dir;
            // The value of free drops each round, so pick ranges over the directions not yet
            // marked; after the fourth there is none to pick.
            free -= 1;
            int pick = free > 0 ? Game.randomInt(1, free) : 0;
            int count = 0;
            for (int j = 0; j < 4; j++) {
                if ((used & 1 << j) == 0) {
                    count += 1;
                    if (count == pick) {
                        dir = j;
                    }
                }
            }
        }
    }

    /**
     * With fullReset the sprite resource is reloaded first. The frame column comes from facingLeft
     * when the action has more than one step.
     */
    final void refreshFrame(boolean fullReset) {
        if (fullReset) {
            ActorRegistry.getInstance().loadSprite(this.animator.resourceId, this);
        }
        if (this.animator.stepCount > 1) {
            this.frameCounter = this.facingLeft ? 0 : 1;
        } else {
            this.frameCounter = 0;
        }
        this.frameIndex = this.animator.actionAt(this.facing, this.frameCounter);
        this.reset();
    }

    /**
     * Runs when the current animation restarts. Most finished states return to standing (2).
     * Finishing the death animation marks the unit defeated. State 3 moves to state 5 and sets
     * repeatCount from the attack duration.
     */
    final void onReset() {
        this.animator.applyFrameEvent(this);
        // During the super: type 191 starts walking from standing and is removed after dying;
        // other summons are removed; a finished death is defeated and paid out at once when there
        // is no death script. Every other state loops its animation.
        if (Game.hero.inSuper && this.state != 4) {
            if (this.unitType.id == 191) {
                if (this.state == 2) {
                    this.state = 1;
                    this.beginAction();
                } else if (this.state == 7) {
                    this.setMarkedForRemoval(true);
                }
            } else if (this.isSummoned) {
                this.setMarkedForRemoval(true);
            } else if (this.state == 7) {
                this.setDefeated(true);
                this.resetMoveState();
                Game.backLayer.remove(this.shadow);
                if (this.deathScript == null) {
                    this.die();
                }
                return;
            }
            this.reset();
            return;
        }
        if (this.state == 7) {
            this.setDefeated(true);
            this.resetMoveState();
            Game.backLayer.remove(this.shadow);
        } else if (this.state == 4) {
            this.state = 2;
            this.beginAction();
        } else if (this.state == 5) {
            this.state = 2;
            this.beginAction();
            Game.backLayer.remove(this.shadow);
            if (this.attack != null && this.attack.enabled && this.attack.type == 6) {
                this.attack.enabled = false;
                this.attack = null;
                this.updateLayer();
            }
        } else if (this.state == 3) {
            this.state = 5;
            this.beginAction();
            if (this.attack != null) {
                this.repeatCount = (byte) (this.attack.duration - 1);
            }
        } else {
            this.reset();
        }
    }

    /**
     * Row layout: base and per-level pairs for HP, power, armor and exp, then triples of (minimum
     * level, HP per level, power per level) up to levelStride. A tier outside 0 to levelCount-2
     * uses the last row.
     */
    public final void applyLevelStats() {
        int idx = levelCount - 1;
        if (this.unitType.tier < levelCount - 1 && this.unitType.tier >= 0) {
            idx = this.unitType.tier;
        }
        idx *= levelStride;
        // Example: HP base 100 and 20 per level at levelIndex 5 give 200.
        this.hitPoints = levelTable[idx] + (this.levelIndex * levelTable[idx + 1]);
        this.maxHitPoints = this.hitPoints;
        this.power = levelTable[idx + 2] + (this.levelIndex * levelTable[idx + 3]);
        this.armor = levelTable[idx + 4] + (this.levelIndex * levelTable[idx + 5]);
        this.expReward = levelTable[idx + 6] + (this.levelIndex * levelTable[idx + 7]);
        // A triple whose minimum level is reached replaces the HP and power slopes but keeps the
        // base. Example: minimum 4, HP slope 30, base 100 and level 5 give 250. Later triples
        // override earlier ones, and a zero minimum skips the triple.
        for (int i = 8; i < levelStride - 1; i += 3) {
            if (levelTable[idx + i] != 0) {
                if (this.levelIndex >= levelTable[idx + i]) {
                    this.maxHitPoints = this.hitPoints = levelTable[idx] + (levelTable[idx + i + 1] * this.levelIndex);
                    this.power = levelTable[idx + 2] + (levelTable[idx + i + 2] * this.levelIndex);
                }
            }
        }
        // HP and max are both set from the table, so the percent resets to full.
        this.healthPercent = 100;
    }

    /**
     * Fixed units store the target packed as x in the high 16 bits and y in the low 16, for the
     * straight-line mover in act. Example: (300,200) is stored as 300<<16 | 200. Other units get
     * one direction step from tile routing; a result of 10 leaves their state unchanged.
     */
    public final void setDestination(int targetX, int targetY) {
        if (this.unitType.isFixed) {
            this.destination = ((targetX & 65535) << 16) | (targetY & 65535);
            this.state = 1;
            this.beginAction();
            return;
        }
        int dir = Game.tileMap.findRouteDirection(this, this.posX >> 4, this.posY >> 4, targetX >> 4, targetY >> 4, this.unitType.isFixed);
        if (dir == 2) {
            this.facingLeft = true;
        } else if (dir == 3) {
            this.facingLeft = false;
        }
        if (dir != 10) {
            this.facing = dir;
            this.state = 1;
            this.beginAction();
        }
    }

    /**
     * Chooses the layer in the same order as removeFromQueue, requeue and moveTo: upper layer bit,
     * then drawnInFront, then flying, then the main layer. All four must stay in step, or a unit
     * can end up in two layers or in none.
     */
    public final void addToQueue() {
        if (this.isOnUpperLayer()) {
            Game.frontLayer.insert(this);
        } else if (this.drawnInFront) {
            Game.frontLayer.insert(this);
        } else if (this.unitType.isFlying) {
            Game.backLayer.insert(this);
        } else {
            Game.mainLayer.insert(this);
        }
    }

    public final void removeFromQueue() {
        if (this.isOnUpperLayer()) {
            Game.frontLayer.remove(this);
        } else if (this.drawnInFront) {
            Game.frontLayer.remove(this);
        } else if (this.unitType.isFlying) {
            Game.backLayer.remove(this);
        } else {
            Game.mainLayer.remove(this);
        }
    }

    /**
     * Re-sorts the unit in its layer at its current position.
     */
    public final void requeue() {
        if (this.isOnUpperLayer()) {
            Game.frontLayer.reschedule(this, this.posX, this.posY);
        } else if (this.drawnInFront) {
            Game.frontLayer.reschedule(this, this.posX, this.posY);
        } else if (this.unitType.isFlying) {
            Game.backLayer.reschedule(this, this.posX, this.posY);
        } else {
            Game.mainLayer.reschedule(this, this.posX, this.posY);
        }
    }

    /**
     * Moves the unit in its layer to (x, y). This is the only position update the straight-line
     * mover uses.
     */
    public final void moveTo(int x, int y) {
        if (this.isOnUpperLayer()) {
            Game.frontLayer.reschedule(this, x, y);
        } else if (this.drawnInFront) {
            Game.frontLayer.reschedule(this, x, y);
        } else if (this.unitType.isFlying) {
            Game.backLayer.reschedule(this, x, y);
        } else {
            Game.mainLayer.reschedule(this, x, y);
        }
    }

    /**
     * Moves one axis per call, x first. An axis within one speed step of the target snaps to it,
     * with the other coordinate kept. The unit stands when both axes match and walks otherwise.
     * Example: speed 4 and diffX 3 snap x, and then y steps.
     */
    public final void stepTowards(int targetX, int targetY) {
        int diffX = targetX - this.posX;
        int diffY = targetY - this.posY;
        if (diffX == 0 && diffY == 0) {
            if (this.state != 2) {
                this.state = 2;
                this.beginAction();
            }
            return;
        }
        if (Math.abs(diffX) < this.speed && diffX != 0) {
            this.targetX = targetX;
            this.targetY = this.posY;
            this.moveTo(this.targetX, this.targetY);
            diffX = 0;
        }
        if (Math.abs(diffY) < this.speed && diffY != 0) {
            this.targetY = targetY;
            this.targetX = this.posX;
            this.moveTo(this.targetX, this.targetY);
            diffY = 0;
        }
        if (diffX == 0 && diffY == 0) {
            if (this.state != 2) {
                this.state = 2;
                this.beginAction();
            }
            return;
        }
        // Facing changes only by walking in state 1. changeDirection is called only when the
        // direction really changes.
        if (this.state != 1) {
            this.state = 1;
            this.beginAction();
        }
        int dir;
        if (diffX != 0) {
            dir = this.posX < targetX ? 3 : 2;
            this.facingLeft = dir == 2;
            if (dir != this.facing) {
                this.facing = dir;
                this.changeDirection();
            }
            return;
        }
        if (diffY != 0) {
            dir = this.posY < targetY ? 1 : 0;
            if (dir != this.facing) {
                this.facing = dir;
                this.changeDirection();
            }
        }
    }

    /**
     * Faces away from the attacker's facing, on the horizontal axis only: an attacker facing 2
     * turns the unit to 3, and any other facing turns it to 2.
     */
    private void faceAway(Actor other) {
        this.facing = other.facing == 2 ? 3 : 2;
        this.facingLeft = this.facing == 2;
    }

    /**
     * Same flow as the projectile overload. Here getPower of the source supplies the packed value,
     * and a carried pendingAttack is applied once and then cleared from the source.
     */
    public final void hitBy(Unit source) {
        int value;
        if (this.effectActive) {
            return;
        }
        if (this.isPaused) {
            return;
        }
        if (this.state == 7) {
            return;
        }
        value = source.getPower();
        if (value == 0) {
            return;
        }
        if (this.hostile) {
            Game.battle.markCombat();
        }
        if (source.pendingAttack != null && source.pendingAttack.canApply(this)) {
            this.attack = source.pendingAttack.copy();
            source.pendingAttack = null;
            if (this.attack != null && this.attack.type == 7) {
                this.faceAway(source);
                this.attack.update(this);
            }
        }
        // A power of exactly 1 applies the carried attack effect but deals no damage.
        if (value == 1) {
            return;
        }
        this.critical = false;
        if ((value >> 31 & 1) == 1) {
            this.critical = true;
        }
        if (!this.critical && (this.state == 5 || this.state == 3)) {
            value |= -2147483648;
            this.critical = true;
        }
        int power = value & 16777215;
        int dmg = power - this.armor;
        dmg += dmg * Game.randomInt(-50, 50) / 500;
        int min = 1;
        // A companion takes at least 10 when the source is a boss, or a summon whose summoner is a
        // boss.
        if (this.kind == 3) {
            if (source.unitType.isBoss
                    || source.summoner != null && ((Unit) source.summoner).unitType != null
                    && ((Unit) source.summoner).unitType.isBoss) {
                min = 10;
            }
        }
        if (dmg <= min) {
            dmg = min;
        }
        // Damage numbers and crits show only during the super, or for a mode-0 summon of the hero.
        boolean crit = false;
        if (Game.hero.inSuper || source.isSummoned
                && source.unitType.summonMode == 0 && source.summoner == Game.hero) {
            crit = true;
        }
        if (crit && this.critical) {
            if (source.isSummoned
                    && source.unitType.summonMode == 0
                    && source.summoner == Game.hero
                    && Game.hero.critDamagePct[0] != 0) {
                dmg = dmg * Game.hero.critDamagePct[0] / 100;
            } else {
                dmg += dmg >> 1;
            }
            Game.battle.showDamage(this, dmg, true);
            Game.battle.shakeScreen();
            Game.battle.flashScreen();
        } else if (crit) {
            Game.battle.showDamage(this, dmg, false);
        }
        // Stuns come from companions or from the summons of a companion.
        if (this.critical && this.stunFrame < 0 && !Game.hero.inSuper) {
            if (source.kind == 3 || source.summoner != null && source.summoner.kind == 3) {
                this.stunFrame = 0;
            }
        }
        if (this.hostile) {
            QuestManager.getInstance().updateMaxDamage(dmg);
        }
        this.hitPoints -= dmg;
        this.updateHealthPercent();
        this.gainRage(2);
        source.onHitLanded();
        if (this.hitPoints <= 0 && !Game.hero.inSuper) {
            if (!(this.state == 5 || this.state == 3)) {
                source.gainRage(2);
                this.updateDeath();
                return;
            }
        }
        source.gainRage(1);
        if (this.state == 3) {
            return;
        }
        if (this.state == 5) {
            if (this.attack != null && this.attack.enabled) {
                if (this.unitType.getAction(3) != null && !this.unitType.getAction(3).isEmpty()) {
                    this.state = 3;
                    this.beginAction();
                }
            }
            return;
        }
        if (this.attack != null && this.attack.type == 6) {
            if (this.unitType.getAction(5) != null && !this.unitType.getAction(5).isEmpty()) {
                this.setHome(this.posX, this.posY);
                this.shadow.posX = this.posX;
                this.shadow.posY = this.posY;
                Game.backLayer.insert(this.shadow);
                this.state = 5;
                this.faceAway(source);
                this.beginAction();
                this.removeFromQueue();
                this.attack.init(this);
                this.drawnInFront = true;
                this.attack.update(this);
                return;
            }
            this.attack.enabled = false;
        }
        if (this.reactionBlocked) {
            return;
        }
        if (this.state != 4) {
            if (this.unitType.getAction(4) != null) {
                this.state = 4;
                if (this.hostile) {
                    this.faceAway(source);
                } else {
                    // A friendly unit that is hit tells the hero who attacked it, through
                    // setTarget.
                    Game.hero.setTarget(this, source);
                }
                this.resetMoveState();
                this.beginAction();
                return;
            }
        }
    }

    /**
     * Zeroes HP, cooldown and effect. A companion's slot in the hero's arrays is zeroed too, and a
     * death stat is set. With no death action the unit is left at 1 HP and stays alive. Otherwise
     * it enters state 7, ends its attack, and every unit targeting it drops that target.
     */
    public final void updateDeath() {
        this.hitPoints = 0;
        this.cooldown = 0;
        this.effectTimer = 0;
        if (this.kind == 3) {
            for (int i = 0; i < Game.hero.companions.length; i++) {
                if (Game.hero.companions[i] == this) {
                    int slot = i + 1;
                    Game.hero.hp[slot] = 0;
                    Game.hero.effectTimers[slot] = 0;
                    Game.hero.effectValues[slot] = 0;
                    Game.setStat(new StringBuffer().append(Hero.characterNames[slot]).append("死亡").toString(), 1);
                    break;
                }
            }
        }
        this.hasTarget = false;
        this.target = null;
        this.resetMoveState();
        // HP is raised back to 1 so the next act does not call updateDeath again.
        if (this.unitType.getAction(7) == null) {
            this.hitPoints = 1;
            return;
        }
        Game.backLayer.remove(this.shadow);
        this.state = 7;
        this.beginAction();
        if (this.attack != null) {
            this.attack.end(this);
            this.attack = null;
        }
        // Summons of mode 0 are skipped, so their target fields stay set after the unit dies.
        SceneObjects set = Game.battle.sceneObjects;
        for (int i = 0; i < set.actorsByName.size(); i++) {
            Unit other = set.actors[i];
            if (other != null) {
                if (other != this) {
                    if (!other.isSummoned || other.unitType.summonMode != 0) {
                        if (other.hasTarget) {
                            if (other.target != null) {
                                if (other.target == this) {
                                    other.hasTarget = false;
                                    other.target = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the 100-tick shield. While effectActive is set, every hitBy overload returns at once.
     * Any running attack is ended.
     */
    public final void startEffect(int modifier) {
        this.effectActive = true;
        this.effectStart = Clock.ticks;
        this.effectDuration = 100;
        this.active = true;
        if (this.attack != null) {
            this.attack.end(this);
            this.attack = null;
        }
    }

    /**
     * The hero's hit always shows a damage number. The crit multiplier needs no source check, and
     * the minimum damage is 1.
     */
    public final void hitBy(Hero hero) {
        if (this.effectActive) {
            return;
        }
        if (this.isPaused) {
            return;
        }
        if (this.state == 7) {
            return;
        }
        this.pendingDamage = hero.computeAttack();
        if (this.pendingDamage == 0) {
            return;
        }
        if (this.hostile) {
            Game.battle.markCombat();
        }
        // The hero's skill effect is applied once and then cleared from the hero.
        if (hero.skillEffect != null && hero.skillEffect.canApply(this)) {
            this.attack = hero.skillEffect.copy();
            hero.skillEffect = null;
            if (this.attack != null && this.attack.type == 7) {
                this.faceAway(hero);
                this.attack.update(this);
            }
        }
        this.critical = false;
        if ((this.pendingDamage >> 31 & 1) == 1) {
            this.critical = true;
        }
        if (!this.critical && (this.state == 5 || this.state == 3)) {
            this.pendingDamage |= -2147483648;
            this.critical = true;
        }
        // Here pendingDamage is cut down to the bare amount in place. The crit state survives only
        // in critical.
        this.pendingDamage &= 16777215;
        this.pendingDamage -= this.armor;
        this.pendingDamage += this.pendingDamage * Game.randomInt(-50, 50) / 500;
        if (this.pendingDamage <= 0) {
            this.pendingDamage = 1;
        }
        if (this.critical) {
            if (hero.critDamagePct[0] != 0) {
                this.pendingDamage = this.pendingDamage * hero.critDamagePct[0] / 100;
            } else {
                this.pendingDamage += this.pendingDamage >> 1;
            }
            Game.battle.showDamage(this, this.pendingDamage, true);
            Game.battle.shakeScreen();
            Game.battle.flashScreen();
        } else {
            Game.battle.showDamage(this, this.pendingDamage, false);
        }
        if (this.hostile) {
            QuestManager.getInstance().updateMaxDamage(this.pendingDamage);
        }
        this.hitPoints -= this.pendingDamage;
        this.updateHealthPercent();
        this.gainRage(2);
        hero.onHitLanded();
        if (this.hitPoints <= 0 && !Game.hero.inSuper) {
            if (!(this.state == 5 || this.state == 3)) {
                hero.gainRage(2);
                this.updateDeath();
                return;
            }
        }
        hero.gainRage(1);
        if (this.state == 3) {
            return;
        }
        if (this.state == 5) {
            if (this.attack != null && this.attack.enabled) {
                if (this.unitType.getAction(3) != null && !this.unitType.getAction(3).isEmpty()) {
                    this.state = 3;
                    this.beginAction();
                }
            }
            return;
        }
        if (this.attack != null && this.attack.type == 6) {
            if (this.unitType.getAction(5) != null && !this.unitType.getAction(5).isEmpty()) {
                this.setHome(this.posX, this.posY);
                this.shadow.posX = this.posX;
                this.shadow.posY = this.posY;
                Game.backLayer.insert(this.shadow);
                this.state = 5;
                this.faceAway(hero);
                this.beginAction();
                this.attack.init(this);
                this.removeFromQueue();
                this.drawnInFront = true;
                this.attack.update(this);
                return;
            }
            this.attack.enabled = false;
        }
        if (this.reactionBlocked) {
            return;
        }
        if (this.state != 4) {
            if (this.unitType.getAction(4) != null) {
                this.state = 4;
                this.faceAway(hero);
                this.resetMoveState();
                this.beginAction();
                return;
            }
        }
    }

    /**
     * When the flag differs from the type, the unit leaves the layer it is in now before the flag
     * changes, so removeFromQueue finds that layer.
     */
    public final void updateLayer() {
        if (this.drawnInFront != this.unitType.drawnInFront) {
            this.removeFromQueue();
            this.drawnInFront = this.unitType.drawnInFront;
        }
    }

    // The high bit of the returned value marks a critical hit
    public final int getPower() {
        int power;
        int idx;
        if (this.power == 0) {
            return 0;
        }
        power = this.power;
        // Skill kinds 6 and 30 scale power by skillPower percent. Example: 80 power and 150 give
        // 120.
        if ((this.skillKind == 6 || this.skillKind == 30) && this.skillPower > 0) {
            power = (power * this.skillPower) / 100;
        }
        if (this.kind == 3) {
            idx = Game.hero.companionSlotOf(this.unitType.id);
            // Crit chance in percent is the slot's crit stat / 5 + 10. Example: crit 50 gives a
            // roll below 20. Summons of a companion use that companion's slot.
            if (Game.randomInt(0, 100) < (Game.hero.crit[idx + 1] / 5 + 10)) {
                power |= -2147483648;
            }
        } else if (this.isSummoned
                && this.unitType.summonMode == 0
                && this.summoner != null && this.summoner.kind == 3) {
            idx = Game.hero.companionSlotOf(((Unit) this.summoner).unitType.id);
            if (Game.randomInt(0, 100) < (Game.hero.crit[idx + 1] / 5 + 10)) {
                power |= -2147483648;
            }
        }
        return power;
    }

    /**
     * Writes, in this order: type id, level, position, facing, label, flags as booleans, HP, rage,
     * five script references, solid, talk state, an optional animation block and the flag bits.
     * load reads them back in the same order.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeShort(this.unitType.id);
        out.writeByte(levelIndex & 0xFF);
        // Units that are not hostile, of a peaceful type and with patrol points save their home position,
        // so they resume patrol from there; load writes the saved value to both home and pos.
        if (!this.hostile && !this.unitType.isHostile
                && this.unitType.patrolPoints != null && this.unitType.patrolPoints.length != 0) {
            out.writeShort(this.homeX);
            out.writeShort(this.homeY);
        } else {
            out.writeShort(this.posX);
            out.writeShort(this.posY);
        }
        out.writeByte(this.facing);
        out.writeUTF(this.label);
        out.writeBoolean(this.hostile);
        out.writeBoolean(this.active);
        out.writeBoolean(this.respawns());
        out.writeInt(this.hitPoints);
        out.writeInt(this.rage);
        SceneObjects.writeScriptRef(out, this.talkScript);
        SceneObjects.writeScriptRef(out, this.deathScript);
        SceneObjects.writeScriptRef(out, this.farScript);
        SceneObjects.writeScriptRef(out, this.script3);
        SceneObjects.writeScriptRef(out, this.sightScript);
        out.writeBoolean(this.solid);
        out.writeShort(this.talkState);
        // A pending animation saves its resource id, sequence and two state flags, so load can
        // rebuild it.
        if (this.nextAnimation != null) {
            out.writeBoolean(true);
            out.writeShort(this.animator.resourceId);
            out.writeShort(this.frameIndex);
            out.writeBoolean(this.animationPending);
            out.writeBoolean(this.removed);
        } else {
            out.writeBoolean(false);
        }
        // The full flag field is written as a short, after respawns was already written as its own
        // boolean.
        out.writeShort(this.flags);
    }

    /**
     * Every type change re-derives HP, power, armor and exp from the level table.
     */
    public final void setUnitType(SpriteData type) {
        this.unitType = type;
        this.applyLevelStats();
    }

    public final void load(DataInputStream in) throws IOException {
        this.unitType = SceneObjects.getInstance().getUnitTypeById(in.readShort());
        this.levelIndex = in.readByte() & 0xFF;
        // The one saved position becomes both home and current position.
        this.homeX = this.posX = in.readShort();
        this.homeY = this.posY = in.readShort();
        this.facing = in.readByte();
        this.label = in.readUTF();
        this.hostile = in.readBoolean();
        this.active = in.readBoolean();
        this.drawnInFront = this.unitType.drawnInFront;
        this.setRespawns(in.readBoolean());
        this.state = 2;
        this.beginAction();
        // Stats come from the table before HP is read, so the saved HP is kept while maxHitPoints
        // comes from the table.
        this.applyLevelStats();
        this.hitPoints = in.readInt();
        this.rage = in.readInt();
        this.talkScript = SceneObjects.readScriptRef(in);
        this.deathScript = SceneObjects.readScriptRef(in);
        this.farScript = SceneObjects.readScriptRef(in);
        this.script3 = SceneObjects.readScriptRef(in);
        this.sightScript = SceneObjects.readScriptRef(in);
        this.solid = in.readBoolean();
        this.talkState = in.readShort();
        if (in.readBoolean()) {
            short spriteId = in.readShort();
            short sequence = in.readShort();
            this.animationPending = in.readBoolean();
            this.removed = in.readBoolean();
            // The current frames are kept as the next animation before the saved sprite loads over
            // them.
            this.nextAnimation = this.frames;
            this.nextFrameIndex = this.frameIndex;
            ActorRegistry.getInstance().loadSprite(spriteId, this);
            this.frameIndex = sequence;
            this.restart();
        }
        // Read last: this replaces the respawn bit set above with the saved flag field.
        this.flags = in.readShort();
    }

    // Frees the images of this unit type unless another unit still uses them
    public final void release() {
        if (this.unitType == null) {
            return;
        }
        // Companions keep their images.
        if (this.kind == 3) {
            return;
        }
        SceneObjects set = SceneObjects.getInstance();
        // The first loop only checks whether any other unit shares this type; the rest of the code
        // runs only when none does.
        int unshared = 1;
        int size = set.actorsByName.size();
        for (int i = 0; i < size; i++) {
            Unit other = set.actors[i];
            if (other != this) {
                if (other.unitType != null && other.unitType == this.unitType) {
                    unshared = 0;
                    break;
                }
            }
        }
        if (unshared != 0) {
            // A unit showing frames other than its standing action is switched back to standing
            // first.
            if (this.frames.id != this.unitType.getAction(2).resourceId) {
                this.state = 2;
                this.needsUpdate = true;
                this.beginAction();
            }
            FrameLoader loader = (FrameLoader) ActorRegistry.getInstance().loaders.get(this.frames.id);
            // Starts from all image ids of this unit's loader. Each other unit's loader strikes
            // the ids it uses, leaving only ids no one else needs.
            short[] freeIds = loader.singleImage ? (new short[]{loader.singleImageId}) : loader.imageIds;
            int count = set.actorsByName.size();
            for (int i = 0; i < count; i++) {
                Unit other = set.actors[i];
                if (other != this) {
                    if (other.unitType != null) {
                        short[] kept = new short[freeIds.length];
                        int n = 0;
                        FrameLoader otherLoader = (FrameLoader) ActorRegistry.getInstance().loaders.get(other.frames.id);
                        if (otherLoader.singleImage) {
                            for (int j = 0; j < freeIds.length; ++j) {
                                if (freeIds[j] != otherLoader.singleImageId) {
                                    kept[n++] = freeIds[j];
                                }
                            }
                        } else {
                            short[] ids = otherLoader.imageIds;
                            for (int j = 0; j < freeIds.length; ++j) {
                                boolean unique = true;
                                for (int m = 0; m < ids.length; ++m) {
                                    if (freeIds[j] == ids[m]) {
                                        unique = false;
                                        break;
                                    }
                                }
                                if (unique) {
                                    kept[n++] = freeIds[j];
                                }
                            }
                        }
                        freeIds = kept;
                        // Unused entries stay 0. When no id survives, kept[0] stays 0 and the scan
                        // stops early.
                        if (kept[0] == 0) {
                            break;
                        }
                    }
                }
            }
            for (int k = 0; k < freeIds.length; ++k) {
                if (freeIds[k] != 0) {
                    ImageCache.getInstance().evict(freeIds[k]);
                }
            }
            // After the images are evicted, the loader entry and the frames are released from the
            // registry, along with any queued animation.
            ActorRegistry registry = ActorRegistry.getInstance();
            if (this.frames != null) {
                SpriteFrames entry = (SpriteFrames) registry.resources.get(this.frames.id);
                if (entry != null) {
                    registry.loaders.remove(entry.id);
                }
            }
            ActorRegistry.getInstance().release(this.frames);
            if (this.nextAnimation != null) {
                ActorRegistry.getInstance().release(this.nextAnimation);
            }
        }
        this.unitType = null;
    }

    /**
     * Drops the target and clears pursuit when it is gone. For the hero, that means sneaking, dead
     * or dying, or this unit being friendly. For another unit, it means defeated, dead or dying,
     * or on the same side.
     */
    public final boolean hasValidTarget() {
        if (!this.hasTarget) {
            return false;
        }
        if (this.target == null) {
            return false;
        }
        if (this.target == Game.hero) {
            if (Game.hero.sneaking || Game.hero.hitPoints <= 0 || Game.hero.state == 7) {
                this.target = null;
                this.hasTarget = false;
                this.resetMoveState();
                return false;
            }
            if (!this.hostile) {
                this.target = null;
                this.hasTarget = false;
                this.resetMoveState();
                return false;
            }
        }
        if (this.target != Game.hero) {
            // A target that is dead, or on the same ally side, is dropped, and resetMoveState
            // clears the pursuit state.
            if (((Unit) this.target).isDefeated() || this.target.hitPoints <= 0 || this.target.state == 7) {
                this.target = null;
                this.hasTarget = false;
                this.resetMoveState();
                return false;
            }
            if (this.hostile == ((Unit) this.target).hostile) {
                this.target = null;
                this.hasTarget = false;
                this.resetMoveState();
                return false;
            }
        }
        return true;
    }

    /**
     * Target choice for a hostile unit. Bosses pick a random living party member. Other units pick
     * the nearest friendly unit in range by x distance, and when none is in range the nearest one
     * by squared distance, the hero included unless sneaking.
     */
    public final Actor findPartyTarget() {
        this.target = Game.hero;
        this.hasTarget = true;
        // With no roles in the party the hero is the only target.
        if (Game.hero.getRoleCount(false) == 0) {
            return this.target;
        }
        if (this.unitType.isBoss) {
            int[] ids = Game.hero.getRoleIds(true);
            int[] valid = new int[ids.length];
            int count = 0;
            for (int i = 0; i < ids.length; i++) {
                boolean ok = true;
                if (i == 0) {
                    if (Game.hero.sneaking) {
                        ok = false;
                    }
                } else {
                    // Role id 0 is the hero; id n maps to companions[n-1].
                    Unit role = Game.hero.companions[ids[i] - 1];
                    if (role.isDefeated()) {
                        ok = false;
                    } else if (role.hitPoints <= 0) {
                        ok = false;
                    }
                }
                if (ok) {
                    valid[count] = ids[i];
                    count++;
                }
            }
            int[] filtered = new int[count];
            System.arraycopy(valid, 0, filtered, 0, count);
            int pick = Game.randomInt(0, filtered.length - 1);
            if (filtered[pick] == 0) {
                this.target = Game.hero;
            } else {
                this.target = Game.hero.companions[filtered[pick] - 1];
            }
            return this.target;
        }
        // A sneaking hero, or one out of range, is dropped before the search.
        if (Game.hero.sneaking) {
            this.target = null;
            this.hasTarget = false;
        } else if (!this.isInRange(Game.hero)) {
            this.target = null;
            this.hasTarget = false;
        }
        int size = SceneObjects.getInstance().actorsByName.size();
        for (int i = 0; i < size; i++) {
            Unit other = SceneObjects.getInstance().actors[i];
            if (other != this) {
                if (!other.hostile) {
                    if (!other.isDefeated()) {
                        if (other.hitPoints > 0) {
                            if (!other.isSummoned || other.unitType.summonMode != 0) {
                                if (this.isInRange(other)) {
                                    if (this.target == null) {
                                        this.target = other;
                                        this.hasTarget = true;
                                    } else {
                                        // Only x distance decides between candidates in range;
                                        // isInRange already limits the vertical distance.
                                        int d1 = Math.abs(this.target.posX - this.posX);
                                        int d2 = Math.abs(other.posX - this.posX);
                                        if (d2 < d1) {
                                            this.target = other;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (this.target != null) {
            return this.target;
        }
        this.target = Game.hero;
        this.hasTarget = true;
        int dist = Math.abs(this.target.posX - this.posX) * Math.abs(this.target.posX - this.posX) + Math.abs(this.target.posY - this.posY) * Math.abs(this.target.posY - this.posY);
        // A sneaking hero leaves dist at 0, so the first friendly unit found is taken. Later ones
        // replace it only when closer.
        if (Game.hero.sneaking) {
            dist = 0;
            this.target = null;
            this.hasTarget = false;
        }
        int size1 = SceneObjects.getInstance().actorsByName.size();
        for (int i = 0; i < size1; i++) {
            Unit other = SceneObjects.getInstance().actors[i];
            if (other != this) {
                if (!other.hostile) {
                    if (!other.isDefeated()) {
                        if (other.hitPoints > 0) {
                            if (!other.isSummoned || other.unitType.summonMode != 0) {
                                int newDist = Math.abs(other.posX - this.posX) * Math.abs(other.posX - this.posX) + Math.abs(other.posY - this.posY) * Math.abs(other.posY - this.posY);
                                // A dist of 0 means no candidate yet, so the first unit is taken.
                                // Example: a hero at squared distance 400 and a unit at 100 give
                                // the unit.
                                if (dist == 0 || newDist < dist) {
                                    this.target = other;
                                    dist = newDist;
                                    this.hasTarget = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return this.target;
    }

    public final Actor findHostileTarget() {
        this.target = null;
        this.hasTarget = false;
        int count = 0;
        // slots holds indexes into the actor array of hostile units attacking the hero within 80
        // px on x.
        int[] slots = new int[SceneObjects.getInstance().actorsByName.size()];
        int size = SceneObjects.getInstance().actorsByName.size();
        for (int i = 0; i < size; i++) {
            Unit other = SceneObjects.getInstance().actors[i];
            if (other != this) {
                if (other.hostile) {
                    if (!other.isDefeated()) {
                        if (other.hitPoints > 0) {
                            if (!other.isSummoned || other.unitType.summonMode != 0) {
                                if (other.target == Game.hero) {
                                    if (Math.abs(Game.hero.posX - other.posX) <= 80) {
                                        slots[count] = i;
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // When fewer than two hostile units are engaging the hero within 80 px, this unit picks its own
        // nearest reachable hostile unit. Otherwise it joins one of them at random.
        if (count < 2) {
            size = SceneObjects.getInstance().actorsByName.size();
            for (int i = 0; i < size; i++) {
                Unit other = SceneObjects.getInstance().actors[i];
                if (other != this) {
                    if (other.hostile) {
                        if (!other.isDefeated()) {
                            if (other.hitPoints > 0) {
                                if (!other.isSummoned || other.unitType.summonMode != 0) {
                                    if (this.isInRange(other)) {
                                        if (this.target == null) {
                                            this.target = other;
                                            this.hasTarget = true;
                                        } else {
                                            int d1 = Math.abs(this.target.posX - this.posX);
                                            int d2 = Math.abs(other.posX - this.posX);
                                            if (d2 < d1) {
                                                this.target = other;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (this.target != null) {
                return this.target;
            }
            int dist = 0;
            size = SceneObjects.getInstance().actorsByName.size();
            for (int i = 0; i < size; i++) {
                Unit other = SceneObjects.getInstance().actors[i];
                if (other != this) {
                    if (other.hostile) {
                        if (!other.isDefeated()) {
                            if (other.hitPoints > 0) {
                                if (!other.isSummoned || other.unitType.summonMode != 0) {
                                    int newDist = Math.abs(other.posX - this.posX) * Math.abs(other.posX - this.posX) + Math.abs(other.posY - this.posY) * Math.abs(other.posY - this.posY);
                                    if (dist == 0 || newDist < dist) {
                                        this.hasTarget = true;
                                        this.target = other;
                                        dist = newDist;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return this.target;
        }
        // With two or more attackers, joining one at random spreads units over the hero's
        // attackers.
        this.hasTarget = true;
        int slot = slots[Game.randomInt(0, count - 1)];
        this.target = SceneObjects.getInstance().actors[slot];
        return this.target;
    }

    /**
     * Nearest living hostile unit by squared distance, ignoring range. Summons of mode 0 are
     * skipped. The result is null when none exists.
     */
    public final Actor findNearestHostile() {
        this.target = null;
        this.hasTarget = false;
        int dist = 0;
        int size = SceneObjects.getInstance().actorsByName.size();
        for (int i = 0; i < size; i++) {
            Unit other = SceneObjects.getInstance().actors[i];
            if (other != this) {
                if (other.hostile) {
                    if (!other.isDefeated()) {
                        if (other.hitPoints > 0) {
                            if (!other.isSummoned || other.unitType.summonMode != 0) {
                                int newDist = Math.abs(other.posX - this.posX) * Math.abs(other.posX - this.posX) + Math.abs(other.posY - this.posY) * Math.abs(other.posY - this.posY);
                                if (dist == 0 || newDist < dist) {
                                    this.hasTarget = true;
                                    this.target = other;
                                    dist = newDist;
                                }
                            }
                        }
                    }
                }
            }
        }
        return this.target;
    }

    /**
     * Mode-0 summons never turn here. Hostile types and type ids up to 5 turn left or right toward
     * the target; when the target is carried, they use the carrier's x unless this unit is also
     * carried.
     */
    public final void faceTarget() {
        if (this.isSummoned && this.unitType != null) {
            if (this.unitType.summonMode == 0) {
                return;
            }
        }
        if (this.unitType.isHostile || this.unitType.id <= 5) {
            if (this.target == null) {
                return;
            }
            int diff = this.posX - this.target.posX;
            if (this.target.isCarried()) {
                if (!this.isCarried()) {
                    diff = this.posX - this.target.carrier.posX;
                }
            }
            if (diff > 0) {
                this.facing = 2;
            } else {
                this.facing = 3;
            }
            this.facingLeft = this.facing == 2;
        }
    }

    /**
     * Falling below 2 sets low morale. Rage never goes below 0.
     */
    public final void spendRage(int amount) {
        this.rage -= amount;
        if (this.rage < 2) {
            this.isLowMorale = true;
        }
        if (this.rage < 0) {
            this.rage = 0;
        }
    }

    /**
     * Adds rage up to maxRage. A unit with low morale clears it at 30 rage, and a companion then
     * unlocks its battle slot.
     */
    public final void restoreRage(int amount) {
        this.rage += amount;
        if (this.rage >= this.maxRage) {
            this.rage = this.maxRage;
        }
        if (this.isLowMorale) {
            if (this.rage >= 30) {
                this.isLowMorale = false;
                if (this.kind == 3) {
                    int idx = Game.hero.companionSlotOf(this.unitType.id);
                    Game.battle.unlocked[idx] = true;
                }
            }
        }
    }

    /**
     * Mode-0 summons pass rage to their summoner: a hero or unsummoned unit gets it, while a
     * projectile or summoned unit summoner gets nothing. All other units keep it.
     */
    public final void gainRage(int amount) {
        if (this.isSummoned && this.unitType.summonMode == 0 && this.summoner != null) {
            if (this.summoner.kind == 2) {
                return;
            }
            if (this.summoner.kind != 3 && this.summoner.kind != 1 || !((Unit) this.summoner).isSummoned) {
                this.summoner.gainRage(amount);
                return;
            }
            return;
        }
        super.gainRage(amount);
    }

    public final ScriptValue getBehavior(int code) {
        return this.unitType.getAction(code);
    }

    public final void onHitLanded() {
        if (Game.hero.inSuper) {
            return;
        }
        if (this.reaction == null) {
            return;
        }
        if (this.reaction.opTypes.length == 0) {
            return;
        }
        // Mode-0 summons pass the trigger to a summoner that is the hero or a companion; otherwise
        // nothing runs.
        if (this.isSummoned && this.unitType.summonMode == 0) {
            if (this.summoner == null) {
                return;
            }
            if (this.summoner.kind != 3) {
                if (this.summoner.kind != 0) {
                    return;
                }
            }
            this.summoner.onHitLanded();
            return;
        }
        this.reaction.execute(this);
    }

    /**
     * Range is vertical only: within 24 px of the other's y, which is its home y outside combat or
     * its carrier's y when carried. Example: 100 and 120 are in range, 100 and 130 are not. During
     * the super everything is in range.
     */
    public final boolean isInRange(Actor other) {
        if (Game.hero.inSuper) {
            return true;
        }
        // A mode-0 summon with no target of its own uses its summoner's range.
        if (this.isSummoned && !this.hasTarget
                && this.unitType != null && this.unitType.summonMode == 0
                && this.summoner != null) {
            return this.summoner.isInRange(other);
        }
        int otherY = other.posY;
        if (!Game.battle.inCombat) {
            otherY = other.homeY;
        }
        if (other.isCarried()) {
            otherY = other.carrier.posY;
        }
        if (Math.abs(this.posY - otherY) <= 24) {
            return true;
        }
        return false;
    }

    static {
        new Rect();
    }
}
