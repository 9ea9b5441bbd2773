package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A projectile entity whose movement comes from its Controller: pinned to the screen centre,
 * attached to its target, homing onto a target, or stepping straight along one of four diagonal
 * directions.
 */
public final class Projectile extends Entity {

	boolean moving;
	boolean alive = true;
	long startTick;
	boolean expired;
	boolean persistent;
	Entity target;
	Controller config;
	private int stepX;
	private int stepY;
	private int wobble;
	private int wobbleSide;
	private int wobbleTicks;
	private boolean mirrored;
	Entity owner;
	private static Rect tmpBox = new Rect();

	/**
	 * Picks how many ticks the homing flight wobbles before it aims. With no target that is 3,
	 * otherwise one tick per 80 pixels of horizontal distance plus one, capped at 3; a gap of 170
	 * gives 1 + 2 = 3.
	 */
	public final void initFlight() {
		if (this.target == null) {
			this.wobbleTicks = 3;
		} else {
			this.wobbleTicks = 1 + Math.abs(this.x - this.target.x) / 80;
		}
		if (this.wobbleTicks > 3) {
			this.wobbleTicks = 3;
		}
		// Both steps start equal, at 6, 7 or 8 pixels per tick.
		this.stepX = this.stepY = Game.randomInt(0, 1000) % 3 + 6;
		this.wobble = Game.randomInt(0, 1000) % 3 + 2;
		this.wobbleSide = Game.randomInt(0, 1000) & 1;
	}

	public Projectile() {
		this.kind = 2;
		this.mirrored = true;
	}

	/**
	 * Step sizes come from the first frame value of directions 0 and 2; a missing entry gives a
	 * step of 0.
	 */
	public final void init(Controller controller) {
		this.config = controller;
		this.stepX = controller.startItems.firstFrameValue(0);
		this.stepY = controller.startItems.firstFrameValue(2);
		this.animation = controller.startItems;
		// Path type 2 keeps the projectile alive through checkExpired and skips the expiry move.
		if (controller.hp == 2) {
			this.persistent = true;
		}
		this.moving = controller.removable;
	}

	/**
	 * Places the projectile at its spawn point. 120 and 160 are half of the 240x320 screen bounds
	 * used in onEnter.
	 */
	public final void move(Actor sprite) {
		if (this.config.visible) {
			int screenX = 120 + Game.scene.cameraX;
			int screenY = 160 + Game.scene.cameraY;
			Game.mapCache.resolveMove(this, screenX, screenY);
			return;
		}
		if (this.config.solid) {
			int targetX = this.target.x;

			int targetY = this.target.y + 2;
			Game.mapCache.resolveMove(this, targetX, targetY);
			return;
		}
		Game.mapCache.resolveMove(this, sprite.x, sprite.y);
		if (!this.config.usable && this.config.removable) {
			this.direction = 1;
		}
	}

	/**
	 * A crit sets the sign bit, so the result goes negative while the low 31 bits still hold the
	 * power. Callers must mask that bit off before using the amount.
	 */
	final int computeDamage() {
		if (this.power == 0) {
			return 0;
		}
		int result = this.power;
		if (this.owner != null && this.owner.kind == 3) {
			int roleIndex = Game.player.indexOfRole(((Unit) this.owner).role.roleId);
			// Crit chance in percent is stat/5 + 10; a stat of 50 gives 20 out of 100. Only owners
			// of kind 3 roll, and the owner must be a Unit.
			if (Game.randomInt(0, 100) < Game.player.stats[roleIndex + 1] / 5 + 10) {
				result |= -2147483648;
			}
		}
		return result;
	}

	public final void paint(Graphics g, int x, int y) {
		drawSelf(g, x, y);
	}

	public final void reset() {
		this.frame = 0;
		this.frameTimer = 0;
		this.lastFrame = this.sprite.frameCount(this.action) - 1;
		refreshFrame();
	}

	/**
	 * With a non-empty burst animation the projectile switches to state 7 and stays alive until
	 * that animation ends. Otherwise it dies at once.
	 */
	private void finishIfNoBurst() {
		if (this.config.endItems != null && !this.config.endItems.isEmpty()) {
			this.state = 7;
			this.animation = this.config.endItems;
			restartAnimation();
		} else {
			this.alive = false;
		}
	}

	/**
	 * Always returns false. Its work is side effects: it may summon a unit and it marks the
	 * projectile expired. It runs once, since later calls return at the expired check.
	 */
	public final boolean checkExpired() {
		if (this.expired) {
			return false;
		}
		// Config 19 drops a summoned role-20 unit on the target, carrying this projectile's power,
		// owner and target.
		if (this.config.typeId == 19 && this.target != null) {
			SpriteData target = new SpriteData();
			Unit unit = new Unit();
			target.load("role20.dat");
			target.roleId = 20;
			unit.setEnabled(false);
			unit.role = target;
			unit.name = "skill18" + Game.randomInt(0, 1000);
			unit.direction = this.direction;
			unit.power = this.power;
			unit.target = this.target;
			unit.owner = this.owner;
			unit.x = this.target.x;
			unit.y = this.target.y + 2;
			unit.state = 2;
			unit.summoned = true;
			unit.restartAnimation();
			unit.activate();
			unit.moveTo(unit.x, unit.y);
			Game.scene.entities.add(unit);
		}
		if (this.config.visible) {
			return false;
		}
		// Persistent or lingering projectiles never become expired here, so onEnter never bursts
		// them.
		if (this.persistent || this.lingering) {
			return false;
		}
		this.expired = true;
		if (this.config.solid) {
			return false;
		}
		Game.mapCache.resolveMove(this, this.x, this.y);
		return false;
	}

	final void onAnimationEnd() {
		// The end of the burst animation is the end of the projectile.
		if (this.animation == this.config.endItems) {
			this.alive = false;
			return;
		}
		if (this.step < this.animation.stepCount - 1) {
			// advance to the next step of the animation
			this.step++;
			this.action = this.animation.actionAt(this.direction, this.step);
			reset();
			this.animation.applyFrameEvent(this);
		} else {
			// last step reached
			this.animation.applyFrameEvent(this);
			reset();
			super.onAnimationEnd();
		}
	}

	public final void update() {
		// Frozen only when the scene is paused or a dialog is open and the player is locked as
		// well.
		if ((Game.scene.paused || Game.scene.dialog.isOpen()) && Game.player.isLocked()) {
			return;
		}
		int previousFrame = this.frame;
		tickFrame();
		// Frame effects fire once per frame change, not on every tick.
		if (this.frame == previousFrame) {
			return;
		}
		int effect = this.animation.frameEffect(this.step, this.frame);
		if (effect >= 0) {
			Game.scene.triggerEffect(effect);
		}
	}

	public final void onExit() {
		Game.mapCache.resolveMove(this, this.x, this.y);
	}

	/**
	 * Per-tick movement and hit check. Dead or bursting projectiles do nothing here.
	 */
	public final void onEnter() {
		if (!this.alive) {
			return;
		}
		if (this.state == 7) {
			return;
		}
		if (this.expired && this.state != 7) {
			if (this.config.endItems != null && !this.config.endItems.isEmpty()) {
				this.state = 7;
				this.animation = this.config.endItems;
				restartAnimation();
				return;
			}
			if (this.config.ranges != null) {
				this.alive = false;
			}
		}
		int screenX = this.x - Game.scene.cameraX;
		int screenY = this.y - Game.scene.cameraY;
		// Moving projectiles that leave the 240x320 view die. The listener is told and then
		// cleared, so it is notified at most once.
		if (this.config.removable && (!this.config.visible && (screenX < 0 || screenX > 240 || screenY < 0 || screenY > 320))) {
			this.alive = false;
			if (this.listener != null) {
				this.listener.onProjectileDone(screenY, this.direction, this.name);
				this.listener = null;
			}
			return;
		}
		Projectile self = this;
		// clampSteps also turns a zero step into the other step for homing shots, so the ratio
		// divisions below never divide by zero unless both steps are 0.
		clampSteps();
		int offsetX = 0;
		int offsetY = 0;
		if (self.config.stackable) {
			if (self.config.hp == 1) {
				int wobbleStep = self.wobble;
				Projectile proj = self;
				if (proj.target == null || proj.target.state == 7 || proj.target.hp <= 0) {
					Game.mapCache.resolveMove(proj, proj.x, proj.y);
					proj.finishIfNoBurst();
				} else {
					Entity victim = proj.target;
					victim.getBounds(tmpBox);
					int targetX = victim.x;
					int targetY = victim.y - (tmpBox.height() >> 1);
					int originalStepX = proj.stepX;
					int originalStepY = proj.stepY;
					int deltaX = targetX > proj.x ? targetX - proj.x : proj.x - targetX;
					int deltaY = targetY > proj.y ? targetY - proj.y : proj.y - targetY;
					int moveDeltaX;
					int moveDeltaY;
					// After the wobble ticks, the steps are scaled so the shot heads straight at
					// the target. With dx=30, dy=60 and stepY=8, stepX becomes 4.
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
							moveDeltaX = targetX > proj.x ? proj.stepX : -proj.stepX;
							moveDeltaX += proj.x;
						} else {
							moveDeltaX = targetX;
						}
						if (deltaY > proj.stepY) {
							moveDeltaY = targetY > proj.y ? proj.stepY : -proj.stepY;
							moveDeltaY += proj.y;
						} else {
							moveDeltaY = targetY;
						}
					} else {
						// wobbling start of the flight
						proj.stepX = proj.stepY * (proj.stepX + wobbleStep) / proj.stepY;
						proj.stepY = proj.wobbleSide == 0 ? proj.stepY : -proj.stepY;
						moveDeltaX = proj.x + (targetX > proj.x ? proj.stepX : -proj.stepX);
						moveDeltaY = proj.y + proj.stepY;
						proj.wobble++;
						if (Clock.ticks - proj.startTick == proj.wobbleTicks - 1) {
							originalStepX = proj.config.startItems.firstFrameValue(2);
						}
					}
					// Any axis short of the target means the shot keeps flying. The base steps are
					// restored because the scaled ones only apply to this tick.
					if (moveDeltaX != targetX || moveDeltaY != targetY) {
						proj.stepX = originalStepX;
						proj.stepY = originalStepY;
						Game.mapCache.resolveMove(proj, moveDeltaX, moveDeltaY);
					} else {
						// Hits are skipped while a script runs; the listener is told instead. A
						// target of kind 0 is the player, unless the player is invincible, in
						// which case it takes the generic hit path.
						if (Game.battle.scriptOwner == null) {
							if (proj.target.kind != 0 || Game.player.invincible) {
								if (((Unit) proj.target).state != 7) {
									proj.target.onProjectileHit(proj);
								}
							} else {
								Game.player.takeHit(proj);
							}
						} else if (proj.listener != null) {
							proj.listener.onProjectileDone(deltaY, proj.direction, proj.name);
							proj.listener = null;
						}
						Game.mapCache.resolveMove(proj, moveDeltaX, moveDeltaY);
						proj.finishIfNoBurst();
					}
				}
			} else {
				Projectile proj = self;
				if (proj.target == null || proj.target.state == 7 || proj.target.hp <= 0) {
					Game.mapCache.resolveMove(proj, proj.x, proj.y);
					proj.finishIfNoBurst();
				} else {
					Entity victim = proj.target;
					victim.getBounds(tmpBox);
					int targetX = victim.x;
					int targetY = victim.y - (tmpBox.height() >> 1);
					int originalStepX = proj.stepX;
					int originalStepY = proj.stepY;
					int deltaX = targetX > proj.x ? targetX - proj.x : proj.x - targetX;
					int deltaY = targetY > proj.y ? targetY - proj.y : proj.y - targetY;
					int moveDeltaX;
					int moveDeltaY;
					// Same aiming as the homing branch, but with no wobble phase.
					if (deltaX < deltaY) {
						proj.stepX = deltaX * proj.stepY / deltaY;
					} else if (deltaX > deltaY) {
						proj.stepY = deltaY * proj.stepX / deltaX;
					} else if (deltaX == 0) {
						proj.stepX = 0;
						proj.stepY = 0;
					}
					if (deltaX > proj.stepX) {
						moveDeltaX = targetX > proj.x ? proj.stepX : -proj.stepX;
						moveDeltaX += proj.x;
					} else {
						moveDeltaX = targetX;
					}
					if (deltaY > proj.stepY) {
						moveDeltaY = targetY > proj.y ? proj.stepY : -proj.stepY;
						moveDeltaY += proj.y;
					} else {
						moveDeltaY = targetY;
					}
					if (moveDeltaX != targetX || moveDeltaY != targetY) {
						proj.stepX = originalStepX;
						proj.stepY = originalStepY;
						Game.mapCache.resolveMove(proj, moveDeltaX, moveDeltaY);
					} else {
						if (Game.battle.scriptOwner == null) {
							if (proj.target.kind != 0 || Game.player.invincible) {
								if (((Unit) proj.target).state != 7) {
									proj.target.onProjectileHit(proj);
								}
							} else {
								Game.player.takeHit(proj);
							}
						} else if (proj.listener != null) {
							proj.listener.onProjectileDone(deltaY, proj.direction, proj.name);
							proj.listener = null;
						}
						Game.mapCache.resolveMove(proj, moveDeltaX, moveDeltaY);
						proj.finishIfNoBurst();
					}
				}
			}
		} else {
			// In mirrored mode, direction 0 moves up-right rather than up-left as in the
			// unmirrored table.
			if (self.mirrored) {
				switch (self.direction) {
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
				switch (self.direction) {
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
			self.nextX = self.x + offsetX;
			self.nextY = self.y + offsetY;
			Game.mapCache.resolveMove(self, self.nextX, self.nextY);
		}
		// The lifetime cap applies to every projectile that is still alive, whichever movement
		// branch ran.
		if (Clock.ticks - this.startTick >= this.config.rate && this.alive) {
			this.alive = false;
			if (this.listener != null) {
				this.listener.onProjectileDone(0, 0, null);
				this.listener = null;
			}
		}
	}

	/**
	 * For mirrored shots the larger step goes to Y in directions 0 and 1, and to X in directions 2
	 * and 3.
	 */
	private void clampSteps() {
		int oldX = this.stepX;
		int oldY = this.stepY;
		if (this.mirrored) {
			switch (this.direction) {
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
		if (this.config.stackable) {
			this.stepX = this.stepX == 0 ? this.stepY : this.stepX;
			this.stepY = this.stepY == 0 ? this.stepX : this.stepY;
		}
	}

	/**
	 * Aimed straight shots pick the diagonal toward the target. Both distances are made at least 1
	 * before they are used as divisors.
	 */
	public final void updateDirection() {
		if (!this.config.removable || this.config.stackable || !this.config.usable) {
			return;
		}
		int dx = this.target.x - this.x;
		int dy = this.target.y - this.y;
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);
		if (adx == 0) {
			++adx;
		}
		if (ady == 0) {
			++ady;
		}
		this.mirrored = true;
		// Equal non-zero steps switch to unmirrored mode with aimed scaling. Unequal steps stay
		// mirrored and are only clamped.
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
		if (dx < 0 && dy < 0) {
			this.setDirection(0);
		} else if (dx < 0 && dy > 0) {
			this.setDirection(2);
		} else if (dx > 0 && dy < 0) {
			this.setDirection(3);
		} else {
			this.setDirection(1);
		}
		// Scales the minor-axis step by the distance ratio; adx=90, ady=30 and stepY=6 give
		// stepX=18.
		if (adx > ady) {
			this.stepX = adx * this.stepY / ady;
		} else {
			this.stepY = ady * this.stepX / adx;
		}
	}

	/**
	 * Re-attaches the animation resource and restarts at step 0 of the new direction.
	 */
	public final void setDirection(int dir) {
		this.direction = dir;
		Projectile self = this;
		Projectile proj = self;
		ActorRegistry.getInstance().loadSprite(proj.animation.resourceId, proj);
		proj.action = proj.animation.actionAt(proj.direction, 0);
		proj.reset();
	}

	public final void handleEvent(int value) {
		if (this.owner != null) {
			this.owner.handleEvent(value);
			return;
		}
		super.handleEvent(value);
	}

	/**
	 * Screen-centred projectiles with no frame box get a 320-pixel square, so they can still
	 * overlap.
	 */
	public final void getFrameBox(Rect box) {
		this.sprite.getFrameBox(this.action, this.frame, box);
		if (this.config.visible && !box.isSet()) {
			box.set(-160, -160, 160, 160);
		}
	}

	public final void onStart() {
		if (this.owner == null) {
			return;
		}
		if (this.owner.kind != 3 && this.owner.kind != 0) {
			return;
		}
		this.owner.onStart();
	}

}
