package com.fs.arpg;

import javax.microedition.lcdui.Image;

/**
 * 角色类：存储人物数据和行为逻辑。
 */
public final class Hero extends Actor {
	Sprite owner3;
	public int level;
	public int activeCount = 0;

	public short[] cooldownTable = new short[75];

	public int chargeLevel = 0;
	public int comboCount = 0;
	/** 各操控角色对应的状态 */
	private int[] optionActions = { 0, 2, 4, 3, 5 };
	public boolean hidden = false;

	public Unit activeTarget;

	public boolean facingRight;
	private SpriteData attackAsset = new SpriteData();
	public Controller controller;
	private LayerBuffer afterimageEffect;

	boolean dashing;

	short[] hitIds = new short[20];
	short[] hitCounts3 = new short[20];
	public int hitCount = 0;
	public int elapsed = 0;
	public int totalCost = 0;
	private int[] levelCaps = { 1, 2, 3, 4, 5 };
	private int[] levels = new int[5];
	long[] expLimits = new long[5];
	/** 生命值 */
	int[] hp = new int[5];
	int[] mp = new int[5];
	/** 最大生命值 */
	int[] maxHp = new int[5];
	int[] maxMp = new int[5];
	int[] attack = new int[5];
	int[] defense = new int[5];

	int[] chargeTimers = new int[5];
	int[] dodge = new int[5];
	private int[] attackBonuses = new int[5];

	int[] effectTimers = new int[5];
	int[] attackPct = new int[5];
	private int[] ammo = new int[5];
	private int[] cooldownRates = new int[5];
	private int[] bonusPoints = new int[5];

	int[] hpPercents = new int[5];
	int[] attackBonusPct = new int[5];
	int[] defensePct = new int[5];
	int[] critRate = new int[5];
	int[] chainIndices = new int[30];
	/** 同伴入队标志位（第i位对应第i+1号角色） */
	private byte flags = 0;

	/** 同伴 */
	Unit[] companions = new Unit[4];
	/** 各同伴所选技能 */
	private int[] chosen = new int[4];
	private int[] cooldown2 = new int[4];
	private int[] cooldowns = new int[10];

	boolean hitFlag;

	public Attack deathEffect;

	Skill fastHealPotion;

	private SceneObjects sceneObjects = null;
	private ImageCache imageCache;
	private int[] attackGrowth = { 30, 28, 30, 40, 32 };
	private boolean flagM3;
	private boolean dirtyFlag = false;
	public int[] hitCounts2 = new int[skillTitles.length];
	private byte[] effectTypes = { 107, 10, 3, 9, 0, 26, 10, 106, 12, 42, 3, 58, 106, 10, 5, 2, 26, 10, 106, 10, 13, 4,
			26, 58, 106, 2, 10, 58, 1, 10 };
	private short[] damageTable = { 50, 150, 0, 0, 0, 200, 50, 100, 200, 100, 0, 300, 70, 100, 0, 0, 150, 200, 50, 80,
			120, 0, 120, 200, 50, 0, 70, 100, 0, 200 };
	final short[] powerTable = { 30, 60, 0, 0, 0, 150, 20, 20, 150, 50, 0, 100, 30, 50, 0, 0, 100, 150, 30, 30, 100, 0,
			100, 150, 30, 0, 50, 70, 0, 100 };
	public Unit hudPanel;
	/** 各队伍人数下的站位（高16位x，低16位y） */
	private int[][] startLocations = { { 4980981 }, { 4981016, 4980946 }, { 9961717, 4980946, 4981016 },
			{ 9961717, 2621685, 4980946, 4981016 } };

	public final void learnSkill(Unit role) {
		int pos = -1;
		for (int i = 0; i < companions.length; i++) {
			if (role == companions[i]) {
				pos = i;
				break;
			}
		}
		if (pos == -1)
			return;

		int skillIdx = chosen[pos];

		// 加载技能数据文件
		loadSkillData(role, skillIdx, "skill" + ((short) (skillIdx - 6)) + ".dat");

		// 该技能注册到战斗屏幕
		GameState2.battle.setSlot(pos, skillIdx);

		if (effectTypes[skillIdx] == 13) {
			// Each skill owns three cost entries, and hitCounts2 selects one of them, so
			// hitCounts2[skillIdx] must be 1 to 3. For example, skill 4 at count 2 reads entry
			// 4*3+2-1 = 13.
			int index = skillIdx * 3 + hitCounts2[skillIdx] - 1; // 技能索引
			// The high 16 bits of a cost entry hold the effect code and the low 16 bits hold the
			// cost.
			int skillCode = (costTable[index] >> 16) & 0xffff;
			Attack effect = createSkillEffect(1, skillCode);
			role.deathEffect = effect;
			// Stat arrays are indexed by role, with 0 for the leader, so companion slot pos maps
			// to pos+1.
			attackPct[pos + 1] = 50;
			ammo[pos + 1] = effect.value;
			recalcStats(pos + 1);
		}
	}

	/** 为角色载入技能数据，并按需生成技能效果 */
	public final void loadSkillData(Unit role, int skillIdx, String fileName) {
		ScriptStep step = SkillRegistry.getInstance().find(fileName);

		// A positive difference means the target is to the left, which gives direction 2;
		// otherwise the direction is 3. When only the target has an owner, the owner's position is
		// used instead.
		int direction = (role.posX - role.target.posX);
		if (role.target.hasOwner() && !role.hasOwner())
			direction = role.posX - role.target.owner2.posX;
		role.direction2 = (direction > 0) ? 2 : 3;

		role.state = 0;
		role.animator = step.entry;
		role.attackEffect = step.condition;

		if (skillIdx < 30 && (role.attackEffect == null || role.attackEffect.type == 0)) {
			int index = skillIdx * 3 + hitCounts2[skillIdx] - 1; // 技能索引

			role.cost = costTable[index] & 0xffff;

			// Bits 4 to 7 of the effect type byte select the createSkillEffect case. A byte whose
			// upper nibble matches no case there leaves attackEffect null.
			int effectIdx = (effectTypes[skillIdx] >> 4) & 0xf;
			int effectCode = (costTable[index] >> 16) & 0xffff;
			role.attackEffect = createSkillEffect(effectIdx, effectCode);
		}

		if (skillIdx == skillTitles.length - 1)
			role.lastSkill = true;

		role.refreshFrame(true);
		role.refresh();
	}

	/** 按效果类型创建技能效果，未知类型返回null */
	private static Attack createSkillEffect(int effectIdx, int effectCode) {
		Attack effect = new Attack();
		effect.type = effectIdx;

		switch (effectIdx) {
		case 1:
			effect.power = 1;
			// case 1, case 2 and case 3 all scale the code by 10. For example, code 7 gives value
			// 70.
			effect.value = effectCode * 5 * 2;
			effect.duration = 25;
			break;
		case 2:
			effect.power = 3;
			effect.value = effectCode * 5 * 2;
			effect.duration = 30;
			break;
		case 3:
			effect.value = effectCode * 5 * 2;
			effect.duration = 50;
			break;
		case 6:
			effect.duration = 50 * 2;
			break;
		case 7:
			effect.power = effectCode;
			effect.duration = 100;
			break;
		default:
			effect = null;
			break;
		}
		return effect;
	}

	public final void resetSkill(Unit role) {
		int pos = -1;
		for (int i = 0; i < companions.length; i++) {
			if (role == companions[i]) {
				pos = i;
				break;
			}
		}
		if (pos == -1)
			return;

		int skillIdx = chosen[pos];
		// Using the skill sets its chain index back to the table power and charges the
		// damage-table amount against the user's health.
		chainIndices[skillIdx] = powerTable[skillIdx];
		role.loseHealth(damageTable[skillIdx]);

		GameState2.battle.clearSlot(pos);
	}

	/** 当前队伍中的角色编号（0为主角） */
	private int[] activeRoleIds;

	/** 根据入队标志重建角色编号列表 */
	private void rebuildRoleList() {
		int[] roleIds = new int[5];

		roleIds[0] = 0;
		int count = 1;
		for (int i = 0; i < 4; i++) {
			// Bit i of flags marks role i+1 as in the party, and the leader is always placed
			// first.
			boolean isActive = ((flags >> i) & 1) == 1;
			if (isActive) {
				roleIds[count] = i + 1;
				count++;
			}
		}

		activeRoleIds = new int[count];
		System.arraycopy(roleIds, 0, activeRoleIds, 0, count);
	}

	/** 队伍人数，可选是否计入主角 */
	public final int getRoleCount(boolean includeLeader) {
		// activeRoleIds is null until rebuildRoleList has run, and this method dereferences it.
		int count = activeRoleIds.length;
		if (!includeLeader)
			count--;

		return count;
	}

	/** 当前队伍中的角色编号 */
	public final int[] getRoleIds(boolean includeLeader) {
		// The includeLeader flag is ignored, so the leader is always included. The internal array
		// is returned, not a copy.
		return activeRoleIds;
	}

	/*
	 * 角色是否在队伍中
	 */
	public final boolean isRoleActive(int index) {
		if (index == 0)
			return true;

		boolean isTrue = ((flags >> (index - 1)) & 1) == 1;
		return isTrue;
	}

	/**
	 * 进入战斗：布置队伍站位并初始化战斗数据
	 **/
	public final void enterBattle() {
		GameState2.battle.busy = true;

		int idx = this.getRoleCount(false);
		// Each start location packs x in the high 16 bits and y in the low 16 bits. For example,
		// 4980981 = 76<<16 | 245 gives x 76, y 245. The row is chosen by companion count, so with
		// no companions row 0 holds only the leader.
		int x2 = startLocations[idx][0] >> 16;
		int y2 = startLocations[idx][0] & 0xffff;

		state = 2;
		direction2 = 3;
		facingRight = false;

		// The pending map-cache state is remembered here so that endBattle can re-add the hero to
		// the next map.
		dirtyFlag = flagM3;
		if (dirtyFlag) {
			GameState2.mapCache.release(this);
			flagM3 = false;
		}

		this.onPress(x2, y2); // 队长布阵

		beginAction();
		// The same bonus is subtracted again in endBattle, so these two calls must stay paired.
		this.getAttack(1).update(attackBonuses[0]);
		this.animator.add(this);

		// 同伴布阵
		int x, y;
		int pos = 1;
		for (int i = 0; i < 4; i++) {
			if ((flags >> i & 1) != 1)
				continue;

			// Each companion's sprite file is named after its levelCaps entry, and that same id is
			// evicted from the file cache in endBattle.
			SpriteData asset = this.sceneObjects.getFileByName("role" + this.levelCaps[i + 1] + ".dat");
			companions[i].setUnitType(asset);

			// Companions take the remaining slots of the same row in flag-bit order. pos starts at
			// 1 because slot 0 belongs to the leader.
			x = startLocations[idx][pos] >> 16;
			y = startLocations[idx][pos] & 0xffff;
			companions[i].onPress(x, y);

			companions[i].state = 2;
			companions[i].direction2 = 3;
			companions[i].beginAction();
			companions[i].enabled = true;
			companions[i].target = null;
			companions[i].hasTarget = false;
			companions[i].getSkillKind(1).update(attackBonuses[i + 1]);
			animator.add(companions[i]);
			sceneObjects.addActor(companions[i]);
			pos++;

			GameState2.battle.slotActive[i] = true;

			reshuffle(i);
			// Each companion gets a random starting cooldown of 4 to 6.
			this.cooldown2[i] = GameState2.randomInt(4, 6);
		}

		hitIds = new short[20];
		hitCounts3 = new short[20];
		hitCount = 0;
		elapsed = 0;
		totalCost = 0;

		GameState2.battle.turnReady = true;
		resetProgress();

		GameState2.battle.lastAction = null;
		GameState2.battle.pendingIndex = 0;
		GameState2.battle.refresh();

		hudPanel = null;

		level = 0;

		refreshEquipImages();
	}

	/** 待替换的装备图像编号 */
	public int[] maxLevels = new int[5];

	private void copyStatsToMember(int i) {
		if (i == 0) {
			curHp = hp[0];
			curMaxHp = maxHp[0];
			health = mp[0];
			maxHealth = maxMp[0];
			curAttack = attack[0];
			curDefense = defense[0];
			curChargeTimer = chargeTimers[0];
			curDodge = dodge[0];
			rage = hpPercents[0];
			return;
		}

		if (companions[i - 1] == null)
			return;

		companions[i - 1].curHp = hp[i];
		companions[i - 1].curMaxHp = maxHp[i];
		companions[i - 1].health = mp[i];
		companions[i - 1].maxHealth = maxMp[i];
		companions[i - 1].curAttack = attack[i];
		companions[i - 1].curDefense = defense[i];
		companions[i - 1].curChargeTimer = chargeTimers[i];
		companions[i - 1].curDodge = dodge[i];
		companions[i - 1].rage = hpPercents[i];
	}

	/** 战斗结束处理 */
	public final void endBattle() {

		if (deathEffect != null) {
			deathEffect.detach(this);
			deathEffect = null;
		}

		effectActive = false;
		effectStart = 0;
		effectDuration = 0;

		state = 2;
		beginAction();
		getAttack(1).update(-attackBonuses[0]);
		animator.add(this);

		activeTarget = null;

		if (dirtyFlag) {
			GameState2.nextMap.add(this);
			flagM3 = true;
			dirtyFlag = false;
		}

		for (int i = 0; i < companions.length; i++) {
			if (companions[i] == null)
				continue;

			companions[i].resetMoveState();

			if (companions[i].deathEffect != null) {
				companions[i].deathEffect.detach((Actor) companions[i]);
				companions[i].deathEffect = null;
			}

			companions[i].effectActive = false;
			companions[i].effectStart = 0;
			companions[i].effectDuration = 0;

			companions[i].state = 2;
			companions[i].beginAction();
			companions[i].getSkillKind(1).update(-attackBonuses[i + 1]);
			animator.add(companions[i]);

			companions[i].hasTarget = false;
			companions[i].target = null;
			companions[i].load();
			companions[i].images = null;
			int unitId = levelCaps[i + 1];
			SceneObjects.getInstance().fileCache.evict((short) unitId);

			companions[i].visible = false;
		}

		// 战斗结束恢复15%生命
		hp[0] += ((maxHp[0] * 15 / 100));
		hp[0] = hp[0] > maxHp[0] ? maxHp[0] : hp[0];
		curHp = hp[0];
		dashing = false;
		health = mp[0] = maxMp[0];

		for (int i = 0; i < companions.length; i++) {
			if (companions[i] == null)
				continue;

			hp[i + 1] += ((maxHp[i + 1] * 15 / 100));
			hp[i + 1] = hp[i + 1] > maxHp[i + 1] ? maxHp[i + 1] : hp[i + 1];
			companions[i].curHp = hp[i + 1];
			companions[i].setFlagBit4(false);
			companions[i].health = mp[i + 1] = maxMp[i + 1];
		}
		// Timed effects that granted ammo are cleared and the role's stats are recalculated
		// without them.
		for (int i = 0; i < ammo.length; i++) {
			if (this.ammo[i] > 0) {
				this.ammo[i] = 0;
				this.attackPct[i] = 0;
				this.recalcStats(i);
			}
		}
	}

	/*
	 * 按编号累计计数
	 */
	public final void recordHit(short itemId) {
		// This is a linear search over recorded ids. A new id needs a free slot, so more than 20
		// distinct ids overflow the 20-entry arrays.
		for (int i = 0; i < hitCount; i++) {
			if (hitIds[i] == itemId) {
				hitCounts3[i]++;
				return;
			}
		}

		hitIds[hitCount] = itemId;
		hitCounts3[hitCount] = 1;
		hitCount++;
	}

	/** 检测与目标之间的格子是否可通行 */
	public final boolean canMoveTo(Unit enemy) {
		int x = enemy.posX - GameState2.battle.offsetX;
		int y = enemy.posY - GameState2.battle.offsetY;
		if (!ScreenManager.collision.isAreaFree(x, y))
			return false;

		int direction = 10;
		int distance = 0;

		// Positions are in pixels, and shifting right by 4 converts them to 16-pixel grid cells.
		int gridX1 = this.posX >> 4;
		int gridY1 = this.posY >> 4;
		int gridX2 = enemy.posX >> 4;
		int gridY2 = enemy.posY >> 4;

		// 1同格
		if (gridX1 == gridX2 && gridY1 == gridY2)
			return true;

		// 2同竖
		if (gridX1 == gridX2 && gridY1 <= gridY2 + 4 - 1 && gridY1 >= gridY2 - 4) {
			if (gridY1 > gridY2 && enemy.direction2 != 0) {
				direction = 0;
				distance = Math.abs(gridY1 - gridY2);
			} else if (gridY1 < gridY2 && enemy.direction2 != 1) {
				direction = 1;
				distance = Math.abs(gridY1 - gridY2);
			}
		}
		// 3同横
		else if (gridY1 == gridY2 && gridX1 <= gridX2 + 6 - 1 && gridX1 >= gridX2 - 6) {
			if (gridX1 > gridX2 && enemy.direction2 != 2) {
				direction = 2;
				distance = Math.abs(gridX1 - gridX2);
			} else if (gridX1 < gridX2 && enemy.direction2 != 3) {
				direction = 3;
				distance = Math.abs(gridX1 - gridX2);
			}
		}
		// 4近竖
		else if (gridX1 <= gridX2 + 2 && gridX1 >= gridX2 - 2 + 1) {
			if ((enemy.direction2 == 0 && gridY1 < gridY2) || (enemy.direction2 == 1 && gridY1 > gridY2)) {
				// For a nearby column or row, the walk runs along the enemy's facing axis. For
				// example, 1-0 = 1 and 5-2 = 3 give the opposite direction code.
				direction = 1 - enemy.direction2;
				distance = Math.abs(gridY1 - gridY2);
			}
		}
		// 5近横
		else if (gridY1 <= gridY2 + 2 && gridY1 >= gridY2 - 2 + 1) {
			if ((enemy.direction2 == 2 && gridX1 < gridX2) || (enemy.direction2 == 3 && gridX1 > gridX2)) {
				direction = 5 - enemy.direction2;
				distance = Math.abs(gridX1 - gridX2);
			}
		}

		if (direction == 10)
			return false;

		// Every cell stepped through, including the enemy's own cell, must be walkable.
		while (distance != 0) {
			distance--;
			if (direction == 0)
				gridY1--;
			else if (direction == 1)
				gridY1++;
			else if (direction == 2)
				gridX1--;
			else if (direction == 3)
				gridX1++;

			if (!GameState2.timer.isWalkable(gridX1, gridY1))
				return false;
		}

		return true;
	}

	/** 冷却结束后，若与目标距离足够远则返回true */
	public final boolean isFarFrom(Unit enemy) {
		// While the cooldown counts down, each call returns false. After a true result the
		// cooldown is set to 200 calls.
		if (encounterCooldown > 0) {
			encounterCooldown--;
			return false;
		}

		int dx = Math.abs(this.posX - enemy.posX);
		int dy = Math.abs(this.posY - enemy.posY);
		if (dx < 160 && dy < 160) {
			return false;
		}
		this.encounterCooldown = 200;

		return true;
	}

	private void setControlMode(int mode) {
		state = 2;

		int action = optionActions[mode];
		setState(action);
		beginAction();

		this.comboCount = mode;
		GameState2.addStat("控制", mode);
	}

	/** 替换队伍成员的装备图像 */
	private void refreshEquipImages() {
		for (int i = 0; i < 5; i++) {
			if (!isRoleActive(i))
				continue;
			if (maxLevels[i] == 0)
				continue;

			Sprite role = this;
			if (i != 0)
				role = companions[i - 1];

			int unitId = role.frames.frameCount;
			FrameLoader conf = (FrameLoader) ActorRegistry.getInstance().registry.get(unitId);
			Image oldImg = role.images[1];
			role.images[1] = this.imageCache.getImage((short) maxLevels[i]);
			conf.imageIds[1] = (short) maxLevels[i];
			this.imageCache.evictImage(oldImg);
			if (i == 0)
				maxLevels[i] = 0;
		}
	}

	/**
	 * 切换操控角色；death为true时切换到0号角色
	 */
	public final void switchCharacter(boolean death) {
		final String[] roleNames = { "迪诺npc", "狄安娜", "", "豹王", "" };
		final int[] candidates = { 1, 3, -1, 0, -1 };

		// comboCount doubles as the index of the controlled character. A -1 candidate means no
		// switch is possible from that character.
		int index = candidates[this.comboCount];
		if (index == -1)
			return;
		if (death)
			index = 0;

		int i = index;

		// 原角色放回场景
		Unit replacement = sceneObjects.findActor(roleNames[this.comboCount]);
		if (replacement != null) {
			sceneObjects.setActorActive(replacement, true);
			replacement.setOffset(this.posX, this.posY);
			replacement.onPress(this.posX, this.posY);
			replacement.direction2 = this.direction2;
			replacement.beginAction();
		}

		GameState2.battle.inDialog = true;

		// 接管新角色
		replacement = sceneObjects.findActor(roleNames[i]);
		if (replacement != null) {
			this.onPress(replacement.posX, replacement.posY);
			this.direction2 = replacement.direction2;

			GameState2.battle.closeBattleMenu();
			GameState2.battle.clearLists();

			sceneObjects.setActorActive(replacement, false);

			this.setControlMode(i);
		}

		GameState2.battle.inDialog = false;
	}

	private int encounterCooldown = 0;
	String[] actionScripts = new String[5];

	public final void onStart() {

		if (hitFlag)
			return;

		if (itemAction != null && itemAction.pending != 0) {
			itemAction.step(this);
			return;
		}
	}

	private String spellList;
	private int baseExp;
	private int baseGold;
	private int[] fireRanges = { 200, 20, 400, 200, 800, 500 };
	private int[] coolTimes = { 150, 150, 300, 150, 600, 600 };
	private int[] expTable = { 1500, 3000, 5000, 6000, 8000, 15000 };
	private int[] goldTable = { 5000, 8000, 12000, 15000, 18000, 25000 };

	private int[] expTierA = { 2000, 4000, 6000, 8000, 10000, 12000, 15000, 25000, 30000 };
	private int[] expTierB = { 2000, 3000, 5000, 8000, 12000, 20000, 35000, 50000, 65000 };

	public final void applyItem(int itemId) {
		int mapIdx;

		if (itemId > 1000) {
			// An item id above 1000 encodes a tier in its hundreds digit and a grade in its last
			// two digits. For example, 2305 gives tier 2 and grade 4, so mapIdx = 2*20+4 = 44.
			int k = itemId % 1000 / 100 - 1;
			int j = itemId % 100 - 1;

			mapIdx = k * 20 + j;

			if (mapIdx >= this.activeCount)
				this.activeCount++;
			int idx = mapIdx;
			int grade = j;
			int tier = k;
			Hero h = this;
			int tableIndex = -1;
			// Scripted drops apply only the first time this map index is counted.
			if (h.cooldownTable[idx] == 0) {
				for (int i = 0; i < h.scriptData.length; i++) {
					if (idx == h.scriptData[i][0] - 1) {
						tableIndex = i;
						break;
					}
				}
			}

			h.spellList = null;
			StringBuffer sb2 = new StringBuffer();
			if (tableIndex != -1) {
				// 生成“编号*数量|”格式的串
				for (int n = 1; n < h.scriptData[tableIndex].length; n++) {
					sb2.append(h.scriptData[tableIndex][n]);
					sb2.append((n & 1) == 1 ? "*" : "|");
				}
				h.spellList = sb2.toString();
			}

			// The range and cooldown tables hold a base/step pair per tier. For example, tier 1 at
			// grade 2 gives 400+200*2 = 800.
			h.baseExp = h.fireRanges[tier << 1] + h.fireRanges[(tier << 1) + 1] * grade;
			h.baseGold = h.coolTimes[tier << 1] + h.coolTimes[(tier << 1) + 1] * grade;
			h.actionScripts = new String[5];
			for (int i = 0; i < 3; i++)
				h.actionScripts[i] = buildDropString(h.animFrames[tier * 5 + i]);
			h.actionScripts[3] = "-1*" + h.animFrames[tier * 5 + 3][0];
			h.actionScripts[4] = "-2*" + h.animFrames[tier * 5 + 4][0];
		} else if (itemId > 300) {
			int k = itemId % 100 - 1;
			mapIdx = 66 + k;

			this.baseExp = expTierA[k];
			this.baseGold = expTierB[k];
			this.spellList = comboRules[k];
			this.actionScripts = null;
		} else if (itemId > 200) {
			int k = itemId % 100 - 1;
			mapIdx = 60 + k;

			this.baseExp = expTable[k];
			this.baseGold = goldTable[k];
			this.spellList = ruleSpecs[k];
			this.actionScripts = null;
		} else {
			mapIdx = this.cooldownTable.length - 1;
			this.baseExp = 30000;
			// A negative gold base signals updateDisplay to give each active role the absolute
			// value as skill points.
			this.baseGold = -3;
			this.spellList = "1*20|3*20|4*5|5*5|6*5|7*5";
			this.actionScripts = null;
		}

		this.cooldownTable[mapIdx]++;
	}

	/**
	 * 随机抽取3次，生成“编号*数量|”格式的掉落串
	 */
	private static String buildDropString(short[] frameIds) {
		String result;
		int[] counts = new int[frameIds.length];
		for (int i = 0; i < 3; i++) {
			// Three random picks are made with repetition allowed, so the counts always sum to 3.
			int ri = GameState2.randomInt(0, frameIds.length - 1);
			counts[ri]++;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] > 0)
				buf.append(frameIds[i]).append("*").append(counts[i]).append("|");
		}
		result = buf.toString();
		return result;
	}

	/** 发放奖励并显示结算界面 */
	public final void updateDisplay() {

		this.addGold(this.baseExp);

		int[] oldLevels = new int[5];
		System.arraycopy(levels, 0, oldLevels, 0, 5);

		int[] points = new int[5];
		if (this.baseGold < 0) {
			for (int i = 0; i < 5; i++) {
				points[i] = this.baseGold;
				if (isRoleActive(i))
					applySkill(Math.abs(this.baseGold), i);
			}
		} else
			points = this.awardExp(this.baseGold, true);

		boolean[] levelUps = new boolean[5];
		for (int i = 0; i < 5; i++) {
			if (this.levels[i] > oldLevels[i])
				levelUps[i] = true;
		}

		// 道具归包
		short[] itemIds = null;
		short[] quantities = null;

		String[] entries = StringUtil.split(this.spellList, '|');
		if (entries != null && entries.length != 0) {
			// hitCount is reused here as the number of reward entries. The result length adds 3
			// plus the party size to that count.
			hitCount = entries.length;

			itemIds = new short[hitCount];
			quantities = new short[hitCount];
			String[] pair;
			for (int n = 0; n < hitCount; n++) {
				pair = StringUtil.split(entries[n], '*');
				itemIds[n] = Short.parseShort(pair[0]);
				quantities[n] = Short.parseShort(pair[1]);

				Item item = GameState2.getItem(itemIds[n]);
				if (item != null)
					this.addItemsById(itemIds[n], quantities[n]);
			}
		}

		int length = 3 + getRoleCount(true) + hitCount;
		GameState2.battle.resultScreen.setResult(this.baseExp, points, levelUps, itemIds, quantities, length, true);
	}

	/**
	 * 执行奖励脚本：-1加金钱，-2加经验，其余为道具
	 */
	public final void runActionScript(int index) {
		int propId;
		int count;

		String[] groups = StringUtil.split(GameState2.scene.scripts[index], '|');
		int len1 = groups.length;
		String[] parts;
		for (int i = 0; i < len1; i++) {
			parts = StringUtil.split(groups[i], '*');
			// Ids -1 and -2 are reserved for gold and experience; any other id is treated as an
			// item.
			propId = Integer.parseInt(parts[0]);
			count = Integer.parseInt(parts[1]);

			if (propId == -1)
				addGold(count);
			else if (propId == -2)
				awardExp(count, false);
			else
				addItems(new Skill((short) propId), count);
		}
	}

	/**
	 * 为前两个同伴设定攻击目标
	 */
	public final void setTarget(Unit actor, Unit actor2) {
		if (actor != companions[0] && actor != companions[1])
			return;

		if (actor.target == actor2)
			return;

		if (!actor.validateTarget()) {
			actor.hasTarget = true;
			actor.target = actor2;
			return;
		}

		// An in-range current target within 80 pixels horizontally is kept rather than switched.
		if (actor.isInRange(actor.target) && Math.abs(actor.posX - actor.target.posX) <= 80)
			return;

		if (!actor.isInRange(actor2))
			return;

		actor.target = actor2;
	}
}
