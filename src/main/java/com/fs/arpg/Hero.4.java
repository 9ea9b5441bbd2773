package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {

	Sprite owner3;
	private int animFrame;
	public int level;
	public short[] itemIds = new short[75];
	public int activeSlot = -1;
	public Unit selectedUnit;
	public boolean facingRight;
	private Controller arrowAsset = new Controller();
	private SpriteData attackAsset = new SpriteData();
	public Controller controller;
	boolean dashing;
	private boolean inBattle;
	boolean grounded;
	private int[] levelCaps = {1, 2, 3, 4, 5};
	public static final String[] labels = {"\u8fea\u8bfa", "\u72c4\u5b89\u5a1c", "\u9732\u9732", "\u8c79\u738b",
			"\u5a01\u5c14"};
	private int[] levels = new int[5];
	long[] expProgress = new long[5];
	private int[] roleCounters = new int[5];
	private int[] roleTotals = new int[5];
	Skill[][] equipment = new Skill[5][6];
	int[] roleOrder = new int[5];
	int[] chainIndices = new int[30];
	private int comboTimer;
	private byte flags = 0;
	Unit[] companions = new Unit[4];
	private int[] companionStates = new int[4];
	private boolean autoAttack;
	public int mode = 0;
	public boolean isReady = true;
	private Cell[][] cells;
	Stage[] effectsArr;
	private Stage animator2;
	boolean dead;
	boolean hitFlag;
	boolean dodgeFlag;
	public SkillEffect deathEffect;
	public SkillEffect menu;
	Skill selectedSkill;
	private SceneObjects collisionChecker = null;
	private SpriteRegistry configTable;
	private int healCooldown;
	private int missTimer;
	private int[] attackBaseTable = {25, 35, 40, 50, 30};
	private int[] attackGrowth = {30, 28, 30, 40, 32};
	private int[] baseDamage2 = {5, 4, 5, 3, 6};
	private int[] hitCap = {40, 43, 42, 45, 38};
	private final int[] hpCaps = {200, 236, 254, 221, 218}, mpCaps = {272, 287, 287, 275, 272};
	private boolean moveFlag;
	private int comboCounter = 0;
	public int[] hitCounts2 = new int[skillNames.length];
	private byte[] effectTypes = {107, 10, 3, 9, 0, 26, 10, 106, 12, 42, 3, 58, 106, 10, 5, 2, 26, 10, 106, 10, 13, 4, 26, 58,
			106, 2, 10, 58, 1, 10};
	final int[] indexTable = {2, 10, 15, 20, 30, 40, 0, 10, 24, 32, 38, 41, 0, 0, 0, 12, 18, 22, 8, 12, 23, 26, 37, 42, 5, 15,
			25, 30, 35, 40};
	private short[] damageTable = {50, 150, 0, 0, 0, 200, 50, 100, 200, 100, 0, 300, 70, 100, 0, 0, 150, 200, 50, 80, 120, 0,
			120, 200, 50, 0, 70, 100, 0, 200};
	final short[] powerTable = {30, 60, 0, 0, 0, 150, 20, 20, 150, 50, 0, 100, 30, 50, 0, 0, 100, 150, 30, 30, 100, 0, 100,
			150, 30, 0, 50, 70, 0, 100};

	public final void endTurn() {
		hitFlag = false;
		Game.battle.refreshPending = false;
		Unit temp = companions[activeSlot];
		int targetPy = offsetY;
		int targetPx = offsetX;
		// Step 80 pixels ahead of the facing side, clamped to 0..Game.timer.width.
		targetPx += (facingRight ? 80 : -80);
		if (targetPx < 0) {
			targetPx = 0;
		} else if (targetPx > Game.timer.width) targetPx = Game.timer.width;
		onPress(targetPx, targetPy);
		moving = false;
		resetState();
		// Only companions in slots 2 and 3 are pushed forward like the hero; slots 0 and 1 stay in
		// place and turn to savedDirection.
		if (activeSlot != 0 && activeSlot != 1) {
			targetPx = temp.offsetX;
			targetPy = temp.offsetY;
			targetPx += (temp.facingRight ? 80 : -80);
			if (targetPx < 0) {
				targetPx = 0;
			} else if (targetPx > Game.timer.width) targetPx = Game.timer.width;
			temp.onPress(targetPx, targetPy);
			temp.moving = false;
			temp.state = 2;
			temp.beginAction();
		} else {
			temp.onPress(temp.offsetX, temp.offsetY);
			temp.direction2 = savedDirection;
			temp.facingRight = (temp.direction2 == 2);
			temp.moving = false;
			temp.state = 2;
			temp.beginAction();
		}
		Game.battle.resetTurn();
		Game.battle.advanceTurn();
		SceneObjects sceneObjects = SceneObjects.getInstance();
		Unit other;
		for (int i = 0; i < sceneObjects.actorsByName.size(); i++) {
			if ((other = sceneObjects.actors[i]) != null) {
				// Summons with no charges left are flagged and skip the reset; everyone else still
				// alive and not in state 7 or flagged returns to state 2.
				if (other.isSummoned && other.unitType.chargeCount == 0) {
					other.setFlagBit7(true);
				} else {
					if (!other.initialized) { other.initialized = true; other.onDie(); }
					if (other == Game.scene.companions[Game.scene.activeSlot].target) {
						other.onPress(other.offsetX, other.offsetY);
					}
					if (other.state != 7 && !other.isFlagBit4() && other.health > 0) {
						other.state = 2;
						other.beginAction();
					}
				}
			}
		}
		// Clearing activeSlot last matters: the loop above still reads companions[activeSlot].
		activeSlot = -1;
		level = 0;
	}

	public final void enterStage(int newStage) {
		if (newStage < 0) return;
		mode = newStage;
		animator2 = effectsArr[newStage];
		autoAttack = false;
		dodgeFlag = true;
		dead = true;
		state = 0;
		animator2.reset();
		menu = animator2.attack;
		comboCounter = 0;
		// номер навыка для каждой стадии, -1 — без навыка
		int[] stageComboData = {0, 1, 5, -1, -1, -1, -1};
		if (newStage < stageComboData.length && stageComboData[newStage] != -1) {
			int idx = stageComboData[newStage];
			chainIndices[idx] = powerTable[idx];
			loseHealth((int)damageTable[idx]);
			// Three cost entries per skill; hitCounts2[idx] is the current rank, 1..3, so rank 2
			// of skill 1 reads costTable[4]. A rank of 0 would read the entry before the skill's
			// own.
			int skillRef = idx * 3 + hitCounts2[idx] - 1;
			// The low 16 bits of a cost entry are the combo percentage, the high 16 bits the
			// effect argument.
			comboCounter = costTable[skillRef] & 65535;
			if (menu == null || menu.strength == 0) {
				// The upper nibble of effectTypes picks the effect kind; for example 107 gives 6.
				menu = createSkillEffect((int)(effectTypes[idx] >> 4 & 15), (int)(costTable[skillRef] >> 16 & 65535));
			}
		}
		if (newStage == 3 || newStage == 5) {
			int skillSlot;
			if ((skillSlot = hitCounts2[0]) > 0) {
				// For stages 3 and 5 the whole cost entry, not only its low half, becomes the
				// combo value.
				comboCounter = costTable[skillSlot - 1];
			}
			comboTimer = 22;
		} else if (newStage == 4) {
			comboCounter = 150;
		}
		animator = animator2.animatorRef;
		direction2 = facingRight ? 2 : 3;
		refreshFrame(true);
		animator.attach(this);
	}

	public final void fireAttack(int direction) {
		Unit arrow;
		if (direction == 0) {
			SpriteData attackSprite = attackAsset;
			(arrow = new Unit()).setUnitType(attackSprite);
			arrow.setFlagBit5(false);
			arrow.label = "attackArrow" + Game.randomInt(0, 1000);
			arrow.attack = menu;
			// comboCounter is a percentage: power 40 with comboCounter 150 gives 60.
			arrow.power = power * comboCounter / 100;
			arrow.direction2 = facingRight ? 2 : 3;
			arrow.isSummoned = true;
			arrow.owner4 = this;
			arrow.flagged = true;
			arrow.state = 2;
			arrow.beginAction();
			arrow.changeDirection();
			arrow.onPress(posX, posY);
			collisionChecker.addActor(arrow);
		} else {
			Controller arrowAsset = this.arrowAsset;
			Projectile shot;
			(shot = new Projectile()).init(arrowAsset);
			shot.power = power * comboCounter / 100;
			shot.animator = arrowAsset.animation;
			shot.direction2 = facingRight ? 2 : 3;
			shot.beginAction();
			collisionChecker.addEffect(shot);
			// Projectiles start 80 pixels behind the hero and 55 above its feet.
			shot.posX = facingRight ? posX - 80 : posX + 80;
			shot.posY = posY - 55;
			shot.owner4 = this;
			shot.facingLeft = true;
			shot.source.menu = menu;
			shot.attachSprite((Sprite) shot);
			shot.target = ScreenManager.currentScreen;
		}
	}

	private void initSkillEntity(int i) {
		if (companions[i] != null) return;
		companions[i] = new Unit();
		companions[i].label = labels[i + 1] + "(\u6218)";
		companions[i].hidden = false;
		companions[i].kind = 3;
		companions[i].setFlagBit5(false);
		companions[i].initialized = false;
	}

	public final String setSkillState(boolean enable, int skill, int level, String data) {
		int slotIndex;
		if ((slotIndex = findSkillIndex(skill)) < 0) return null;
		boolean isOn;
		// Bit slotIndex of flags records whether that companion is active; asking for the state it
		// already has is a no-op and returns null without touching equipment or labels.
		if ((isOn = (flags >> slotIndex & 1) == 1) == enable) return null;
		if (enable) {
			initSkillEntity(slotIndex);
			// Rows of equipment, levels and expProgress are per role, with row 0 the hero itself,
			// so companion slot k uses row k + 1.
			int rowIndex = slotIndex + 1;
			Hero hero = this;
			boolean wasGrounded = Game.scene.grounded;
			for (int col = 0; col < 6; col++) {
				Skill skill1;
				if ((skill1 = hero.equipment[rowIndex][col]) == null && col == 0) {
					// hpCaps and mpCaps are indexed by row here and their values are passed to
					// Game.getItem as item ids, so they act as default gear ids for columns 0 and
					// 1, not as stat caps.
					Item item2 = Game.getItem((short)hero.hpCaps[rowIndex]);
					hero.equipment[rowIndex][0] = new Skill(item2);
					hero.equipment[rowIndex][0].equipToSlot(rowIndex);
					hero.addItem(hero.equipment[rowIndex][0]);
				} else if (skill1 == null && col == 1) {
					Item item = Game.getItem((short)hero.mpCaps[rowIndex]);
					hero.equipment[rowIndex][1] = new Skill(item);
					hero.equipment[rowIndex][1].equipToSlot(rowIndex);
					hero.addItem(hero.equipment[rowIndex][1]);
				} else if (skill1 != null) {
					skill1.unequipFromSlot(rowIndex);
					skill1.equipToSlot(rowIndex);
				}
			}
			hero.recalcStats(rowIndex);
			// Equipping and recalculating stats may set Game.scene.grounded; it is cleared again
			// only when it was false beforehand, so this call leaves it no more grounded than it
			// was.
			if (!wasGrounded) Game.scene.grounded = false;
			// A level of -1 means one above the hero's own level, for example levels[0] = 7 gives
			// 8.
			if (level == -1) {level = levels[0] + 1;}
			// Levels only rise here: a requested level at or below the role's current one leaves
			// the level and experience unchanged.
			if (level != 0 && level > levels[rowIndex]) {
				expProgress[rowIndex] = 0L;
				applySkill(level - levels[rowIndex], rowIndex);
			}
			if (data != null && !data.equals("")) {
				String[] parts = StringUtil.split(data, '|');
				for (int col = 0; col < parts.length; col++) {
					int parsed = Integer.parseInt(parts[col]);
					Skill skill1;
					int rank = (skill1 = new Skill((short)parsed)).getRankValue();
					// rank comes from the skill item and picks the column, so rank 1..6 maps to
					// columns 0..5; a later entry with the same rank replaces an earlier one after
					// unequipping it.
					if (equipment[rowIndex][rank - 1] != null) equipment[rowIndex][rank - 1].unequipFromSlot(rowIndex);
					equipment[rowIndex][rank - 1] = skill1;
					equipment[rowIndex][rank - 1].equipToSlot(rowIndex);
					addItem(equipment[rowIndex][rank - 1]);
					recalcStats(rowIndex);
				}
			}
			for (int col = 0; col < 6; col++) {
				// hitCounts2 holds six entries per row, and indexTable gives the unlock level of
				// each; an entry is set to 1 only if it is still 0, so learned ranks are never
				// lowered.
				int skillRef = rowIndex * 6 + col;
				if (hitCounts2[skillRef] == 0 && level >= indexTable[skillRef]) hitCounts2[skillRef] = 1;
			}
			flags = (byte)((int)((long)flags | 1L << slotIndex));
		} else {
			if (companions[slotIndex] != null) {companions[slotIndex].load(); companions[slotIndex] = null;}
			// Clears only bit slotIndex; the long mask is cut back to a byte, which holds the four
			// companion bits.
			flags = (byte)((int)((long)flags & (1L << slotIndex ^ -1L)));
			if ("ON".equals(data)) {
				int rowIndex = slotIndex + 1;
				// Only columns 0 to 4 are cleared when data is "ON"; column 5 keeps its equipment.
				for (int skillRef = 0; skillRef < 5; skillRef++) {
					if (equipment[rowIndex][skillRef] != null) {
						equipment[rowIndex][skillRef].unequipFromSlot(rowIndex);
						equipment[rowIndex][skillRef] = null;
					}
				}
			}
		}
		rebuildRoleList();
		return labels[slotIndex + 1];
	}

	public final int findSkillIndex(int i) {
		for (int j = 0; j < 5; j++) {
			// Returns j - 1, not j: the value i matched against levelCaps {1, 2, 3, 4, 5} maps to
			// i - 2, so 1 gives -1 (treated as not found by callers) and 5 gives 3, the last of
			// the four companion slots.
			if (levelCaps[j] == i) return j - 1;
		} return -1;
	}

	public final void loadAssets() {
		if (!isReady) return;
		isReady = false;
		(attackAsset = new SpriteData()).load("role10.dat");
		(arrowAsset = new Controller()).load("role105.dat");
		(controller = new Controller()).load("role116" + ".dat");
	}

	public final void createSprite() {
		if (Game.battle.owner.spawnCount == 0) return;
		owner3 = new Sprite();
		configTable.register((short)100, owner3);
	}

	private void applyDirection(int ignored, int dir) {
		// Skips restarting the action when already walking in this direction, so the animation is
		// not reset every frame.
		if (state == 1 && direction2 == dir) return;
		state = 1;
		direction2 = dir;
		int newDir = dir;
		Hero hero;
		if (newDir == 2) {(hero = this).facingRight = true;}
		else if (newDir == 3) {(hero = this).facingRight = false;}
		beginAction();
	}

	public final boolean isMoving() {
		return moveFlag;
	}

	public final void setActive(boolean enable) {
		moveFlag = enable;
	}

	public final void onPress(int px, int py) {
		Hero hero;
		// Moves go to Game.mapCache when moveFlag is set or the hero is networked, otherwise to
		// Game.nextMap; the other handlers below use the same split.
		if (!(hero = this).moveFlag && !networked) {
			Game.nextMap.onPress(hero, px, py);
		} else {
			Game.mapCache.onPress(hero, px, py);
		}
	}

	public final void onDie() {
		Hero hero;
		if (!(hero = this).moveFlag && !networked) {
			Game.nextMap.onDie(hero);
		} else {
			Game.mapCache.onDie(hero);
		}
	}

	public final void onHit() {
		Hero hero;
		if (!(hero = this).moveFlag && !networked) {
			Game.nextMap.onHit(hero);
		} else {
			Game.mapCache.onHit(hero);
		}
	}

	public final void onExit() {
		Hero hero;
		if (!(hero = this).moveFlag && !networked) {
			Game.nextMap.onPress(hero, posX, posY);
		} else {
			Game.mapCache.onPress(hero, posX, posY);
		}
	}

	public final void paint(Graphics graphics, int cameraX, int cameraY) {
		if (deathEffect != null) deathEffect.paint(graphics, this);
		if (!initialized) return;
		String msg;
		if (isStunned()) {
				owner3.frames.draw(graphics, direction2 + 4, 0, posX - cameraX, posY - cameraY, owner3);
				owner3.frames.draw(graphics, direction2, animFrame, posX - cameraX, posY - cameraY + 4 - 65, owner3);
				drawSprite(graphics, cameraX, cameraY + 65 - 2);
				if (direction2 == 2)  owner3.frames.draw(graphics, 8, animFrame, posX - cameraX, posY - cameraY + 4 - 65, owner3); else if (direction2 == 3)  owner3.frames.draw(graphics, 9, animFrame, posX - cameraX, posY - cameraY + 4 - 65, owner3);
				// The stunned overlay cycles through four frames, 0 to 3.
				if ((animFrame += 1) >= 4) {animFrame = 0;}
				} else {
				drawSprite(graphics, cameraX, cameraY);
		}
		if (Game.battle.healEffect != null && healCooldown > 0) {
			// healCooldown counts down, so the frame index runs upward from Battle.tileSize -
			// healCooldown.
			int frameY = Battle.tileSize - healCooldown;
			Game.battle.healEffect.frames.draw(graphics, 0, frameY, posX - cameraX, posY - cameraY, Game.battle.healEffect);
			healCooldown--;
		}
		if (Game.battle.rageEffect != null && effectActive) {
			int frameY = (ScreenManager.scrollPos - effectStartTick) % Battle.tileSize;
			Game.battle.rageEffect.frames.draw(graphics, 0, frameY, posX - cameraX, posY - cameraY, Game.battle.rageEffect);
		}
		if (missTimer > 0) { // evade shown over hero or monster
			missTimer--;
			msg = "miss";
			font font = Game.battle.font;
			Rect hitRect = new Rect();
			getHitBox(hitRect);
			int textX = posX - cameraX - (font.measureString(msg) >> 1);
			// missTimer << 3 lifts the text 8 pixels per frame as the timer runs down.
			int textY = posY - cameraY - hitRect.height() - 40 + (missTimer << 3);
			// 16776960 is 0xFFFF00, yellow text with a black shadow.
			font.drawShadowed(graphics, msg.toCharArray(), textX, textY, 16776960, 0);
		}
	}

	public final void handleKey(int keyCode) {
		if (dead) return;
		switch (keyCode) {
			// -5 and 53 are the fire key and the number 5 key on common handsets.
			case -5: case 53:
				Hero hero = this;
				if (!Game.battle.actionPending && !Game.battle.secondaryPending) {
				if (Game.eventA != null && !Game.eventA.isFinished()) return;
				// сначала ищем юнита перед героем, затем объект сцены
				Unit unit2;
				if (hero.isStunned()) {
					SceneObjects sceneObjects = hero.collisionChecker;
					int objectCount = sceneObjects.actorsByName.size();
					Hero scene;
					int heroAction = (scene = Game.scene).direction2;
					int heroX = scene.posX;
					int heroY = scene.posY;
					Game.scene.owner3.frames.getFrameRect(heroAction + 4, 0, sceneObjects.tempRect);
					sceneObjects.tempRect.translate(heroX, heroY);
					Unit found = null;
					Unit target;
					for (int index = 0; index < objectCount; ++index) {
						target = sceneObjects.actors[index];
						// Units come first; a unit with a script of its own wins over any scene
						// object.
						if (!target.hidden && target.initialized && !target.removed) {
							target.getHitBox(sceneObjects.scratchRect);
							if (!sceneObjects.scratchRect.isEmpty()) {
								sceneObjects.scratchRect.translate(target.posX, target.posY);
								if (sceneObjects.scratchRect.intersects(sceneObjects.tempRect)) {
									ScriptRunner handler;
									if ((handler = target.getSkill(0)) != null) {
										handler.reset();
										scene.state = 2;
										scene.beginAction();
										Game.battle.lastHit = target;
										Game.battle.lastDirection = target.direction2;
										// For directions 0 and 2 the target faces direction + 1,
										// otherwise direction - 1, so it turns toward the hero.
										if (heroAction == 0 || heroAction == 2) {
											target.direction2 = scene.direction2 + 1;
										} else {
											target.direction2 = scene.direction2 - 1;
										}
										target.changeDirection();
										found = target;
									}
									// The loop stops at the first overlapping unit even when it
									// has no script, so units behind it are never checked.
									break;
								}
							}
						}
					}
					unit2 = found;
				} else {
					SceneObjects sceneObjects = hero.collisionChecker;
					int objectCount = sceneObjects.actorsByName.size();
					Hero scene;
					int heroAction = (scene = Game.scene).direction2;
					int heroX = scene.posX;
					int heroY = scene.posY;
					Unit found = null;
					Unit target;
					for (int index = 0; index < objectCount; ++index) {
						target = sceneObjects.actors[index];
						if (!target.hidden && target.initialized && !target.removed) {
							// Types 88 and 89 use a box overlap test; the others use a 16-pixel
							// window in front of the hero.
							if (target.unitType.typeId != 88 && target.unitType.typeId != 89) {
								int rectX = target.posX - heroX;
								int rectY = target.posY - heroY;
								if ((heroAction == 0 && rectX >= -16 && rectX < 16 && rectY >= -16 && rectY <= 0) || (heroAction == 1 && rectX >= -16 && rectX < 16 && rectY <= 16 && rectY >= 0) ||
									(heroAction == 2 && rectY >= -16 && rectY < 16 && rectX >= -16 && rectX <= 0) || (heroAction == 3 && rectY >= -16 && rectY < 16 && rectX <= 16 && rectX >= 0)) {
									ScriptRunner handler;
									if ((handler = target.getSkill(0)) != null) {
										handler.reset();
										scene.state = 2;
										scene.beginAction();
										Game.battle.lastHit = target;
										Game.battle.lastDirection = target.direction2;
										if (heroAction == 0 || heroAction == 2) {
											target.direction2 = scene.direction2 + 1;
										} else {
											target.direction2 = scene.direction2 - 1;
										}
										target.changeDirection();
										found = target;
									}
									break;
								}
							} else {
								sceneObjects.tempRect.set(heroX - 8, heroY - 8, heroX + 8, heroY + 8);
								target.getBox(sceneObjects.scratchRect);
								if (!sceneObjects.scratchRect.isEmpty()) {
									sceneObjects.scratchRect.translate(target.posX, target.posY);
									// A hit counts when the target lies on the facing side or
									// overlaps the hero box more than fully on both axes.
									if (sceneObjects.scratchRect.intersects(sceneObjects.tempRect) && ((heroAction == 0 && target.posY <= heroY) || (heroAction == 1 && target.posY >= heroY) || (heroAction == 2 && target.posX <= heroX) ||
									(heroAction == 3 && target.posX >= heroX) || (sceneObjects.scratchRect.overlapHeight(sceneObjects.tempRect) > sceneObjects.tempRect.height() && sceneObjects.scratchRect.overlapWidth(sceneObjects.tempRect) > sceneObjects.tempRect.width()))) {
										ScriptRunner handler;
										if ((handler = target.getSkill(0)) != null) {handler.reset();scene.state = 2;scene.beginAction();
											found = target;}
										break;
									}
								}
							}
						}
					}
					unit2 = found;
				}
				ScriptRunner handler;
				if (unit2 != null && (handler = unit2.getSkill(0)) != null) {
					Game.battle.actionPending = true;
					Game.eventA = handler;
					Game.battle.lastTarget = unit2;
					(Game.battle.gameState).phase = 0;
					Game.battle.setTarget((Unit) null);
					return;
				}
				Node node;
				if (hero.isStunned()) {
					SceneObjects sceneObjects = hero.collisionChecker;
					Hero scene;
					int heroAction = (scene = Game.scene).direction2;
					int heroX = scene.posX;
					int heroY = scene.posY;
					Game.scene.owner3.frames.getFrameRect(heroAction + 4, 0, sceneObjects.tempRect);
					sceneObjects.tempRect.translate(heroX, heroY);
					Node found = null;
					Node object;
					for (int index = 0; index < sceneObjects.objectCount; ++index) {
						object = sceneObjects.objects[index];
						if (!object.isReady() && object.initialized && object.currentAction() != null) {
							object.getHitBox(sceneObjects.scratchRect);
							if (!sceneObjects.scratchRect.isEmpty()) {sceneObjects.scratchRect.translate(object.posX, object.posY);
							if (sceneObjects.scratchRect.intersects(sceneObjects.tempRect)) {scene.state = 2;scene.beginAction();found = object;break;}
							}
						}
					}
					node = found;
				} else {
					SceneObjects sceneObjects = hero.collisionChecker;
					Node found = null;
					Hero scene;
					if ((scene = Game.scene) != null) {
						int heroAction = scene.direction2;
						int heroX = scene.posX;
						int heroY = scene.posY;
						sceneObjects.tempRect.set(heroX - 8, heroY - 8, heroX + 8, heroY + 8);
						Node object;
						for (int index = 0; index < sceneObjects.objectCount; ++index) {
							object = sceneObjects.objects[index];
							if (!object.isReady() && object.initialized && object.currentAction() != null) {
								object.getHitBox(sceneObjects.scratchRect);
								if (!sceneObjects.scratchRect.isEmpty()) {
									sceneObjects.scratchRect.translate(object.posX, object.posY);
									if (sceneObjects.scratchRect.intersects(sceneObjects.tempRect) && ((heroAction == 0 && object.posY <= heroY) || (heroAction == 1 && object.posY >= heroY) || (heroAction == 2 && object.posX <= heroX) ||
									(heroAction == 3 && object.posX >= heroX) || (sceneObjects.scratchRect.overlapHeight(sceneObjects.tempRect) > sceneObjects.tempRect.height() && sceneObjects.scratchRect.overlapWidth(sceneObjects.tempRect) > sceneObjects.tempRect.width()))) {
										scene.state = 2;
										scene.beginAction();
										found = object;
										break;
									}
								}
							}
						}
					}
					node = found;
				}
				if (node != null && (handler = node.currentAction()) != null) {
					Game.battle.secondaryPending = true;
					handler.reset();
					Game.eventA = handler;
					Game.battle.lastNode = node;
					(Game.battle.gameState).phase = 0;
					return;
				}
				// With nothing to interact with, fire starts auto-attack.
				if (!hero.autoAttack) {hero.autoAttack = true;}
				}
				break;
			default:
				break;
		}
	}

	public final void onNotify(Actor actor) {
		if (actor.kind == 1) takeMeleeHit((Unit)actor); else if (actor.kind == 2) takeRangedHit((Projectile)actor);
	}
}
