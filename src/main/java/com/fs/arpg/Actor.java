/*
 * Actor is a Sprite that moves, faces one of four directions, animates and carries combat stats.
 * Walking works in one of two modes, called once per tick: advancePath follows the waypoint arrays
 * given to startPathNow, and stepPath uses per-segment step lists. Both modes compute
 * targetX/targetY with offsetTarget and pass the actor to a layer's reschedule through
 * moveTowards. Setting state to 1 or 2 is followed by beginAction, which reloads the animator and
 * restarts the animation. A change of facing calls changeDirection, which only refreshes the
 * frame.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public abstract class Actor extends Sprite {

    String label;
    public boolean needsUpdate;
    public boolean superPending;
    Attack equipAttack;
    /**
     * When set and SceneObjects.carryingEnabled is on, isCarried is true; offsetTarget then also
     * shifts this actor by the carrier's speed along the carrier's facing.
     */
    Actor carrier;
    /**
     * Direction codes as used by offsetTarget: 0 decreases y, 1 increases y, 2 decreases x and 3
     * increases x.
     */
    int facing;
    /**
     * Set to 1 when walking starts and to 2 when a path or step list finishes, each time followed
     * by beginAction so the animation matches.
     */
    int state;
    public boolean canMove;
    public boolean canAct;
    public boolean canTarget;
    int moving;
    int targetX;
    int targetY;
    int homeX;
    int homeY;
    int hitPoints;
    int maxHitPoints;
    int health;
    int maxHealth;
    int rage;
    int level;
    int luck;
    int attackTimer;
    int stunTimer;
    int cooldown;
    int evasion;
    int armor;
    int power;
    int speed;
    long lastTileEventTime;

    boolean busy;
    /**
     * Receives onActorArrived once the last waypoint is reached, and is cleared right after.
     */
    private ScriptRunner pathRunner;
    private int[] pathX;
    private int[] pathY;
    private int pathStep;
    boolean invincible;
    boolean removed;
    boolean paused;
    boolean hidden;
    boolean waiting;

    boolean stuck;
    boolean pathActive;
    boolean animationPending;
    ScriptValue animator;
    SpriteFrames nextAnimation;
    short nextFrameIndex;
    ScriptRunner listener;
    boolean alive;
    boolean dirty;
    int frameCounter;
    int pathIndex;
    /**
     * directions, stepCounts, reversed and stepSizes are parallel arrays indexed by pathIndex;
     * stepPath uses up stepCounts in place.
     */
    int[] directions;
    int[] stepCounts;
    boolean[] reversed;
    int[] stepSizes;
    boolean effectActive;
    int effectStart;
    int effectDuration;
    boolean blocked;
    /** 0 hero, 1 enemy or NPC, 2 projectile, 3 party member; 4 takes no stat changes. */
    int kind;
    boolean removeAfter;
    boolean flipped;
    int pendingDelta;
    boolean passThrough;
    int passCount;
    boolean casting;
    int castTime;

    public Actor() {
        label = null;
        needsUpdate = true;
        superPending = false;
        state = 2;
        facing = 1;
        alive = true;
        effectActive = false;
        lastTileEventTime = Clock.now;
    }

    public boolean isOnUpperLayer() {
        return false;
    }

    public void setUpperLayer(boolean enabled) {
    }

    /**
     * destX and destY must be non-empty and the same length. The first facing points at waypoint
     * 0, with vertical chosen when x already matches: from (10,5) toward (10,40) gives facing 1,
     * and from (30,5) toward (10,5) gives facing 2.
     */
    public final void startPathNow(ScriptRunner runner, int destX[], int destY[]) {
        pathActive = true;
        pathRunner = runner;
        pathX = destX;
        pathY = destY;
        pathStep = 0;

        if (posX == pathX[pathStep]) {
            if (posY < pathY[pathStep]) {
                facing = 1;
            } else {
                facing = 0;
            }
        } else if (posX < pathX[pathStep]) {
            facing = 3;
        } else {
            facing = 2;
        }

        state = 1;

        beginAction();
    }

    public final boolean isCarried() {
        return (SceneObjects.carryingEnabled && carrier != null);
    }

    /**
     * Each pending actor lowers the hero's superCountdown once, and super ends at zero. The
     * listener is told before the removed check, so removed actors still report the end of an
     * animation. nextAnimation is cleared before beginAction, whose refreshFrame calls reset
     * again, so the queued swap runs only once.
     */
    public void reset() {
        if (superPending) {
            if (Game.hero.superCountdown > 0) {
                superPending = false;
                Game.hero.superCountdown--;

                if (Game.hero.superCountdown == 0) {
                    Hero.endSuper();
                }
            }
        }

        if (listener != null) {
            listener.onAnimationEnd(this);
        }

        if (removed) {
            return;
        }

        needsUpdate = true;

        if (animationPending && nextAnimation != null) {
            frames = nextAnimation;
            frameIndex = nextFrameIndex;
            nextAnimation = null;
            removed = false;
            restart();
            beginAction();
        }

        super.reset();
    }

    public void act() {
    }

    public void requeue() {
    }

    public void removeFromQueue() {
    }

    public void addToQueue() {
    }

    public void moveTo(int x, int y) {
    }

    public void onIdle() {
    }

    /**
     * The step list ends when the current count is 0 and it is the last segment; this sets state
     * 2, clears busy and signals the battle's pending action, which is dropped unless paused. Each
     * call moves min(stepSize, remaining), so a count of 10 with a size of 4 gives moves of 4, 4
     * and 2.
     */
    public final void stepPath(boolean inFront, boolean inBack) {
        if (!(stepCounts[pathIndex] != 0 || pathIndex < stepCounts.length - 1)) {
            state = 2;

            beginAction();

            busy = false;
            if (Game.battle.pendingAction != null) {
                Game.battle.pendingAction.onSignal(0, 0, null);

                if (!Game.battle.pendingAction.paused) {
                    Game.battle.pendingAction = null;
                }
            }

            return;
        }

        if (state != 1) {
            state = 1;

            beginAction();
        }

        // Only one empty segment is skipped per call.
        if (stepCounts[pathIndex] == 0) {
            pathIndex++;
        }

        if (facing != directions[pathIndex]) {
            facing = directions[pathIndex];

            changeDirection();
        }

        int distance;
        if (stepCounts[pathIndex] > stepSizes[pathIndex]) {
            distance = stepSizes[pathIndex];
            stepCounts[pathIndex] -= stepSizes[pathIndex];
        } else {
            distance = stepCounts[pathIndex];
            stepCounts[pathIndex] = 0;
        }

        // A reversed segment moves backwards while the actor keeps facing the segment's direction.
        if (reversed[pathIndex]) {
            offsetTarget(this, facing, (0 - distance));
        } else {
            offsetTarget(this, facing, distance);
        }

        // A target outside 0..mapWidth by 0..mapHeight (bounds inclusive) is dropped, and the
        // actor stays put for this tick.
        if (targetX >= 0 && targetX <= Game.tileMap.mapWidth && targetY >= 0 && targetY <= Game.tileMap.mapHeight) {
            moveTowards(this, targetX, targetY, inFront, inBack);
        }
    }

    public final void advancePath(boolean inFront, boolean inBack) {
        int deltaX = Math.abs(posX - pathX[pathStep]);
        int deltaY = Math.abs(posY - pathY[pathStep]);
        // Within one speed step on both axes the actor snaps to the waypoint, which keeps coarse steps
        // from overshooting it.
        if (deltaX < speed && deltaY < speed) {
            targetX = pathX[pathStep];
            targetY = pathY[pathStep];
            deltaX = 0;
            deltaY = 0;
        }

        // At the final waypoint the runner is notified and the last entry of the caller's arrays
        // is zeroed; Java arrays are shared by reference, so the caller sees this.
        if (deltaX == 0 && deltaY == 0 && pathStep == pathX.length - 1) {
            moveTowards(this, targetX, targetY, inFront, false);
            pathRunner.onActorArrived();
            pathActive = false;
            pathRunner = null;
            pathX[pathStep] = 0;
            pathY[pathStep] = 0;
            state = 2;

            beginAction();

            return;
        }

        // At an intermediate waypoint the actor moves on to the next one and faces it, using the
        // same axis rule as startPathNow.
        if (deltaX == 0 && deltaY == 0) {
            moveTowards(this, targetX, targetY, inFront, false);
            pathStep++;
            if (Math.abs(posX - pathX[pathStep]) == 0) {
                if (posY - pathY[pathStep] < 0) {
                    facing = 1;
                } else {
                    facing = 0;
                }

                changeDirection();
            } else {
                if (posX - pathX[pathStep] > 0) {
                    facing = 2;
                } else {
                    facing = 3;
                }

                changeDirection();
            }
        } else {
            // When moving horizontally and within one speed step of the waypoint's x, x snaps to
            // it and the actor turns vertically toward the waypoint's y. The vertical branch below
            // mirrors this.
            if (facing == 2 || facing == 3) {
                if (deltaX < speed) {
                    targetX = pathX[pathStep];
                    moveTowards(this, targetX, targetY, inFront, false);
                    if (posY > pathY[pathStep]) {
                        facing = 0;
                    } else {
                        facing = 1;
                    }

                    changeDirection();
                    return;
                }
            } else if (deltaY < speed) {
                targetY = pathY[pathStep];
                moveTowards(this, targetX, targetY, inFront, false);
                if (posX > pathX[pathStep]) {
                    facing = 2;
                } else {
                    facing = 3;
                }

                changeDirection();
                return;
            }

            // Otherwise advance one speed-sized step along the current facing.
            offsetTarget(this, facing, speed);
            moveTowards(this, targetX, targetY, inFront, false);
        }
    }

    /**
     * advancePath always passes inBack as false, so waypoint walking reaches only frontLayer or
     * mainLayer.
     */
    private static void moveTowards(Actor actor, int x, int y, boolean inFront, boolean inBack) {
        // Actors on the upper layer always go through frontLayer, whatever the flags say.
        if (actor.isOnUpperLayer()) {
            Game.frontLayer.reschedule(actor, x, y);
            return;
        }
        if (inFront) {
            Game.frontLayer.reschedule(actor, x, y);
        } else if (inBack) {
            Game.backLayer.reschedule(actor, x, y);
        } else {
            Game.mainLayer.reschedule(actor, x, y);
        }
    }

    /**
     * The target is always rebuilt from this actor's own position, so callers pass this as actor.
     * Example: at (100,50), facing 3, distance 8, carried by an owner with facing 0 and speed 4
     * gives a target of (108,46). An unknown direction applies only the carrier shift.
     */
    public final void offsetTarget(Actor actor, int direction, int distance) {
        targetX = posX;
        targetY = posY;
        int offsetX = 0;
        int offsetY = 0;

        // Followers are additionally shifted one step along their owner's facing
        if (actor.isCarried() && !actor.carrier.invincible) {
            int step = carrier.speed;
            int ownerDirection;
            if ((ownerDirection = carrier.facing) == 0) {
                offsetY = -step;
            } else if (ownerDirection == 2) {
                offsetX = -step;
            } else if (ownerDirection == 3) {
                offsetX = step;
            } else if (ownerDirection == 1) {
                offsetY = step;
            }
        }

        switch (direction) {
            case 0:
                targetY -= distance;
                break;

            case 1:
                targetY += distance;
                break;

            case 2:
                targetX -= distance;
                break;

            case 3:
                targetX += distance;
                break;
        }

        targetX += offsetX;
        targetY += offsetY;
    }

    void selectAnimator() {
    }

    /**
     * fullReset reloads the sprite data through the registry using animator.resourceId. The frame
     * is then taken from the animator for the current facing, and reset may swap in a queued
     * animation.
     */
    void refreshFrame(boolean fullReset) {
        if (fullReset) {
            ActorRegistry.getInstance().loadSprite(animator.resourceId, this);
        }

        frameIndex = animator.actionAt(facing, 0);
        frameCounter = 0;

        reset();
    }

    public void paint(Graphics graphics, int cameraX, int cameraY) {
        drawSelf(graphics, cameraX, cameraY);
    }

    /**
     * selectAnimator runs first so that subclasses can pick the animator; it must be non-null
     * afterwards, because refreshFrame and applyFrameEvent dereference it.
     */
    void beginAction() {
        drawnFrame = -1;

        selectAnimator();
        refreshFrame(true);

        restart();

        animator.applyFrameEvent(this);
    }

    void changeDirection() {
        refreshFrame(false);

        animator.applyFrameEvent(this);
    }

    public void onHitBy(Actor other) {
    }

    public final void setHome(int x, int y) {
        homeX = x;
        homeY = y;
    }

    /**
     * Only vertical distance is compared, with a limit of 24. Outside combat the other's homeY is
     * used, and a carried actor uses its carrier's posY instead. Example: posY 100 against 120
     * gives 20, which is in range.
     */
    public boolean isInRange(Actor other) {
        if (Game.hero.inSuper) {
            return true;
        }

        int compareY = other.posY;

        if (!Game.battle.inCombat) {
            compareY = other.homeY;
        }
        if (other.isCarried()) {
            compareY = other.carrier.posY;
        }

        int deltaY;
        if ((deltaY = Math.abs(posY - compareY)) <= 24) {
            return true;
        }
        return false;
    }

    /**
     * Health is clamped at 0, so overkill damage is discarded.
     */
    public void loseHealth(int damage) {
        health -= damage;
        if (health < 0) {
            health = 0;
        }
    }

    public void heal(int amount) {
        health += amount;
        if (health >= maxHealth) {
            health = maxHealth;
        }
    }

    public void gainRage(int amount) {
        if (!Game.battle.session.rageEnabled) {
            return;
        }

        if (Game.hero.inSuper) {
            return;
        }

        rage += amount;

        // Rage is capped at 50 and does not grow while inSuper is set or rage is turned off.
        if (rage >= 50) {
            rage = 50;
        }
    }

    public void onHitLanded() {
    }

    /**
     * The effect lapses once Clock.now has advanced effectDuration past effectStart; the
     * comparison is >=, so a duration of 0 ends it on the first tick.
     */
    public final void tickEffect() {
        if (!effectActive) {
            return;
        }

        if (Clock.now - effectStart >= effectDuration) {
            effectActive = false;

            effectStart = 0;
            effectDuration = 0;
        }
    }

    public void onStatus(int status) {
    }
}
