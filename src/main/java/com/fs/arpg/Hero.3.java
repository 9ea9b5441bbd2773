package com.fs.arpg;

/**
 * Player-controlled hero: input handling, movement, attacks, mount control and super attacks.
 */
public final class Hero extends Actor {
    MountSprite owner3;
    public int level;
    public int h_count = 0;
    public short[] storedValues = new short[75];
    boolean dirty = false;
    public int activeSlot = -1;
    public int bloodEffect = 0;
    public int comboCount = 0;
    /** Form used for each controllable role when switching back from the mount. */
    private int[] optionActions = {0, 2, 4, 3, 5};
    public boolean h_enabled = false;
    public boolean sneaking = false;
    public Unit activeTarget;
    public boolean facingRight;
    private int castCount;
    private LayerBuffer afterimageEffect;
    boolean dashing;
    boolean attackLocked;
    private boolean inBattle;
    private boolean autoCast;
    private int targetPacked;
    short[] slotValues = new short[20];
    int auxValue;
    boolean auxFlag;
    private int[] hitDamages;
    private byte hitType;
    private byte targetType;
    private int cooldown;
    int[] roleStats = new int[5];
    int[] roleBonus = new int[5];
    int[] roleCaps = new int[5];
    private int[] roleExtra = new int[5];
    int[] roleGrowth = new int[5];
    int[] healBonusArr = new int[5];
    int[] h_cooldowns = new int[30];
    private int comboTimer;
    Unit[] companions = new Unit[4];
    /**
     * Camera scroll only: while dashing, up and down keys move the view 16 pixels per call,
     * clamped to [0, map height - 240], and the rest of the frame's logic is skipped.
     */
    private boolean autoAttack;
    public int mode = 0;
    private ActionSlot[][] attackTable;
    private int state2;
    private Overlay animator2;
    boolean dead;
    boolean hitFlag;
    boolean dodgeFlag;
    public Effect deathEffect;
    public Effect encounter;
    private SceneObjects collisionChecker = null;
    private int[] h_hpRecovery = {300, 300, 300, 300, 300};
    private int[] h_mpRecovery = {25, 35, 40, 50, 30};
    private int[] powerRates = {30, 28, 30, 40, 32};
    private int[] guardRates = {40, 43, 42, 45, 38};
    private boolean controlFlag;
    private int comboCounter = 0;
    public int[] h_cooldownLevels = new int[skillNames.length];
    /** Stamina cost per skill slot. */
    private short[] damageTable = {50, 150, 0, 0, 0, 200, 50, 100, 200, 100, 0, 300, 70, 100, 0, 0, 150, 200, 50, 80,
            120, 0, 120, 200, 50, 0, 70, 100, 0, 200};

    public final void onEnter() {
        if (!ready) {
            return;
        }
        if (hitFlag) {
            return;
        }
        GameState keys;
        if (!Game.battle.inDialog && !Game.battle.fieldMode && isAttacking()
                && Game.battle.session.pendingDialog == null && !dead && (keys = Game.battle.keys).isDown(0)) {
            ScriptRunner script = (ScriptRunner) Game.eventMap.get(Game.attackEventName);
            script.reset();
            script.start();
            Game.currentScript = script;
            keys.pressed = 0;
        }
        if (dashing) {
            // free camera scrolling
            if (!Game.battle.inDialog && !Game.battle.fieldMode && isAttacking()) {
                keys = Game.battle.keys;
                if (keys.isDown(10) || keys.isDown(4)) {
                    Game.battle.scrollOffset -= 16;
                    if (Game.battle.scrollOffset < 0) {
                        Game.battle.scrollOffset = 0;
                    }
                } else if (keys.isDown(12) || keys.isDown(6)) {
                    Game.battle.scrollOffset += 16;
                    // Clamp so a 240-pixel-high view never scrolls past the bottom of the map; a
                    // map shorter than 240 gives a negative limit.
                    if (Game.battle.scrollOffset >= Game.timer.height - 240) {
                        Game.battle.scrollOffset = Game.timer.height - 240;
                    }
                }
            }
            return;
        }
        if (health <= 0) {
            die();
            return;
        }
        if (deathEffect != null) {
            deathEffect.update(this);
        }
        if (encounter != null) {
            encounter.active = true;
        }
        loadAssets();
        if (Game.battle.session.suspended || Game.battle.session.frozen) {
            return;
        }
        if (locked) {
            return;
        }
        input:
        {
            if (!Game.battle.inDialog && !dead) {
                if (Game.battle.session.pendingDialog == null) {
                    keys = Game.battle.keys;
                    if (Game.battle.fieldMode && keys.isDown(1) && !h_stunned()) {
                        if (!h_enabled) {
                            int nextHero = -1;
                            // Search the slots after the current one for the next companion: slot
                            // c2 maps to companions[c2 - 1], so role 0 is the hero alone and roles
                            // 1 to 4 are companions.
                            for (int c2 = comboCount + 1; c2 < 5; c2++) {
                                if (companions[c2 - 1] != null) {
                                    nextHero = c2;
                                    break;
                                }
                            }
                            // Wrap back to role 0 only when no later companion exists and we are
                            // not already on role 0; with no companions at all nothing changes.
                            if (nextHero == -1 && comboCount > 0) {
                                nextHero = 0;
                            }
                            if (nextHero != -1) {
                                setControlMode(nextHero);
                            }
                        } else {
                            ScriptRunner script = (ScriptRunner) Game.eventMap.get("changeActor");
                            script.reset();
                            script.start();
                            Game.currentScript = script;
                        }
                        keys.pressed = 0;
                    } else if (Game.battle.fieldMode && keys.isDown(15)) {
                        if (Game.battle.session.flightStatus == 0) {
                            Game.battle.messageBox.show("{驭龙飞行}功能未开启");
                        } else if (!SmsScreen.flightUnlocked && Game.battle.session.flightStatus == 2) {
                            Game.battle.messageBox.mode = 20;
                            Game.battle.messageBox.confirm("您还未开启{驭龙飞行}，是否立刻开启？".toCharArray());
                            Game.confirmScreen.pendingAction = 8;
                        } else if (h_enabled) {
                            Game.battle.messageBox.show("神之领地中无法召唤坐骑");
                        } else if (sneaking) {
                            Game.battle.messageBox.show("潜入过程中不能召唤坐骑");
                        } else {
                            // While stunned, -1 asks setState to return to the current role's form
                            // instead of summoning the mount again.
                            setState(h_stunned() ? -1 : 6);
                            keys.pressed = 0;
                        }
                    } else if (state != 6 && state != 9 && state != 5 && ready) {
                        if (!Game.battle.fieldMode && isAttacking()) {
                            activeTarget = null;
                            // Pick the nearest reachable unit in front of the hero: with
                            // facingRight, only units at or left of posX qualify, otherwise only
                            // those at or right of it.
                            int siblingCount = SceneObjects.getInstance().actorsByName.size();
                            for (int i = 0; i < siblingCount; i++) {
                                Unit sib = SceneObjects.getInstance().actors[i];
                                if (sib.grounded && (!sib.attackLocked || sib.cooldownTable.remaining != 0)
                                        && isInRange(sib)
                                        && (!facingRight || posX >= sib.posX)
                                        && (facingRight || posX <= sib.posX)) {
                                    if (activeTarget == null) {
                                        activeTarget = sib;
                                    } else if (isInRange(sib)) {
                                        int distCur = Math.abs(activeTarget.posX - posX);
                                        int distNew = Math.abs(sib.posX - posX);
                                        if (distNew < distCur) {
                                            activeTarget = sib;
                                        }
                                    }
                                }
                            }
                            if (state == 0 || state == 4 || state == 1 || state == 2) {
                                // A skill needs its key down, a nonzero level in h_cooldownLevels
                                // and a cooldown of zero. Key 1 uses skill 0, key 3 skill 1, key 7
                                // skill 5.
                                boolean atkStimulus = keys.isDown(1)
                                        && h_cooldownLevels[0] != 0 && h_cooldowns[0] == 0;
                                boolean pickStimulus = keys.isDown(3)
                                        && h_cooldownLevels[1] != 0 && h_cooldowns[1] == 0;
                                boolean throwStimulus = keys.isDown(7)
                                        && h_cooldownLevels[5] != 0 && h_cooldowns[5] == 0;
                                if (atkStimulus || pickStimulus || throwStimulus) {
                                    level = 0;
                                    // All stamina checks run before any stage starts, so a short
                                    // stamina bar shows the tip and nothing fires. damageTable is
                                    // indexed by skill id, not by stage number.
                                    if (atkStimulus && damageTable[0] > stamina) {
                                        Game.battle.showTip("体力不足".toCharArray());
                                        break input;
                                    }
                                    if (pickStimulus && damageTable[1] > stamina) {
                                        Game.battle.showTip("体力不足".toCharArray());
                                        break input;
                                    }
                                    if (throwStimulus && damageTable[5] > stamina) {
                                        Game.battle.showTip("体力不足".toCharArray());
                                        break input;
                                    }
                                    // When several keys are held, priority is attack, then pick,
                                    // then throw; only one stage starts per frame.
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
                            // The super attack needs the dirty flag, which startSuper clears, so
                            // one charge gives one super.
                            if (keys.isDown(9) && dirty) {
                                startSuper();
                                break input;
                            }
                            if (keys.isDown(5) || keys.isDown(14)) {
                                level = 0;
                                if (state != 0) {
                                    // A finisher (stage 3) replaces a normal attack only when the
                                    // target is in state 5 or 3, its death effect is active, and
                                    // the combo timer has run out.
                                    if (activeTarget != null && comboTimer == 0
                                            && (activeTarget.state == 5 || activeTarget.state == 3)
                                            && activeTarget.deathEffect != null
                                            && activeTarget.deathEffect.active) {
                                        enterStage(3);
                                        break input;
                                    }
                                    comboCounter = 0;
                                    autoAttack = false;
                                    state = 0;
                                    // Attack direction follows facing: 2 when facing right, 3
                                    // otherwise, matching the horizontal cases of the movement
                                    // switch below.
                                    direction2 = facingRight ? 2 : 3;
                                    reset2();
                                    if (afterimageEffect == null) {
                                        afterimageEffect = new LayerBuffer(3);
                                    }
                                    afterimageEffect.restart();
                                    break input;
                                }
                            }
                        }
                        if (state != 0 && state != 4) {
                            // Standing on a ledge starts a drop in state 6. cdRem packs a count
                            // and a remainder: hitType gets cdRem / 10 and the fifth step gets
                            // cdRem % 10. For example, 37 gives hitType 3 and last step 7.
                            if (state != 6 && inBattle) {
                                int cdRem = Game.timer.dropLength();
                                state = 6;
                                haltMotion();
                                refreshFrame(true);
                                stopPath();
                                animator.apply(this);
                                hitType = (byte) (cdRem / 10);
                                targetType = hitType;
                                // This writes indexes 0 to 4, so the current animation must have
                                // at least five frames.
                                hitDamages = new int[frameCount];
                                hitDamages[0] = 10;
                                hitDamages[1] = 10;
                                hitDamages[2] = 10;
                                hitDamages[3] = 10;
                                hitDamages[4] = cdRem % 10;
                                moveStep = hitDamages[0];
                                attackLocked = true;
                            } else if (state != 9 && autoCast) {
                                // On a slide tile, state 9 holds the destination tile packed as x
                                // << 16 | y. onReset unpacks it and ends the slide once the hero
                                // reaches that tile.
                                targetPacked = Game.timer.slideTarget();
                                state = 9;
                                haltMotion();
                                refreshFrame(true);
                                stopPath();
                                animator.apply(this);
                                attackLocked = true;
                            } else if (!keys.isDown(11) && !keys.isDown(2)) {
                                if (keys.isDown(13) || keys.isDown(8)) {
                                    level = 0;
                                    applyDirection(1, 1);
                                } else if (!keys.isDown(10) && !keys.isDown(4)) {
                                    if (keys.isDown(12) || keys.isDown(6)) {
                                        level = 0;
                                        applyDirection(1, 3);
                                    } else if (state == 2) {
                                        keys.pressed = 0;
                                    } else if (!keys.isDown(11) && !keys.isDown(2) && !keys.isDown(13)
                                            && !keys.isDown(8) && !keys.isDown(10) && !keys.isDown(4)
                                            && !keys.isDown(12) && !keys.isDown(6)) {
                                        state = 2;
                                        reset2();
                                        keys.pressed = 0;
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
            } else if (dodgeFlag && mode == 0
                    && (Game.battle.keys.isDown(1) || Game.battle.keys.isDown(5) || Game.battle.keys.isDown(14))
                    && activeTarget != null && comboTimer == 0
                    && (activeTarget.state == 5 || activeTarget.state == 3)
                    && activeTarget.deathEffect != null && activeTarget.deathEffect.active) {
                enterStage(5);
                return;
            }
        }

        if (animator != null) {
            animator.apply(this);
        } else {
            // no animation: step along the fall/slide sequence
            int step = 0;
            this.moveStep = 0;
            int[] moveCosts = { -5, -10, -20 };
            int[] multiHitCosts = { 5, 10, 20 };
            // hitTier is half of targetType, rounded down, one less when targetType is odd, and
            // capped at 3. For example, targetType 5 gives 2 - 1 = 1.
            int hitTier = (targetType >> 1);
            if ((targetType & 1) == 1) hitTier--;
            if (hitTier >= 3) hitTier = 3;
            int hitDist = targetType - hitType;
            cooldown = 0;
            int currentMoveKey = Game.hero.direction2;
            // Only horizontal facings get a sideways drift. Early frames use moveCosts by the
            // number of frames done; later frames use multiHitCosts by the frames left. hitTier of
            // at most 3 keeps both within their 3-entry tables.
            if (currentMoveKey == 2 || currentMoveKey == 3) {
                if (hitDist < hitTier) {
                    cooldown = moveCosts[hitDist];
                } else if (hitType < hitTier && hitType >= 0) {
                    cooldown = multiHitCosts[hitType];
                }
            }
            // Stance 3 is remapped by frames left: three or more go to 1, two to 2, one to 3. The
            // step lookup then reads that hitDamages entry.
            if (stance == 3) {
                if (hitType >= 3) {
                    stance = 1;
                } else if (hitType == 2) {
                    stance = 2;
                } else if (hitType == 1) {
                    stance = 3;
                }
            }
            hitType--;
            if (stance < hitDamages.length) {
                step = hitDamages[stance];
            }
            this.moveStep = step;
        }
        update2();
        move:
        {
            if (stopRequested) {
                advancePath(warp, false);
                Game.battle.refreshView();
            } else if (resumeRequested) {
                animator.apply(this);
                stepPath(warp, false);
                Game.battle.refreshView();
            } else if (moveStep != 0 || hasTarget()) {
                // A locked move skips the collision check: it goes the main step along the facing
                // plus the cooldown drift on the other axis.
                if (attackLocked) {
                    int dir = direction2;
                    int step = moveStep;
                    int secondary = cooldown;
                    targetX = posX;
                    targetY = posY;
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
                    onPress(targetX, targetY);
                } else {
                    if (warp) {
                        projectStep(this, direction2, moveStep);
                    } else {
                        projectStep(this, direction2, moveStep);
                        // When blocked and the target equals the current position, nothing moves.
                        // Otherwise onPress snaps to the target and moveActor is skipped.
                        if (!collisionChecker.canMove(this, targetX, targetY)) {
                            if (posX == targetX && posY == targetY) {
                                break move;
                            }
                            onPress(targetX, targetY);
                            break move;
                        }
                    }
                    Game.timer.moveActor(this, direction2, posX, posY, targetX, targetY, false, false);
                }
                // Ledge and slide are re-tested only after a real move. A drop is not started
                // while a mount target is held.
                inBattle = Game.timer.onLedge() && !hasTarget();
                autoCast = Game.timer.onSlide();
                Game.battle.refreshView();
            }
        }

        if (!Game.battle.fieldMode) {
            followCamera(posX, posY);
        }
        if (hasTarget() && !Game.battle.cameraLocked) {
            owner2.held = true;
        }
        refreshBounds();
        // Map events fire only outside attack mode and when no script is running. While mounted,
        // the mount's position is used for the lookup.
        if (!isAttacking() && (Game.currentScript == null || Game.currentScript.isFinished())) {
            if (hasTarget()) {
                owner2.held = false;
            }
            int cx = posX, cy = posY;
            if (hasTarget()) {
                cx = owner2.posX;
                cy = owner2.posY;
            }
            ScriptRunner script = Game.timer.eventAt(cx, cy);
            if (script != null) {
                script.reset();
                Game.currentScript = script;
                script.start();
                // A script that finishes during start() is cleared at once so it does not block
                // the next event.
                if (Game.currentScript.isFinished()) {
                    Game.currentScript = null;
                }
            }
        }
    }

    public final void update() {
        // Animation advances unless a battle overlay or message is open during attack mode. When
        // the stance changes, the frame's effect id (if not negative) is sent to the battle.
        if (!Game.battle.busy && !Game.battle.messageBox.isOpen() || !isAttacking()) {
            if (!ready) {
                return;
            }
            int before = stance;
            advanceFrame();
            if (before != stance) {
                int id = animator.eventId(frame, stance);
                if (id >= 0) {
                    Game.battle.setEffect(id);
                }
            }
        }
    }

    final void onReset() {
        // Drop, finisher and ledge states always go back to idle (2) and clear the movement locks.
        if (state == 4 || state == 5 || state == 6) {
            state = 2;
            reset2();
            dead = false;
            attackLocked = false;
            inBattle = false;
        } else if (state == 9) {
            int destX = targetPacked >> 16 & 0xffff;
            int destY = targetPacked & 0xffff;
            // Positions are in 1/16-tile units, so >> 4 compares whole tiles with the packed slide
            // target.
            if (posX >> 4 == destX && posY >> 4 == destY) {
                state = 2;
                reset2();
                attackLocked = false;
                autoCast = false;
            } else {
                restartAnimation();
            }
        } else if (state != 0) {
            restartAnimation();
        } else {
            if (hitFlag) {
                restartAnimation();
                animator.apply(this);
                return;
            }
            encounter = null;
            if (dodgeFlag) {
                // Dodge modes 0, 3 and 5 chain straight into stage 6. Other modes play frames up
                // to castCount and then reset.
                if (mode != 0 && mode != 3 && mode != 5) {
                    frame++;
                    if (frame >= castCount) {
                        resetState();
                    } else {
                        currentFrame = animator.frameFor(direction2, frame);
                        restartAnimation();
                        animator.apply(this);
                    }
                } else {
                    enterStage(6);
                }
            } else {
                GameState keys = Game.battle.keys;
                // Holding attack (or a queued autoAttack) moves to the next combo frame. Past
                // castCount the frame is refreshed instead of reset.
                if (keys.isDown(5) || keys.isDown(14) || autoAttack) {
                    autoAttack = false;
                    frame++;
                    if (frame >= castCount) {
                        refreshFrame(false);
                    } else {
                        currentFrame = animator.frameFor(direction2, frame);
                        restartAnimation();
                        animator.apply(this);
                    }
                } else {
                    resetState();
                }
            }
        }
    }

    private void resetState() {
        if (afterimageEffect != null) {
            afterimageEffect.restart();
        }
        if (animator2 != null) {
            animator2.stop();
            animator2 = null;
        }
        frame = 0;
        Game.battle.setEffect(0);
        state = 2;
        reset2();
        dead = false;
        dodgeFlag = false;
        attackLocked = false;
        inBattle = false;
        Game.battle.keys.pressed = 0;
    }

    public final void setState(int cmd) {
        if (state2 == cmd) {
            return;
        }
        // Command 6 summons the mount: it resets the role to 0, sets the script variable and turns
        // on warp so movement skips collision.
        if (cmd == 6) {
            comboCount = 0;
            Game.setVar("控制", 0);
            onHit();
            controlFlag = false;
            warp = true;
            onPress(posX, posY);
            createSprite();
        }
        if (h_stunned()) {
            // Command 1 is a forced dismount. Any other command is refused while an object or unit
            // occupies the landing rectangle.
            if (cmd != 1) {
                // dismounting is refused while the landing spot is blocked
                SceneObjects scene = SceneObjects.getInstance();
                int curX = posX;
                int curY = posY;
                Hero leader = Game.hero;
                if (leader.direction2 <= 1) {
                    scene.scratchRect.set(leader.posX - 5, leader.posY, curX + 5, curY);
                } else {
                    scene.scratchRect.set(leader.posX, leader.posY - 4, curX, curY + 4);
                }
                boolean safe = true;
                int ti = 0;
                while (ti < scene.objectCount) {
                    ActorNode obj = scene.objects[ti];
                    if (obj.ready) {
                        obj.fillBounds(scene.scratchRect);
                        scene.scratchRect.offset(obj.posX, obj.posY);
                        if (scene.scratchRect.contains(curX, curY)) {
                            safe = false;
                            break;
                        }
                    }
                    ti++;
                }
                if (safe) {
                    int teamCount = scene.actorsByName.size();
                    for (int ti2 = 0; ti2 < teamCount; ti2++) {
                        Unit other = scene.actors[ti2];
                        if ((!other.grounded || !other.healBonus)
                                && (!other.cooldownTable.stationary || !other.healBonus)
                                && other.ready) {
                            if (other.cooldownTable.stationary || other.cooldownTable.frames.length == 0) {
                                if (!other.healBonus) {
                                    other.fillBounds(scene.tempRect);
                                    scene.tempRect.offset(other.posX, other.posY);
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
            // The mount is released only on a forced dismount or when the current tile is
            // walkable; otherwise the whole command is dropped.
            if (cmd == 1 || Game.timer.isWalkable(posX >> 4, posY >> 4)) {
                owner3.release();
                owner3 = null;
                onHit();
                warp = false;
                onPress(posX, posY);
            } else {
                return;
            }
        }
        if (cmd == -1) {
            // Going back to the form for comboCount; an inactive role falls back to role 0.
            // optionActions has five entries, one per role 0 to 4.
            if (state2 == optionActions[comboCount]) {
                return;
            }
            if (!isRoleActive(comboCount)) {
                comboCount = 0;
            }
            cmd = optionActions[comboCount];
        }
        // An attachment is cleared unless the outgoing form's second attack slot is of kind 3.
        if (attackTable[state2][1].kind != 3) {
            Game.hero.clearAttachment();
            animOwner = null;
        }
        state2 = cmd;
        needsRefresh = false;
        reset2();
    }

    public final boolean isIdle() {
        if (state2 == 0) {
            return false;
        }
        if (state == 0) {
            return true;
        }
        return false;
    }

    public final void startSuper() {
        // companions[activeSlot] is read without a bounds check, so activeSlot must be 0 to 3
        // here, not its starting value of -1.
        if (companions[activeSlot].owner3.kind != 1) {
            return;
        }
        Unit target = (Unit) companions[activeSlot].owner3;
        if (target == null) {
            return;
        }
        if (target.state == 7 || target.h_stunned() || target.health <= 0) {
            return;
        }
        if (target.attackLocked && (target.cooldownTable == null || target.cooldownTable.remaining == 0)) {
            return;
        }
        // Slot activeSlot + 1 in healBonusArr belongs to that companion and slot 0 to the hero;
        // both meters are reset to zero when the super starts.
        bloodEffect = 2;
        Game.setVar("主角向左", facingRight ? 0 : 1);
        Game.setVar("同伴是", activeSlot);
        Game.setVar("同伴向左", companions[activeSlot].facingRight ? 0 : 1);
        hitFlag = true;
        dirty = false;
        healBonusArr[activeSlot + 1] = 0;
        healBonusArr[0] = 0;
        superCount = 0;
        companions[activeSlot].superCount = 0;
        ScriptRunner script = (ScriptRunner) Game.eventMap.get("superStart");
        script.reset();
        script.start();
        Game.currentScript = script;
    }

    public static void endSuper() {
        SceneObjects scene = SceneObjects.getInstance();
        // Every ready unit still locked by the super is released before the closing script runs.
        for (int i = 0; i < scene.actorsByName.size(); i++) {
            Unit actor = scene.actors[i];
            if (actor.ready && actor.attackLocked) {
                actor.releaseSuper();
            }
        }
        ScriptRunner script = (ScriptRunner) Game.eventMap.get("superEnd");
        script.reset();
        script.start();
        Game.currentScript = script;
    }

}
