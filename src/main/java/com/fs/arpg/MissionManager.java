/*
 * Loads every task from /m.mission on first getInstance call, building each one through
 * createMission by its type id and letting it read its own data. save and load walk the tasks by
 * position, so a saved stream only lines up with a table loaded in the same order. updateMissions
 * ticks only active tasks. The query methods split tasks by the sideTask flag and by their active
 * and inProgress state.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Lazily built holder for every task read from /m.mission, indexed by position and by id
 * key.
 */
public final class MissionManager {

    private static MissionManager INSTANCE = null;
    private ObjectTable missions;

    public static MissionManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MissionManager();
        }
        return INSTANCE;
    }

    private MissionManager() {
        loadMissions();
    }

    /**
     * Each task writes its own state in table order; load reads back in that same order.
     */
    public final void save(DataOutputStream output) {
        int total = missions.size();
        for (int i = 0; i < total; i++) {
            Task task = (Task) missions.getAt(i);
            task.save(output);
        }
    }

    public final void load(DataInputStream input) {
        int total = missions.size();
        for (int i = 0; i < total; i++) {
            Task task = (Task) missions.getAt(i);
            task.load(input);
        }
    }

    public final Task getMission(short key) {
        return (Task) missions.get(key);
    }

    public final void updateMissions() {
        int total = missions.size();
        for (int i = 0; i < total; i++) {
            Task task = (Task) missions.getAt(i);
            // Inactive tasks are never ticked, so their progress stays put until something sets
            // active.
            if (task.active) {
                task.onTick();
            }
        }
    }

    public final void resetMissions() {
        int total = missions.size();
        for (int i = 0; i < total; i++) {
            Task task = (Task) missions.getAt(i);
            task.reset();
            // After reset every task is also made inactive, so none ticks until it is activated
            // again.
            task.active = false;
        }
    }

    private void loadMissions() {
        DataInputStream input = null;
        try {
            // Layout: a short task count, then for each task a short type id followed by that
            // task's own data.
            input = Draw.openStream("/m.mission");
            short total = input.readShort();
            missions = new ObjectTable(total);
            for (int i = 0; i < total; i++) {
                short typeId = input.readShort();
                // An id outside 1 to 5 yields null, the readFrom call then throws, and the catch
                // ends loading with only the tasks read so far in the table.
                Task task = createMission(typeId);
                task.readFrom(input);
                // Tasks are keyed by id, so two tasks with the same id compete for one
                // key.
                missions.put(task.id, task);
            }
        } catch (Exception ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Maps type ids 1 to 5 to the task classes; any other id returns null.
     */
    public static Task createMission(int typeId) {
        Task mission = null;
        switch (typeId) {
            case 1:
                mission = new KillCountMission();
                break;
            case 2:
                mission = new QuestStep();
                break;
            case 3:
                mission = new ArrivalMission();
                break;
            case 4:
                mission = new DialogueMission();
                break;
            case 5:
                mission = new ItemMission();
                break;
        }
        return mission;
    }

    /**
     * Returns the value of the first active side task in table order, or -1 if there is none.
     */
    public final int getActiveMissionId() {
        int total = missions.size();
        for (int i = 0; i < total; i++) {
            Task task = (Task) missions.getAt(i);
            if (task.sideTask && task.active) {
                return task.getValue();
            }
        }
        return -1;
    }

    public final int[] getActiveMissionIds() {
        // Sized for the worst case, then trimmed to the count of active main tasks; with no active
        // main tasks the result is an empty array.
        int[] temp = new int[missions.size()];
        int index = 0;
        int total = missions.size();
        for (int i = 0; i < total; i++) {
            Task task = (Task) missions.getAt(i);
            if (!task.sideTask && task.active) {
                temp[index] = task.getValue();
                index++;
            }
        }
        int[] ids = new int[index];
        System.arraycopy(temp, 0, ids, 0, index);
        return ids;
    }

    /**
     * Returns every side task, whatever its state.
     */
    public final Task[] getSideMissions() {
        int count = 0;
        int total = missions.size();
        for (int i = 0; i < total; i++) {
            Task task = (Task) missions.getAt(i);
            if (task.sideTask) {
                count++;
            }
        }
        Task[] result = new Task[count];
        int index = 0;
        total = missions.size();
        for (int i = 0; i < total; i++) {
            Task task = (Task) missions.getAt(i);
            if (task.sideTask) {
                result[index] = task;
                index++;
            }
        }
        return result;
    }

    /**
     * Orders the main, non-side tasks as active first, then inactive but in progress, then idle,
     * each group in table order. For example, five main tasks with one active, two in progress and
     * two idle give A, P, P, I, I. Returns null if there are no main tasks.
     */
    public final Task[] getMissionsByState() {
        int mainCount = 0;
        int activeCount = 0;
        int inProgressCount = 0;
        int idleCount = 0;
        int total = missions.size();
        for (int i = 0; i < total; i++) {
            Task task = (Task) missions.getAt(i);
            if (task.sideTask) {
                continue;
            }
            mainCount++;
            // The three tests are disjoint and together cover every main task, so the groups
            // exactly fill mainCount slots.
            if (!task.active && task.inProgress) {
                inProgressCount++;
            }
            if (task.active) {
                activeCount++;
            }
            if (!task.active && !task.inProgress) {
                idleCount++;
            }
        }
        if (mainCount == 0) {
            return null;
        }
        Task[] activeTasks = new Task[activeCount];
        Task[] inProgressTasks = new Task[inProgressCount];
        Task[] idleTasks = new Task[idleCount];
        int activeIndex = 0;
        int inProgressIndex = 0;
        int idleIndex = 0;
        total = missions.size();
        for (int i = 0; i < total; i++) {
            Task task = (Task) missions.getAt(i);
            if (task.sideTask) {
                continue;
            }
            if (!task.active && task.inProgress) {
                inProgressTasks[inProgressIndex] = task;
                inProgressIndex++;
            }
            if (task.active) {
                activeTasks[activeIndex] = task;
                activeIndex++;
            }
            if (!task.active && !task.inProgress) {
                idleTasks[idleIndex] = task;
                idleIndex++;
            }
        }
        Task[] ordered = new Task[mainCount];
        System.arraycopy(activeTasks, 0, ordered, 0, activeTasks.length);
        System.arraycopy(inProgressTasks, 0, ordered, activeTasks.length, inProgressTasks.length);
        System.arraycopy(idleTasks, 0, ordered, activeTasks.length + inProgressTasks.length, idleTasks.length);
        return ordered;
    }
}
