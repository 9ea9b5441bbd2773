/*
 * A Controller sets up each projectile through init and place; each act call then moves it,
 * resolves a hit when a homing shot reaches its aim point, and ends it when a flying shot leaves
 * the 240x320 view or its lifetime runs out, while update advances the animation and passes frame
 * effects to the battle. An ending plays the Controller's burst animation when it is non-empty,
 * and onReset kills the projectile once that finishes; otherwise alive is cleared at once. A
 * listener gets one onSignal and is then dropped.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A projectile entity whose movement comes from its Controller: pinned to the screen centre,
 * attached to its target, homing onto a target, or stepping straight along one of four diagonal
 * directions.
 */
public final class Projectile extends Actor {

	boolean moving;
	/**
	 * Clock.ticks value that the lifetime and the wobble phase are measured from.
	 */
	long startTick;
	boolean expired;
	boolean persistent;
	Actor target;
	Controller config;
	/**
	 * Per-move distance on each axis; the homing code changes these for one move and restores them
	 * unless the move lands on the aim point.
	 */
	private int stepX;
	private int stepY;
	/**
	 * Extra x distance added while wobbling; it grows by one each wobbling tick.
	 */
	private int wobble;
	private int wobbleSide;
	/**
	 * Ticks after startTick that a pathType 1 homing flight wobbles before it steers at the
	 * target.
	 */
	private int wobbleTicks;
	/**
	 * Chooses which facing table act uses for straight flight and whether clampSteps reorders the
	 * steps.
	 */
	boolean mirrored;
	Actor shooter;
	/** Fired by a unit hostile to the hero: hits the hero and spares that side. */
	boolean hostile;
	boolean lingering;
	boolean extraFlag;
	/**
	 * Scratch rectangle shared by all projectiles for target hit boxes, filled and read within a
	 * single act call.
	 */
	private static Rect tmpBox = new Rect();

	/**
	 * The wobble lasts one tick per 80 pixels of horizontal gap to the target plus one, capped at
	 * 3, and 3 with no target: a gap of 100 gives 2. For a non-negative random draw both steps
	 * start at 6 to 8, wobble at 2 to 4, and wobbleSide picks the y direction.
	 */
	public final void initFlight() {
		if (this.target == null) {
			this.wobbleTicks = 3;
		} else {
			this.wobbleTicks = 1 + Math.abs(this.posX - this.target.posX) / 80;
		}
		if (this.wobbleTicks > 3) {
			this.wobbleTicks = 3;
		}
		this.stepX = this.stepY = Game.randomInt(0, 1000) % 3 + 6;
		this.wobble = Game.randomInt(0, 1000) % 3 + 2;
		this.wobbleSide = Game.randomInt(0, 1000) & 1;
	}

	public Projectile() {
		this.kind = 2;
		this.mirrored = true;
	}

	/**
	 * The steps come from the first speed value of the direction 0 and direction 2 flight actions.
	 */
	public final void init(Controller controller) {
		this.config = controller;
		this.stepX = controller.flightAnimation.firstFrameValue(0);
		this.stepY = controller.flightAnimation.firstFrameValue(2);
		this.animator = controller.flightAnimation;
		// Path type 2 keeps the projectile alive through expire and skips the expiry move.
		if (controller.pathType == 2) {
			this.persistent = true;
		}
		this.moving = controller.flying;
	}

	/**
	 * Places the projectile at its spawn point. 120 and 160 are half of the 240x320 screen bounds
	 * used in act.
	 */
	public final void place(Sprite sprite) {
		// A screen-wide projectile sits at the view centre, found by adding the camera offset; an
		// onTarget one sits 2 below the target's posY, which needs target set.
		if (this.config.screenWide) {
			int screenX = 120 + Game.battle.cameraX;
			int screenY = 160 + Game.battle.cameraY;
			Game.frontLayer.reschedule(this, screenX, screenY);
			return;
		}
		if (this.config.onTarget) {
			int targetX = this.target.posX;

			int targetY = this.target.posY + 2;
			Game.frontLayer.reschedule(this, targetX, targetY);
			return;
		}
		Game.frontLayer.reschedule(this, sprite.posX, sprite.posY);
		// Flying shots that are not aimed start with facing 1.
		if (!this.config.aimed && this.config.flying) {
			this.facing = 1;
		}
	}

	/**
	 * Only a shooter of kind 3 can crit, with a chance in percent of crit[slot + 1] / 5 + 10, so a
	 * crit of 100 gives 30. A crit is marked by setting the sign bit, which makes the result
	 * negative while its other bits still hold power.
	 */
	final int computeDamage() {
		if (this.power == 0) {
			return 0;
		}
		int result = this.power;
		if (this.shooter != null && this.shooter.kind == 3) {
			int roleIndex = Game.hero.companionSlotOf(((Unit) this.shooter).unitType.id);
			if (Game.randomInt(0, 100) < Game.hero.crit[roleIndex + 1] / 5 + 10) {
				result |= Integer.MIN_VALUE;
			}
		}
		return result;
	}

	public final void paint(Graphics g, int x, int y) {
		drawSelf(g, x, y);
	}

	/**
	 * Restarts the current action at its first frame, with lastFrame as the index of its final
	 * frame.
	 */
	public final void reset() {
		this.subFrame = 0;
		this.tick = 0;
		this.lastFrame = this.frames.getFrameCount(this.frameIndex) - 1;
		loadFrameDuration();
	}

	/**
	 * State 7 marks a bursting projectile, which act then leaves alone until onReset ends it.
	 */
	private void finishIfNoBurst() {
		if (this.config.burstAnimation != null && !this.config.burstAnimation.isEmpty()) {
			this.state = 7;
			this.animator = this.config.burstAnimation;
			beginAction();
		} else {
			this.alive = false;
		}
	}

	/**
	 * Every path returns false. Type 19 with a target spawns a non-respawning summoned unit 2
	 * below the target's posY, carrying the projectile's power, facing and shooter; since expired
	 * is only set after the screenWide, persistent and lingering checks, those projectiles spawn
	 * it again on each call.
	 */
	public final boolean expire() {
		if (this.expired) {
			return false;
		}
		if (this.config.typeId == 19 && this.target != null) {
			SpriteData target = new SpriteData();
			Unit unit = new Unit();
			target.load("role20.dat");
			target.id = 20;
			unit.setRespawns(false);
			unit.unitType = target;
			unit.label = "skill18" + Game.randomInt(0, 1000);
			unit.facing = this.facing;
			unit.power = this.power;
			unit.target = this.target;
			unit.summoner = this.shooter;
			unit.posX = this.target.posX;
			unit.posY = this.target.posY + 2;
			unit.state = 2;
			unit.isSummoned = true;
			unit.beginAction();
			unit.changeDirection();
			unit.moveTo(unit.posX, unit.posY);
			SceneObjects.getInstance().addActor(unit);
		}
		if (this.config.screenWide) {
			return false;
		}
		// Persistent or lingering projectiles never become expired here, so act never bursts
		// them.
		if (this.persistent || this.lingering) {
			return false;
		}
		this.expired = true;
		if (this.config.onTarget) {
			return false;
		}
		Game.frontLayer.reschedule(this, this.posX, this.posY);
		return false;
	}

	/**
	 * Once the burst animation finishes the projectile dies. Stepping forward calls reset before
	 * applyFrameEvent, so the speed comes from frame 0 of the next step; on the last step the
	 * speed is read first, from the frame just shown.
	 */
	final void onReset() {
		if (this.animator == this.config.burstAnimation) {
			this.alive = false;
			return;
		}
		if (this.frameCounter < this.animator.stepCount - 1) {
			// advance to the next step of the animation
			this.frameCounter++;
			this.frameIndex = this.animator.actionAt(this.facing, this.frameCounter);
			reset();
			this.animator.applyFrameEvent(this);
		} else {
			// last step reached
			this.animator.applyFrameEvent(this);
			reset();
			super.onReset();
		}
	}

	/**
	 * Paused while the battle is busy or a message box is open, but only when the hero is in
	 * battle form. Effects are looked up only when advance moves to a new frame; a frame past the
	 * step's effects yields 0, which still passes the check.
	 */
	public final void update() {
		if ((Game.battle.busy || Game.battle.messageBox.isOpen()) && Game.hero.inBattleForm()) {
			return;
		}
		int previousFrame = this.subFrame;
		advance();
		if (this.subFrame == previousFrame) {
			return;
		}
		int effect = this.animator.frameEffect(this.frameCounter, this.subFrame);
		if (effect >= 0) {
			Game.battle.setEffect(effect);
		}
	}

	public final void requeue() {
		Game.frontLayer.reschedule(this, this.posX, this.posY);
	}

	public final void act() {
		if (!this.alive) {
			return;
		}
		if (this.state == 7) {
			return;
		}
		// An expired projectile bursts if it can; otherwise with a hitEffect it is killed, but
		// without returning, so it still moves and checks its lifetime in this call.
		if (this.expired && this.state != 7) {
			if (this.config.burstAnimation != null && !this.config.burstAnimation.isEmpty()) {
				this.state = 7;
				this.animator = this.config.burstAnimation;
				beginAction();
				return;
			}
			if (this.config.hitEffect != null) {
				this.alive = false;
			}
		}
		int screenX = this.posX - Game.battle.cameraX;
		int screenY = this.posY - Game.battle.cameraY;
		// Only flying, non-screen-wide projectiles die on leaving the view, and the listener then
		// gets screenY.
		if (this.config.flying && (!this.config.screenWide && (screenX < 0 || screenX > 240 || screenY < 0 || screenY > 320))) {
			this.alive = false;
			if (this.listener != null) {
				this.listener.onSignal(screenY, this.facing, this.label);
				this.listener = null;
			}
			return;
		}
		Projectile self = this;
		// Steps are normalised on every call before any movement.
		clampSteps();
		int offsetX = 0;
		int offsetY = 0;
		if (self.config.homing) {
			if (self.config.pathType == 1) {
				int wobbleStep = self.wobble;
				Projectile proj = self;
				// A lost target, whether null, bursting in state 7 or out of hit points, ends the
				// flight where the projectile is.
				if (proj.target == null || proj.target.state == 7 || proj.target.hitPoints <= 0) {
					Game.frontLayer.reschedule(proj, proj.posX, proj.posY);
					proj.finishIfNoBurst();
				} else {
					Actor victim = proj.target;
					victim.getHitBox(tmpBox);
					int targetX = victim.posX;
					// The aim point is half the hit box height above the target's posY.
					int targetY = victim.posY - (tmpBox.height() >> 1);
					int originalStepX = proj.stepX;
					int originalStepY = proj.stepY;
					int deltaX = targetX > proj.posX ? targetX - proj.posX : proj.posX - targetX;
					int deltaY = targetY > proj.posY ? targetY - proj.posY : proj.posY - targetY;
					int moveDeltaX;
					int moveDeltaY;
					// Steering scales the smaller step so the path points at the aim point: gaps
					// 30 and 10 with steps 6 and 6 make stepY 10 * 6 / 30 = 2. An axis within one
					// step snaps to the aim coordinate.
					if (Clock.ticks - proj.startTick >= proj.wobbleTicks) {
						if (deltaX < deltaY) {
							proj.stepX = deltaX * proj.stepY / deltaY;
						} else if (deltaX > deltaY) {
							proj.stepY = deltaY * proj.stepX / deltaX;
						} else if (deltaX == 0) {
							proj.stepX = 0;
							proj.stepY = 0;
						}
						if (deltaX > proj.stepX) {
							moveDeltaX = targetX > proj.posX ? proj.stepX : -proj.stepX;
							moveDeltaX += proj.posX;
						} else {
							moveDeltaX = targetX;
						}
						if (deltaY > proj.stepY) {
							moveDeltaY = targetY > proj.posY ? proj.stepY : -proj.stepY;
							moveDeltaY += proj.posY;
						} else {
							moveDeltaY = targetY;
						}
					} else {
						// wobbling start of the flight
						proj.stepX = proj.stepY * (proj.stepX + wobbleStep) / proj.stepY;
						proj.stepY = proj.wobbleSide == 0 ? proj.stepY : -proj.stepY;
						moveDeltaX = proj.posX + (targetX > proj.posX ? proj.stepX : -proj.stepX);
						moveDeltaY = proj.posY + proj.stepY;
						proj.wobble++;
						if (Clock.ticks - proj.startTick == proj.wobbleTicks - 1) {
							originalStepX = proj.config.flightAnimation.firstFrameValue(2);
						}
					}
					// Arrival needs both coordinates on the aim point; otherwise the steps are
					// restored so the scaling applies to this move only.
					if (moveDeltaX != targetX || moveDeltaY != targetY) {
						proj.stepX = originalStepX;
						proj.stepY = originalStepY;
						Game.frontLayer.reschedule(proj, moveDeltaX, moveDeltaY);
					} else {
						// Outside a script, a kind 0 target is hit through the hero's
						// takeRangedHit unless the hero is invincible, and other targets through
						// onHitBy when not in state 7; under a script the listener is signalled
						// once instead.
						if (Game.battle.scriptOwner == null) {
							if (proj.target.kind != 0 || Game.hero.invincible) {
								if (((Unit) proj.target).state != 7) {
									proj.target.onHitBy(proj);
								}
							} else {
								Game.hero.takeRangedHit(proj);
							}
						} else if (proj.listener != null) {
							proj.listener.onSignal(deltaY, proj.facing, proj.label);
							proj.listener = null;
						}
						Game.frontLayer.reschedule(proj, moveDeltaX, moveDeltaY);
						proj.finishIfNoBurst();
					}
				}
			} else {
				// Other homing path types steer the same way but skip the wobble phase.
				Projectile proj = self;
				if (proj.target == null || proj.target.state == 7 || proj.target.hitPoints <= 0) {
					Game.frontLayer.reschedule(proj, proj.posX, proj.posY);
					proj.finishIfNoBurst();
				} else {
					Actor victim = proj.target;
					victim.getHitBox(tmpBox);
					int targetX = victim.posX;
					int targetY = victim.posY - (tmpBox.height() >> 1);
					int originalStepX = proj.stepX;
					int originalStepY = proj.stepY;
					int deltaX = targetX > proj.posX ? targetX - proj.posX : proj.posX - targetX;
					int deltaY = targetY > proj.posY ? targetY - proj.posY : proj.posY - targetY;
					int moveDeltaX;
					int moveDeltaY;
					if (deltaX < deltaY) {
						proj.stepX = deltaX * proj.stepY / deltaY;
					} else if (deltaX > deltaY) {
						proj.stepY = deltaY * proj.stepX / deltaX;
					} else if (deltaX == 0) {
						proj.stepX = 0;
						proj.stepY = 0;
					}
					if (deltaX > proj.stepX) {
						moveDeltaX = targetX > proj.posX ? proj.stepX : -proj.stepX;
						moveDeltaX += proj.posX;
					} else {
						moveDeltaX = targetX;
					}
					if (deltaY > proj.stepY) {
						moveDeltaY = targetY > proj.posY ? proj.stepY : -proj.stepY;
						moveDeltaY += proj.posY;
					} else {
						moveDeltaY = targetY;
					}
					if (moveDeltaX != targetX || moveDeltaY != targetY) {
						proj.stepX = originalStepX;
						proj.stepY = originalStepY;
						Game.frontLayer.reschedule(proj, moveDeltaX, moveDeltaY);
					} else {
						if (Game.battle.scriptOwner == null) {
							if (proj.target.kind != 0 || Game.hero.invincible) {
								if (((Unit) proj.target).state != 7) {
									proj.target.onHitBy(proj);
								}
							} else {
								Game.hero.takeRangedHit(proj);
							}
						} else if (proj.listener != null) {
							proj.listener.onSignal(deltaY, proj.facing, proj.label);
							proj.listener = null;
						}
						Game.frontLayer.reschedule(proj, moveDeltaX, moveDeltaY);
						proj.finishIfNoBurst();
					}
				}
			}
		} else {
			// Straight flight moves by both steps each call with signs set by facing: mirrored
			// facings 0 to 3 give (+x, -y), (+x, +y), (-x, +y), (+x, +y), unmirrored give (-x,
			// -y), (+x, +y), (-x, +y), (+x, -y), and any other facing stays put.
			if (self.mirrored) {
				switch (self.facing) {
					case 0:
						offsetY = 0 - self.stepY;
						offsetX = 0 + self.stepX;
						break;
					case 1:
						offsetY = 0 + self.stepY;
						offsetX = 0 + self.stepX;
						break;
					case 2:
						offsetX = 0 - self.stepX;
						offsetY = 0 + self.stepY;
						break;
					case 3:
						offsetX = 0 + self.stepX;
						offsetY = 0 + self.stepY;
						break;
				}
			} else {
				switch (self.facing) {
					case 0:
						offsetX = 0 - self.stepX;
						offsetY = 0 - self.stepY;
						break;
					case 1:
						offsetX = 0 + self.stepX;
						offsetY = 0 + self.stepY;
						break;
					case 2:
						offsetX = 0 - self.stepX;
						offsetY = 0 + self.stepY;
						break;
					case 3:
						offsetX = 0 + self.stepX;
						offsetY = 0 - self.stepY;
						break;
				}
			}
			self.targetX = self.posX + offsetX;
			self.targetY = self.posY + offsetY;
			Game.frontLayer.reschedule(self, self.targetX, self.targetY);
		}
		// The alive check keeps a projectile that already died in this call from signalling its
		// listener a second time.
		if (Clock.ticks - this.startTick >= this.config.lifetime && this.alive) {
			this.alive = false;
			if (this.listener != null) {
				this.listener.onSignal(0, 0, null);
				this.listener = null;
			}
		}
	}

	/**
	 * With mirrored set, facings 0 and 1 put the smaller step on x and 2 and 3 put it on y: steps
	 * 8 and 3 become 3 and 8 for facing 1 and stay 8 and 3 for facing 2. Homing shots then copy a
	 * zero step from the other axis, so 0 and 5 become 5 and 5.
	 */
	private void clampSteps() {
		int oldX = this.stepX;
		int oldY = this.stepY;
		if (this.mirrored) {
			switch (this.facing) {
				case 0:
				case 1: {
					this.stepX = oldX > oldY ? oldY : oldX;
					this.stepY = oldX < oldY ? oldY : oldX;
					break;
				}
				case 2:
				case 3: {
					this.stepX = oldX < oldY ? oldY : oldX;
					this.stepY = oldX > oldY ? oldY : oldX;
				}
			}
		}
		if (this.config.homing) {
			this.stepX = this.stepX == 0 ? this.stepY : this.stepX;
			this.stepY = this.stepY == 0 ? this.stepX : this.stepY;
		}
	}

	/**
	 * Applies only to flying, aimed, non-homing shots and needs target set; zero gaps count as 1
	 * so the scaling never divides by zero. Equal nonzero steps turn mirroring off and take the
	 * facing from the gap's signs; otherwise mirroring stays on and clampSteps runs, except that
	 * two zero steps return untouched.
	 */
	public final void updateDirection() {
		if (!this.config.flying || this.config.homing || !this.config.aimed) {
			return;
		}
		int dx = this.target.posX - this.posX;
		int dy = this.target.posY - this.posY;
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);
		if (adx == 0) {
			++adx;
		}
		if (ady == 0) {
			++ady;
		}
		this.mirrored = true;
		if (this.stepX == this.stepY) {
			if (this.stepX == 0) {
				return;
			}
			this.mirrored = false;
		}
		if (this.mirrored) {
			clampSteps();
			return;
		}
		// A zero gap on either axis falls through to facing 1.
		if (dx < 0 && dy < 0) {
			this.setDirection(0);
		} else if (dx < 0 && dy > 0) {
			this.setDirection(2);
		} else if (dx > 0 && dy < 0) {
			this.setDirection(3);
		} else {
			this.setDirection(1);
		}
		// The step on the longer axis is scaled up to the gap ratio: steps 4 and 4 with gaps 30
		// and 10 give stepX 30 * 4 / 10 = 12.
		if (adx > ady) {
			this.stepX = adx * this.stepY / ady;
		} else {
			this.stepY = ady * this.stepX / adx;
		}
	}

	/**
	 * Switches to step 0's action for the new facing after reloading the sprite for the animator's
	 * resource.
	 */
	public final void setDirection(int dir) {
		this.facing = dir;
		ActorRegistry.getInstance().loadSprite(this.animator.resourceId, this);
		this.frameIndex = this.animator.actionAt(this.facing, 0);
		reset();
	}

	/**
	 * Shows the given action of the flight animation's sprite.
	 */
	final void setAction(short action) {
		ActorRegistry.getInstance().loadSprite(this.animator.resourceId, this);
		this.frameIndex = action;
		reset();
	}

	/**
	 * Rage from this projectile goes to its shooter when there is one.
	 */
	public final void gainRage(int value) {
		if (this.shooter != null) {
			this.shooter.gainRage(value);
			return;
		}
		super.gainRage(value);
	}

	/**
	 * A screen-wide projectile whose frame has no attack bounds falls back to the fixed bounds
	 * -160, -160, 160, 160.
	 */
	public final void getAttackBox(Rect box) {
		this.frames.getAttackBounds(this.frameIndex, this.subFrame, box);
		if (this.config.screenWide && box.isEmpty()) {
			box.set(-160, -160, 160, 160);
		}
	}

	/**
	 * Only shooters of kind 3 or 0 are told of a landed hit.
	 */
	public final void onHitLanded() {
		if (this.shooter == null) {
			return;
		}
		if (this.shooter.kind != 3 && this.shooter.kind != 0) {
			return;
		}
		this.shooter.onHitLanded();
	}

}
