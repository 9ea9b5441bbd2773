package com.fs.arpg;

/**
 * Mission type 2: a step with no record of its own beyond the common task fields. A script marks
 * it done (opcode 98), and the next tick grants its rewards through Task.update().
 */
public final class QuestStep extends Task {

    /**
     * All the work, rewards included, is in the shared Task.update().
     */
    public final void onTick() {
        update();
    }
}
