/*
 * Tracks a kill-count task. readFrom loads the target names and required counts, and onTick
 * compares the per-name counters read through Game.getStat with the recorded progress and
 * announces each change. reset zeroes both, and draw lists each target's status. The counters are
 * shared with Game by name, so reset also clears what the rest of the game has counted.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class KillCountMission extends Task {

    private String[] names;
    private int[] targets;
    /**
     * Last count announced for each target, parallel to names and targets; it is zero until a
     * change is first seen.
     */
    private byte[] progress;

    public final void readFrom(DataInputStream input) throws IOException {
        super.readFrom(input);
        // After the base fields comes a short count, then for each target a UTF name and a short
        // required count.
        short size = input.readShort();
        names = new String[size];
        targets = new int[size];
        progress = new byte[size];
        for (int i = 0; i < size; i++) {
            names[i] = input.readUTF();
            targets[i] = input.readShort();
        }
    }

    public final void reset() {
        super.reset();
        int len = names.length;
        for (int i = 0; i < len; i++) {
            Game.setStat(names[i], 0);
            progress[i] = 0;
        }
    }

    /**
     * Returns the height drawn, 16 pixels per row, so three targets give 48; a finished task with
     * a parent draws the parent instead.
     */
    public final int draw(Graphics g, int x, int y, int colWidth) {
        if (inProgress && parent != null) {
            return parent.draw(g, x, y, colWidth);
        }
        int len = names.length;
        for (int i = 0; i < len; i++) {
            StringBuffer line = new StringBuffer();
            line.append("杀死").append(names[i]).append('(');
            if (inProgress) {
                line.append("完成)");
                BitmapFont.getInstance().drawCharsAt(g, line.toString().toCharArray(), x, y + (i << 4));
            } else if (names[i].equals("妖族护法")) {
                line.append("未完成)");
                BitmapFont.getInstance().drawCharsAt(g, line.toString().toCharArray(), x, y + (i << 4));
            } else {
                line.append(progress[i]).append('/').append(targets[i]).append(')');
                BitmapFont.getInstance().drawCharsAt(g, line.toString().toCharArray(), x, y + (i << 4));
            }
        }
        return len * 16;
    }

    public final void onTick() {
        int kills;
        // A true result from update ends the tick before any counter is read.
        if (update()) return;
        // Assume the task is finished, and let any target still short clear the flag. For example,
        // with target 5, counter 3 and progress 2, progress becomes 3, "name3/5" is shown and the
        // flag is cleared; a counter of 5 keeps the flag set.
        inProgress = true;
        int len = names.length;
        for (int i = 0; i < len; i++) {
            kills = Game.getStat(names[i]);
            if (kills == 0) {
                inProgress = false;
                continue;
            }
            if (kills < targets[i] && kills == progress[i]) {
                inProgress = false;
                continue;
            }
            // A counter above its target leaves the flag set without updating progress or showing
            // a message.
            if (kills <= targets[i] && kills != progress[i]) {
                progress[i] = (byte) kills;
                StringBuffer message = new StringBuffer();
                message.append(names[i]).append(kills).append("/").append(targets[i]);
                Game.battle.showMessage(message.toString().toCharArray());
                if (kills < targets[i]) {
                    inProgress = false;
                }
            }
        }
        // Only a finished task with no parent calls start here; every other case falls through to
        // update.
        if (inProgress && parent == null) {
            start();
            return;
        }
        update();
    }
}
