/*
 * Singleton that holds achievement (quest) state: per-quest completion flags and completion times,
 * accumulated achievement points, and a set of summary statistics. checkAll publishes the point
 * total as a game stat, then walks four tiers of parallel arrays (quest id, stat name, threshold).
 * Each quest whose stat has reached its threshold is completed and paid the rewards parsed from
 * rewardSpecs. save and load move all of this state through one fixed binary layout, so their
 * field order must match. buildDescription and getSortedIds read the same tables to build display
 * text and ordering.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class QuestManager {

	private static QuestManager instance;
	/**
	 * Only getInstance calls this. rewardTimes starts with one zero slot per quest, and completed
	 * is sized by its own initializer.
	 */
	private QuestManager() {
		rewardTimes = new long[QUEST_COUNT];
	}
	/**
	 * Creates the shared instance on the first call. Every later call returns the same object, so
	 * quest state persists between callers.
	 */
	public static QuestManager getInstance() {
		if (null == instance)
			instance = new QuestManager();
		return instance;
	}
	/**
	 * Refills and returns the same 13-slot array on every call, so an array from an earlier call
	 * is overwritten. A boss time of zero is shown as a placeholder string instead of being passed
	 * to formatTime.
	 */
	public final String[] getSummary() {
		summaryValues[0] = maxDamage+"";
		summaryValues[1] = bossKills+"";
		summaryValues[2] = battleWins+"";
		summaryValues[3] = gradeLevel+"";
		summaryValues[4] = Game.getStat("杀死敌人")+"";
		// playTime is divided by 1000 before formatting, for example 90000 gives formatTime(90).
		summaryValues[5] = Game.formatTime((int)(playTime/1000))+"";
		summaryValues[6] = beastTime==0?"无":Game.formatTime(beastTime);
		summaryValues[7] = guardianTime==0?"无":Game.formatTime(guardianTime);
		summaryValues[8] = generalTime==0?"无":Game.formatTime(generalTime);
		summaryValues[9] = corruptCaptainTime==0?"无":Game.formatTime(corruptCaptainTime);
		summaryValues[10] = golemTime==0?"无":Game.formatTime(golemTime);
		summaryValues[11] = kingTime==0?"无":Game.formatTime(kingTime);
		summaryValues[12] = captainTime==0?"无":Game.formatTime(captainTime);
		
		
		return summaryValues;
	}

	/**
	 * Keeps the highest value seen.
	 */
	public final void updateMaxDamage(int damage) {
		// A lower damage returns early, and an equal one stores the same value. Example: with max
		// 120, damage 90 leaves 120 and damage 150 stores 150.
		if (this.maxDamage > damage)
			return;
		this.maxDamage = damage;
	}
	
	/**
	 * Changed only by updateMaxDamage, reset and load.
	 */
	private int maxDamage;
	public int bossKills;
	public int battleWins;
	public int gradeLevel=1;
	
	public long playTime;
	/**
	 * Boss clear times are ints passed straight to formatTime; zero means no time has been
	 * recorded.
	 */
	public int beastTime;
	public int guardianTime;
	public int generalTime;
	public int corruptCaptainTime;
	public int golemTime;
	public int kingTime;
	public int captainTime;
	
	/**
	 * Bit n is set when quest n completes during the latest checkAll, which clears the mask first,
	 * so it holds only quests newly completed in that pass. Example: quest 3 sets 1L << 3 = 8.
	 * Sixty-four quests fill the 64 bits of the long.
	 */
	long completedMask;
	
	/**
	 * save refreshes this map from the current game stats before writing it, load adds entries
	 * read from the stream, and reset clears it.
	 */
	private Hashtable progressMap = new Hashtable();  // String->Integer
	
	/**
	 * Names of the game stats whose positive values save writes out.
	 */
	private String[] trackedStats = {
		"迪诺等级",
		"威尔等级",
		"狄安娜等级",
		"露露等级",
		"豹王等级",
		"开宝箱",
		"普通武器",
		"精良武器",
		"完美武器",
		"普通防具",
		"精良防具",
		"完美防具",
		"完美套装",
		"初级晶石",
		"中级晶石",
		"高级晶石",
		"拥有金钱",
		"拥有饰品",
		"购买金钱",
		"购买功勋",
		"购买材料",
		"开启三倍经验",
		"开启三倍金钱",
		"开启驭龙",
		"购买破",
		"支线任务",
		"所有任务",
		"花费金钱",
		"使用大生命药",
		"使用大恢复药",
		"功勋点数",
		"成就点数",
		"杀死敌人",
		"竞技场普通",
		"竞技场困难",
		"竞技场地狱",
		"打败魔将",
		"打败魔像",
		"打败团长",
		"打败神兽",
		"打败守护",
		"打败威尔",
		"打败魔化团长",
		"打败国王"	
	};
	
	/**
	 * Indexed by quest id, holding Clock.now from when the quest completed. getSortedIds orders
	 * quests by these values.
	 */
	private long[] rewardTimes;

	/**
	 * Sizes rewardTimes and completed and matches the bit width of completedMask. The per-quest
	 * tables (titles, descriptions, rewardSpecs, rewardPoints) are indexed by the same quest id.
	 */
	private final static int QUEST_COUNT = 64;
	
	
	/**
	 * Sum of rewardPoints for completed quests. checkAll publishes it as the stat "成就点数" before
	 * any tier is checked, so quest 49 (threshold 3000 on that stat) only sees points earned
	 * before the current call.
	 */
	public int points = 0;
	private String[] summaryValues = new String[13];

	public String[] titles = {
		/*0*/  "初级剑士",
		"高级斗士",
		"神临剑士",
		"护卫",
		"武技长",
		"冲锋队长",
		"术士",
		"吟唱者",
		"预言家",
		"游侠",/*9*/
		"神射手",
		"逐风箭神",
		"武斗家",
	    "狂战士",
	    "领主",
		"寻宝者",
		"寻宝猎人",
		"武器精通",
		"武器专家",
		"武器达人",/*19*/
		"防具精通",
		"防具专家",
		"防具达人",
		"卓越登场",
		"完美无缺",/*24*/
		"晶石精通",
		"晶石专家",
		"晶石达人",
		"金山银山",
		"富甲天下",
		"饰品商人",
		"飞来横财",
		"英勇卓越",
		"雪中送炭",/*33*/
		"有如神助",
		"生财有道",
		"驭龙高手",
		"开锁巧手",
		"势如破竹",/*38*/
		"石破天惊",
		"乐善好施",
		"百无遗漏",
		"完美主义",
		"一掷千金",
		"散尽家财",
		"连绵不绝",
		"生生不息",
		"小有所成",
		"共创辉煌",
		"最高荣誉",
		"百人斩",
		"千人斩",
		"万人斩",
		"竞技新兵",
		"竞技高手",
		"竞技达人",
		"魔将覆灭",
		"摆脱魔像",
		"团长败退",
		"神兽当道",
		"守护来袭",
		"战友反目",
		"魔首现身",
		"国王伏诛"
	};

	/**
	 * Description of each quest.
	 */
	private String[] descriptions = {
		"迪诺等级达到10级。",
		"迪诺等级达到30级。",
		"迪诺等级达到50级。",
		"威尔等级达到10级。",
		"威尔等级达到30级。",
		"威尔等级达到50级。",
		"狄安娜等级达到10级。",
		"狄安娜等级达到30级。",
		"狄安娜等级达到50级。",
		"露露等级达到10级。",
		"露露等级达到30级。",
		"露露等级达到50级。",
		"豹王等级达到10级",
		"豹王等级达到30级。",
		"豹王等级达到50级。",
		"开启十个宝箱",
		"开启五十个宝箱",
		"获得所有普通武器",
		"获得所有精良武器",
		"获得所有完美武器",
		"获得所有普通防具",
		"获得所有精良防具",
		"获得所有完美防具",
		"获得一套完美套装",
		"获得全部完美套装",
		"拥有50个以上的初级晶石",
		"拥有50个以上的中级晶石",
		"拥有50个以上的高级晶石",
		"财富达到10万",
		"财富达到50万",
		"获得全部饰品",
		"第一次购买金钱",
		"第一次购买功勋",
		"第一次购买升级材料",
		"开启三倍经验",
		"开启双倍金钱",
		"开启驭龙飞行",
		"开启破宝钥匙",
		"使用“杀”1次",
		"使用“杀”10次",
		"完成第一个支线",
		"完成所有支线任务",
		"完成所有任务",
		"花费金钱10万",
		"花费金钱50万",
		"使用50个大生命药剂",
		"使用50个大恢复药剂",
		"获得1000功勋",
		"获得50000功勋",
		"获得3000成就点数",
		"杀死100个敌人",
		"杀死1000个敌人",
		"杀死10000个敌人",
		"竞技场普通难度通过",
		"竞技场困难难度通过",
		"竞技场地狱难度通过",
		"战胜BOSS魔将",
		"战胜并摆脱魔像追击",
		"战胜骑士团团长巴泽尔",
		"战胜守护神兽",
		"战胜神之意识守护",
		"战胜王都骑兵队队长威尔",
		"战胜魔族首领巴尔扎克",
		"战胜王都国王"
		
	};

	

	/**
	 * Reward to player for completing each quest, as "type*count" entries
	 * separated by '|'. Type -1 is gold, -2 experience, -3 merit, any other
	 * value an item id.
	 */
	public String[] rewardSpecs = {
			"-1*1000",
			"-1*2000",
			"-1*5000",
			"-1*1000",
			"-1*2000",
			"-1*5000",
			"-1*1000",
			"-1*2000",
			"-1*5000",
			"-1*1000",
			"-1*2000",
			"-1*5000",
			"-1*1000",
			"-1*2000",
			"-1*5000",
			"0*10",
			"1*10",
			"-1*1000",
			"-1*5000",
			"-1*10000",
			"-1*10000",
			"-1*5000",
			"-1*10000",
			"-1*5000",
			"-1*30000",
			"100*2|103*2|106*2|109*2|112*2",
			"101*2|104*2|107*2|110*2|113*2",
			"102*2|105*2|108*2|111*2|114*2",
			"-2*20000",
			"-2*50000",
			"-1*10000",
			"-1*2000",
			"-1*1000",
			"-1*1000",
			"-1*1000",
			"-1*1000",
			"-1*1000",
			"-1*1000",
			"-1*1000",
			"-1*5000",
			"-3*2000",
			"-1*10000",
			"-1*5000",
			"-1*10000",
			"-1*20000",
			"-1*2000|4*1|5*1",
			"-1*1000|4*1|5*1",
			"-2*5000",
			"-2*50000",
			"-1*20000",
			"100*2|103*2|106*2|109*2|112*2",
			"101*2|104*2|107*2|110*2|113*2",
			"102*2|105*2|108*2|111*2|114*2",
			"-1*1000",
			"-1*5000",
			"-1*10000",
			"-1*1000",
			"-1*1500",
			"-1*2000",
			"-1*2500",
			"-1*3000",
			"-1*3500",
			"-1*4000",
			"-1*4500"
	};

	/**
	 * Achievement points added to points when the quest with the same index completes.
	 */
	private short[] rewardPoints = {
			10,
			30,
			50,
			10,
			30,
			50,
			10,
			30,
			50,
			10,
			30,
			50,
			10,
			30,
			50,
			10,
			30,
			20,
			50,
			100,
			20,
			50,
			100,
			20,
			200,
			50,
			50,
			50,
			100,
			200,
			50,
			50,
			50,
			50,
			50,
			50,
			50,
			50,
			50,
			500,
			50,
			100,
			100,
			50,
			100,
			50,
			50,
			50,
			100,
			50,
			10,
			50,
			100,
			20,
			50,
			70,
			50,
			50,
			50,
			50,
			50,
			50,
			75,
			100
	};
	/**
	 * Once a flag is true, checkAndComplete skips that quest, so its rewards are paid once. Only
	 * reset or load clears a flag.
	 */
	public boolean[] completed = new boolean[QUEST_COUNT];

	/**
	 * Each tier is three parallel arrays: quest ids, stat names and thresholds. checkAll evaluates
	 * only the ids listed in these tiers. Ids rise across tiers, which buildDescription relies on
	 * when it compares a quest id against each tier's last id.
	 */
	private int[] tierOneIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	
	private String[] tierOneNames = {
			"迪诺等级",
			"迪诺等级",
			"迪诺等级",
			"威尔等级",
			"威尔等级",
			"威尔等级",
			"狄安娜等级",
			"狄安娜等级",
			"狄安娜等级",
			"露露等级",
			"露露等级",
			"露露等级",
			"豹王等级",
			"豹王等级",
			"豹王等级"
	};
	private int[] tierOneThresholds = {
			10,
			30,
			50,
			10,
			30,
			50,
			10,
			30,
			50,
			10,
			30,
			50,
			10,
			30,
			50 };
	private int[] tierTwoIds = {
			15,
			16,
			19,
			21,
			22,
			25,
			26,
			27,
			29,
			30,
	};
	
	private String[] tierTwoNames = {
			"开宝箱",
			"开宝箱",
			"完美武器",
			"精良防具",
			"完美防具",
			"初级晶石",
			"中级晶石",
			"高级晶石",
			"拥有金钱",
			"拥有饰品"
	};
	/**
	 * Compared with >= against Game.getStat. Example: quest 29 completes once the stat "拥有金钱"
	 * reaches 500000.
	 */
	private int[] tierTwoThresholds = {
			10,
			50,
			24,
			30,
			30,
			50,
			50,
			50,
			500000,
			7
	};
	private int[] tierThreeIds = {

			31,
			32,
			33,
			34,
			35,
			36,
			38,
			41,
			42,
			44
	};
	

	
	private String[] tierThreeNames = {
			"购买金钱",
			"购买功勋",
			"购买材料",
			"开启三倍经验",
			"开启三倍金钱",
			"开启驭龙",
			"购买破",
			"支线任务",
			"所有任务",
			"花费金钱"
	};
	private int[] tierThreeThresholds = {
			1,
			1,
			1,
			1,
			1,
			1,
			1,
			13,
			38,
			500000
	};
	
	private int[] tierFourIds = { 
			47, 
			48,
			49,
			51,
			52,
			53,
			54,
			55,
			56,
			57,
			58,
			59,
			60,
			61,
			62,
			63
		};

	
	private String[] tierFourNames = {
			"功勋点数",
			"功勋点数",
			"成就点数",
			"杀死敌人",
			"杀死敌人",
			"竞技场普通",
			"竞技场困难",
			"竞技场地狱",
			"打败魔将",
			"打败魔像",
			"打败团长",
			"打败神兽",
			"打败守护",
			"打败威尔",
			"打败魔化团长",
			"打败国王"	
	};
	
	private int[] tierFourThresholds = {
			1000,
			50000,
			3000,
			1000,
			10000,
			1,
			1,
			1,
			1,
			1,
			1,
			1,
			1,
			1,
			1,
			1 };
	
	

	/**
	 * Completes each quest whose statistic has reached its threshold and
	 * grants its rewards.
	 */
	private void checkAndComplete(int[] ids, String[] stats, int[] thresholds) {
		for (int i = 0; i < ids.length; ++i) {
			if (completed[ids[i]])
				continue;
			// ids, stats and thresholds are parallel arrays; entry i of each describes the same
			// quest, so all three must keep the same length and order.
			int quest = ids[i], stat = Game.getStat(stats[i]), threshold = thresholds[i];
			if (stat >= threshold) {

				// The time is recorded so getSortedIds can list recently completed quests first.
				rewardTimes[quest] = Clock.now;

				completed[quest] = true;

				String spec = rewardSpecs[quest];
				// An empty spec pays nothing. Otherwise each '|' entry is split at '*' into type
				// and count. Example: "-1*2000|4*1|5*1" pays 2000 gold, then one of item 4 and one
				// of item 5.
				if (spec.length() != 0) {
					String[] entries = Draw.split(spec, '|');
					for (int k = 0; k < entries.length; ++k) {
						int split = entries[k].indexOf("*");
						int type = Integer.parseInt(entries[k].substring(0, split));
						int count = Integer.parseInt(entries[k]
								.substring(split + 1));
						if (type == -1) {
							Game.hero.addGold(count);
						} else if (type == -2) {
							Game.hero.awardExp(count,false);
						}  else if (type == -3) {
							Game.hero.addMerit(count);
						} else {
							// Non-negative types are item ids, narrowed to short.
							Game.hero.addItemsById((short) type, count);
						}
					}
				}

				completedMask |= 1L << quest;

				this.points += rewardPoints[quest];
			}
		}
	}

	/**
	 * The steps run in order: publish points, clear completedMask, then check tiers one to four.
	 * Points earned in this call reach the "成就点数" stat only on the next call.
	 */
	public final void checkAll() {
		Game.setStat("成就点数", points);
		completedMask = 0L;
		
		checkAndComplete(tierOneIds, tierOneNames, tierOneThresholds);
		checkAndComplete(tierTwoIds, tierTwoNames, tierTwoThresholds);
		checkAndComplete(tierThreeIds, tierThreeNames, tierThreeThresholds);
		checkAndComplete(tierFourIds, tierFourNames, tierFourThresholds);
	}
	

	/**
	 * Layout: for each quest, a long time and a boolean; then points, the summary ints and
	 * playTime as a long; then a short count followed by that many (UTF name, short value) pairs.
	 * load reads exactly this order. An exception stops writing midway and is swallowed.
	 */
	public final void save(DataOutputStream dos) {
		try {
			int questCount;
			questCount = rewardTimes.length;

			for (int i = 0; i < questCount; ++i) {
				dos.writeLong(rewardTimes[i]);
				dos.writeBoolean(completed[i]);
			}

			dos.writeInt(points);
			dos.writeInt(maxDamage);
			dos.writeInt(bossKills);
			dos.writeInt(battleWins);
			dos.writeInt(gradeLevel);
			dos.writeLong(playTime);
			dos.writeInt(beastTime);
			dos.writeInt(guardianTime);
			dos.writeInt(generalTime);
			dos.writeInt(corruptCaptainTime);
			dos.writeInt(golemTime);
			dos.writeInt(kingTime);
			dos.writeInt(captainTime);

			// The count must be written before the pairs, so the map is counted first. Both loops
			// keep only values above zero, so the count matches the number of pairs written.
			int count = 0;
			for (int i = 0, m = trackedStats.length; i < m; ++i) {
				int value = Game.getStat(trackedStats[i]);
				// Keys put into the map earlier by load stay in it even if they are not in
				// trackedStats.
				progressMap.put(trackedStats[i], new Integer(value));
			}
			for (Enumeration e = progressMap.elements(); e.hasMoreElements();) {
				int value = ((Integer) e.nextElement()).intValue();
				if (value > 0)
					count++;
			}

			dos.writeShort(count);
			for (Enumeration e = progressMap.keys(); e.hasMoreElements();) {
				String stat = (String) e.nextElement();
				int v = ((Integer) progressMap.get(stat)).intValue();
				if (v > 0) {
					dos.writeUTF(stat);
					dos.writeShort(v);
				}
			}
		} catch (Exception ex) {
			// write errors are ignored
		}
	}

	/**
	 * Reads fields in the order save wrote them. If an exception occurs, reading stops, and later
	 * fields keep their previous values.
	 */
	public final void load(DataInputStream dis) {
		try {
			int questCount;
			questCount = rewardTimes.length;

			for (int i = 0; i < questCount; ++i) {
				rewardTimes[i] = dis.readLong();
				completed[i] = dis.readBoolean();
			}

			points = dis.readInt();
			maxDamage = dis.readInt();
			bossKills = dis.readInt();
			battleWins = dis.readInt();
			gradeLevel = dis.readInt();
			playTime = dis.readLong();
			beastTime = dis.readInt();
			guardianTime = dis.readInt();
			generalTime = dis.readInt();
			corruptCaptainTime = dis.readInt();
			golemTime = dis.readInt();
			kingTime = dis.readInt();
			captainTime = dis.readInt();

			short count = dis.readShort();
			for (int i = 0; i < count; ++i) {
				String stat;
				stat = dis.readUTF();
				int v = dis.readShort();
				progressMap.put(stat, new Integer(v));
			}
		} catch (Exception ex) {
			// read errors are ignored
		}
	}

	/**
	 * Builds colour-tagged text from the description, status and reward list, returned as a char
	 * array. The tier is chosen by comparing against each tier's last id: ids up to 14 use tier
	 * one, up to 30 tier two, up to 44 tier three, and the rest tier four. Example: quest 37 falls
	 * in tier three.
	 */
	public final char[] buildDescription(int questId) {
		StringBuffer sb = new StringBuffer();

		sb.append("{0x55ff27成就内容：}|{0xddbb88");
		sb.append(descriptions[questId]);
		sb.append("}|{0xff6410");
		sb.append("成就状态：}{0xddbb88");

		if (questId <= tierOneIds[tierOneIds.length - 1]) {
			appendStatus(sb, questId, tierOneIds, tierOneNames, tierOneThresholds);
		} else if (questId <= tierTwoIds[tierTwoIds.length - 1]) {
			appendStatus(sb, questId, tierTwoIds, tierTwoNames, tierTwoThresholds);
		} else if (questId <= tierThreeIds[tierThreeIds.length - 1]) {
			appendStatus(sb, questId, tierThreeIds, tierThreeNames,
					tierThreeThresholds);
		} else {
			appendStatus(sb, questId, tierFourIds, tierFourNames,
					tierFourThresholds);
		}

		sb.append("}");
		
		

		// The reward section is appended only for a non-empty spec; describeRewards would
		// otherwise parse an empty entry.
		if (rewardSpecs[questId].length() > 0) {
			sb.append("&{0xffcf27成就奖励：}|{0xddbb88").append(
					describeRewards(rewardSpecs[questId]));
			sb.append("}");
		}
		
		return sb.toString().toCharArray();
	}

	

	/**
	 * Finds the quest's position in the tier; if the id is absent, index stays 0 and the first
	 * entry's stat is used. An unfinished quest with a requirement above 2 shows progress, for
	 * example "(23/50)". Every other case shows only the done or not-done word.
	 */
	private void appendStatus(StringBuffer sb, int questId, int[] quests,
			String[] stats, int[] requirements) {
		int index = 0;
		for (int i = 0, count = quests.length; i < count; ++i)
			if (questId == quests[i]) {
				index = i;
				break;
			}
		boolean isDone = completed[questId];
		String statName = stats[index];
		int statReq = requirements[index];
		if (statReq > 2 && !isDone) {
			sb.append("&").append("(").append(Game.getStat(statName)).append(
					"/").append(statReq).append(")");
			return;
		}
		if (!isDone) {
			sb.append("|未完成");
		}
		if (isDone) {
			sb.append("|完成");
		}
	}

	/**
	 * Resets all quest statuses.
	 */
	public final void reset() {

		// Seeds rewardTimes with 64 - i, so quest 0 gets 64 and quest 63 gets 1. getSortedIds
		// therefore lists quests still holding these values in ascending id order.
		completed = new boolean[QUEST_COUNT];
		rewardTimes = new long[QUEST_COUNT];
		for (int i = 0; i < QUEST_COUNT; ++i)
			rewardTimes[i] = QUEST_COUNT - i;

		points = 0;
		maxDamage = 0;
		bossKills = 0;
		battleWins = 0;
		gradeLevel = 1;
		playTime = 0;
		beastTime = 0;
		guardianTime = 0;
		generalTime = 0;
		corruptCaptainTime = 0;
		golemTime = 0;
		kingTime = 0;
		captainTime = 0;
		progressMap.clear();
	}

	

	/**
	 * Expects tier 0 to 3, which copies that tier's ids; tier 4 returns null. The copy is then
	 * sorted in place by rewardTimes in descending order, so the latest completions come first and
	 * the tier arrays themselves are left unchanged.
	 */
	public final int[] getSortedIds(int tier) {
		int[] ids = null;
		
		if (tier == 4) return null;
		
		if (tier == 0) {
			ids = new int[tierOneIds.length];
			System.arraycopy(tierOneIds, 0, ids, 0, ids.length);

		}
		if (tier == 1) {
			ids = new int[tierTwoIds.length];
			System.arraycopy(tierTwoIds, 0, ids, 0, ids.length);
		}
		if (tier == 2) {
			ids = new int[tierThreeIds.length];
			System.arraycopy(tierThreeIds, 0, ids, 0, ids.length);
		}

		if (tier == 3) {
			ids = new int[tierFourIds.length];
			System.arraycopy(tierFourIds, 0, ids, 0, ids.length);
		}
		// sort by reward time, newest first
		int length = ids.length;
		int i, j;
		for (i = 0; i < length; ++i) {
			for (j = i + 1; j < length; ++j) {
				if (rewardTimes[ids[i]] < rewardTimes[ids[j]]) {
					// Because j > i, the two indexes differ, and the three XORs exchange ids[i]
					// and ids[j] without a temporary.
					ids[i] = ids[i] ^ ids[j];
					ids[j] = ids[i] ^ ids[j];
					ids[i] = ids[i] ^ ids[j];
				}
			}
		}
		return ids;
	}

	
	/**
	 * Turns a reward spec into display text with a '|' after every entry. Example: "-1*2000|4*1"
	 * gives "2000金|", then the name of item 4 followed by "*1|".
	 */
	private static String describeRewards(String rewardSpec) {
		String[] entries = Draw.split(rewardSpec, '|');
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < entries.length; ++k) {
			int split = entries[k].indexOf("*");
			int type = Integer.parseInt(entries[k].substring(0, split));
			int count = Integer.parseInt(entries[k].substring(split + 1));
			if (type == -1) {
				sb.append(count).append("金");
			} else if (type == -2) {
				sb.append(count).append("经验");
			} else if (type == -3) {
					sb.append(count).append("功勋");
			} else {
				sb.append(Game.getItem((short) type).name).append("*").append(count);
			}
			sb.append("|");
		}
		return sb.toString();
	}

}
