/*
 * Holds one script condition: parse reads the arguments its kind needs from the script reader, and
 * evaluate turns them into an int from game state, with 1 or 0 for yes/no kinds. Kinds 3, 4, 5 and
 * 8 look up a mission by taskId through MissionManager and test its flags. Kinds 6 and 10 compare
 * the hero's item count or gold against countArg. Kinds 0, 1 and 9 return a number rather than a
 * truth value. parse must run before evaluate, since evaluate only reads the fields parse fills.
 */
package com.fs.arpg;

// 脚本条件：按类型读取参数，求值结果为整数（布尔条件返回 1 或 0）
public final class Condition implements Expression {
    private int kind; // 条件类型
    /**
     * Comparison code, read only by kind 10; evaluate handles only 11, and any other value makes
     * the condition 0.
     */
    private byte op;
    private int literal;
    private short itemId; // 物品ID
    private String statName; // 属性名
    private int countArg; // 物品数量 / 金钱数量
    private int flagId; // 标志ID

    /**
     * Shared by kinds 3, 4, 5 and 8, and left at 0 for kinds that do not read it.
     */
    private short taskId = 0;

    Condition(int kind) {
        this.kind = kind;
    }

    /**
     * parse reads a different argument layout per kind; the order of reads must match the script
     * data exactly, and kinds 2, 9 and unknown kinds consume nothing.
     */
    public final void parse(SpriteSheet reader) {
        switch (kind) {
            case 0:
                literal = reader.readInt();
                break;
            case 1:
                statName = reader.readString();
                break;
            case 3:
                taskId = reader.readShort();
                break;
            case 4:
                taskId = reader.readShort();
                break;
            case 5:
                taskId = reader.readShort();
                break;
            case 6:
                itemId = reader.readShort();
                countArg = reader.readByte();
                break;
            case 7:
                flagId = reader.readInt();
                break;
            case 8:
                taskId = reader.readShort();
                break;
            case 9:
                break;
            case 10:
                op = reader.readByte();
                countArg = reader.readInt();
                return;
            default:
                return;
        }
    }

    public final int evaluate() {
        switch (kind) {
            case 0:
                return literal;
            case 1:
                return Game.getStat(statName);
            case 2:
            default:
                return 0;
            case 3:
                Task mission = MissionManager.getInstance().getMission(taskId);
                if (mission.active) {
                    return 1;
                } else {
                    return 0;
                }
            case 4:
                Task mission2 = MissionManager.getInstance().getMission(taskId);
                if (mission2.active && mission2.inProgress) {
                    return 1;
                } else {
                    return 0;
                }
            case 5:
                Task mission3 = MissionManager.getInstance().getMission(taskId);
                // True for a mission that is no longer active but was started or finished; for
                // example, active false with inProgress true gives 1.
                if (!mission3.active && (mission3.inProgress || mission3.done)) {
                    return 1;
                } else {
                    return 0;
                }
            case 6:
                // Example: with countArg 3 this gives 1 once the hero holds 3 or more of itemId,
                // and 0 with 2.
                if (Game.hero.countItem(itemId) >= countArg)
                    return 1;
                else
                    return 0;

            case 7:
                if (Game.hero.isRoleActive(flagId))
                    return 1;
                else
                    return 0;

            case 8:
                if (MissionManager.getInstance().getMission(taskId).done)
                    return 1;
                else
                    return 0;

            case 9:
                // Returns the raw count, so used as a truth value it is nonzero once any map has
                // been cleared.
                return Game.hero.mapsCleared;
            case 10:
                boolean conditionResult = false;

                switch (op) {
                    case 11:
                        // Example: gold 120 with countArg 100 gives 1, while gold 99 gives 0.
                        if (Game.hero.gold >= countArg)
                            conditionResult = true;

                        break;
                    default:
                        break;
                }

                return conditionResult ? 1 : 0;
        }
    }
}
