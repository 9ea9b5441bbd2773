/*
 * Represents a mission read from a data stream, optionally chained to a parent mission that
 * readFrom builds recursively and that save, load and reset follow down the chain. The done,
 * active and inProgress flags drive both this class and script conditions. start builds a list of
 * lines (any extra lines, a heading and one line per reward), shows the first in the battle
 * message box and registers itself as the battle's pending task. advance then steps through the
 * lines on each call, paying each reward as its line is passed, and may end with an upgrade prompt
 * for an item of kind 8.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Task {
    public Task parent;

    /**
     * Index in lines of the first reward line; the lines before it are the extra lines and the
     * heading.
     */
    private int stepBase;
    public boolean sideTask;
    public boolean active;
    public boolean inProgress;
    public short id;
    public int progressValue;
    public char[] descChars; // 任务描述
    public char[] nameChars; // 任务名称
    public int[] rewardData; // 任务奖励数据：高8位为类型，其余为数值
    private String[] lines;
    private int lastIndex;
    /**
     * Current line; besides 0..lastIndex it takes -1 while the upgrade prompt waits, and -2 after
     * key 200 was pressed at that prompt.
     */
    private int lineIndex;
    private Item pendingItem;
    private short lastItemId;

    boolean done;

    public Task() {
        this.pendingItem = null;
        this.lastItemId = 0;
    }

    /**
     * Uses the parent's value only when the parent's progressValue is nonzero and this task is in
     * progress; otherwise it returns this task's own progressValue.
     */
    public int getValue() {
        if (parent != null && parent.progressValue != 0) {
            if (!inProgress) {
                return progressValue;
            }
            return parent.getValue();
        }
        return progressValue;
    }

    /**
     * Writes done, active and inProgress, then a presence flag and the parent's record,
     * recursively; any write error is ignored and leaves the record short.
     */
    public void save(DataOutputStream dos) {
        try {
            dos.writeBoolean(done);
            dos.writeBoolean(active);
            dos.writeBoolean(inProgress);
            dos.writeBoolean(parent != null);
            if (parent != null) {
                parent.save(dos);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads in the same order as save; the parent must already exist, as built by readFrom, before
     * its record is loaded.
     */
    public void load(DataInputStream dis) {
        try {
            done = dis.readBoolean();
            active = dis.readBoolean();
            inProgress = dis.readBoolean();
            if (dis.readBoolean()) {
                parent.load(dis);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The parent id and the parent's whole record come first, so records nest from the outermost
     * parent inward, and a negative id means no parent. Several values are read and discarded to
     * keep the stream aligned.
     */
    public void readFrom(DataInputStream dis) throws IOException {
        short parentId = dis.readShort();
        if (parentId >= 0) {
            parent = MissionManager.createMission(parentId);
            parent.readFrom(dis);
        }
        progressValue = dis.readShort();
        dis.readShort();
        dis.readShort();
        id = dis.readShort();
        sideTask = dis.readBoolean();
        nameChars = dis.readUTF().toCharArray();
        descChars = dis.readUTF().toCharArray();
        dis.readUTF();
        dis.readInt();
        rewardData = new int[dis.readShort()];
        int length =  rewardData.length;
        for (int i = 0; i < length; i++) {
            int type;
            // The reward type sits in the top 8 bits and the value below it.
            rewardData[i] |= ((type = dis.readShort()) << 24);
            switch (type) {
                case 0:
                    rewardData[i] |= (dis.readInt() & 65535);
                    break;
                case 1:
                    rewardData[i] |= (dis.readInt() & 65535);
                    break;
                case 2:
                    // Type 2 packs the item id into bits 8..23 and the count into bits 0..7; for
                    // example, id 18 with count 3 gives a low part of 18 << 8 | 3 = 4611.
                    rewardData[i] |= (((dis.readInt() & 65535) << 8) | (dis.readInt() & 255));
                    break;
                case 3:
                    rewardData[i] |= (dis.readInt() & 65535);
                    break;
            }
        }
    }

    /**
     * With a parent, both this task and its parent must be in progress; without one, inProgress
     * alone decides.
     */
    public final boolean isComplete() {
        if (parent == null) {
            return inProgress;
        }
        if (inProgress && parent.inProgress) {
            return true;
        }
        return false;
    }

    final boolean advance(int key) {
        if (lineIndex - stepBase >= 0) {
            int rewardType = rewardData[lineIndex - stepBase] >>> 24;
            switch (rewardType) {
                case 0:
                    int gold = rewardData[lineIndex - stepBase] & 0xFFFF;
                    Game.hero.addGold(gold);
                    break;
                case 1:
                    int exp = rewardData[lineIndex - stepBase] & 0xFFFF;
                    Game.hero.awardExp(exp, false);
                    break;
                case 2:
                    int itemCount = rewardData[lineIndex - stepBase] & 0xFF;
                    lastItemId = (short) (rewardData[lineIndex - stepBase] >> 8);
                    Item item = Game.getItem(lastItemId);
                    Game.hero.addItemsById(lastItemId, itemCount);
                    // An item of kind 8 is kept so that an upgrade prompt appears after the last
                    // line.
                    if (item.kind == 8) {
                        pendingItem = item;
                    }
                    break;
                case 3:
                    int merit = rewardData[lineIndex - stepBase] & 0xFFFF;
                    Game.hero.addMerit(merit);
                    break;
            }
        }

        if (lineIndex > lastIndex - 1) {
            if (pendingItem != null) {
                StringBuffer promptText = new StringBuffer()
                        .append("获得{")
                        .append(pendingItem.description)
                        .append("}，功能：")
                        .append(pendingItem.name)
                        .append("是否立刻强化?");
                Game.battle.messageBox.action = 118;
                Game.battle.messageBox.showChoice(promptText.toString().toCharArray());
                pendingItem = null;
                // -1 marks that the prompt is up; later calls react only to keys 400 and 200.
                lineIndex = -1;
                return false;
            }
            return true;
        } else {
            // At the prompt, key 400 finishes at once and key 200 moves to -2; at -2, a second key
            // 200 clears the battle's waiting flag and finishes.
            if (lineIndex == -1) {
                if (key == 400) {
                    return true;
                }

                if (key == 200) {
                    --lineIndex;
                }

                return false;
            } else if (lineIndex == -2) {
                if (key == 200) {
                    Game.battle.waitingForInput = false;
                    return true;
                }

                return false;
            } else {
                ++lineIndex;
                Game.battle.messageBox.show(lines[lineIndex].toCharArray());
                return false;
            }
        }
    }

    /**
     * Draws the task's progress at (x, y) within width w and returns the height used; a task of
     * its own kind shows its description, or its parent's progress once it is done.
     */
    public int draw(Graphics g, int x, int y, int w) {
        // Delegation depends on inProgress rather than done: an in-progress task with a parent
        // draws the parent, recursively, and otherwise its own description.
        if (inProgress && parent != null) {
            return parent.draw(g, x, y, w);
        }
        return BitmapFont.getInstance().drawWrappedText(g, descChars, x, y, w);
    }

    /**
     * True when this is the mission with the given id (its key in MissionManager).
     */
    public final boolean matches(int taskId) {
        return id == taskId;
    }

    /**
     * Clears done and inProgress along the whole parent chain; active is left as it is.
     */
    public void reset() {
        done = false;
        inProgress = false;
        if (parent != null) {
            parent.inProgress = false;
            parent.reset();
        }
    }

    void onStart(){
    }
   /**
    * Returns true only when start was called. An in-progress task with a parent first lets the
    * parent tick and starts only if the parent is then in progress. A task not in progress calls
    * onStart on its parent if it has one, and otherwise on itself.
    */
   public final boolean update()
    {
        if(inProgress)
        {
            if(parent != null)
            {
                parent.onTick();
                if(parent.inProgress)
                {
                    start();
                    return true;
                } else
                {
                    return false;
                }
            } else
            {
                start();
                return true;
            }
        }
        if(parent != null)
        {
            parent.onStart();
            return false;
        } else
        {
            onStart();
            return false;
        }
    }

    public void onTick() {
    }

    public String[] getExtraLines() {
        return null;
    }

    public void onInit() {
    }

    /**
     * Does nothing for a finished task or one with an empty name; otherwise it adds to the
     * side-task and all-task stats on every call.
     */
    public final void start() {
        if (done || nameChars.length == 0) {
            return;
        }

        if (sideTask)
        {
            Game.addStat("支线任务", 1);
        }

        Game.addStat("所有任务", 1);

        onInit();

        // Task reward handling
        int rewardCount = rewardData.length;
        String[] extraLines = getExtraLines();

        // Example: 2 extra lines and 3 rewards give stepBase 3 and six lines, with the heading at
        // 2, rewards at 3..5 and lastIndex 5.
        if (extraLines != null) {
            stepBase = extraLines.length + 1;
            lines = new String[rewardCount + stepBase];
            System.arraycopy(extraLines, 0, lines, 0, extraLines.length);
            StringBuffer heading = new StringBuffer()
                    .append("任务:")
                    .append(nameChars)
                    .append(" ")
                    .append(TextTable.getInstance().getText((short) 21));
            lines[extraLines.length] = heading.toString();
        } else {
            stepBase = 1;
            lines = new String[rewardCount + stepBase];
            StringBuffer heading = new StringBuffer()
                    .append("任务:")
                    .append(nameChars)
                    .append(" ")
                    .append(TextTable.getInstance().getText((short) 21));
            lines[0] = heading.toString();
        }

        lineIndex = 0;
        lastIndex = lines.length - 1;

        for (int i = 0; i < rewardCount; i++) {
            int rewardType = rewardData[i] >>> 24;
            switch (rewardType) {
                case 0:
                    lines[i + stepBase] = new StringBuffer()
                            .append("获得金钱")
                            .append(rewardData[i] & 0xFFFF)
                            .toString();
                    break;
                case 1:
                    lines[i + stepBase] = new StringBuffer()
                            .append("获得经验")
                            .append(rewardData[i] & 0xFFFF)
                            .toString();
                    break;
                case 2:
                    // The shift and short cast drop the type bits, leaving the item id.
                    Item item = Game.getItem((short) (rewardData[i] >> 8));
                    lines[i + stepBase] = new StringBuffer()
                            .append("获得")
                            .append(item.description)
                            .append(rewardData[i] & 0xFF)
                            .append("个")
                            .toString();
                    break;
                case 3:
                    lines[i + stepBase] = new StringBuffer()
                            .append("获得功勋")
                            .append(rewardData[i] & 0xFFFF)
                            .toString();
                    break;
            }
        }

        if (lines.length > 0) {
            Game.battle.clearText();
            Game.battle.pendingTask = this;
            Game.battle.messageBox.show(lines[lineIndex].toCharArray());
        }

        // Clearing active means script conditions of kind 3 now see this mission as inactive.
        active = false;
    }
}
