package com.fs.arpg;

import java.io.DataInputStream;

/**
 * Level settings read from a script file: a level id, four stats and a map id.
 */
public final class LevelConfig {

    /** Role id of the preset's file, set by SceneObjects. */
    short priority;
    short levelId;
    private short firstStat, secondStat, thirdStat, fourthStat;
    short levelMapId;
    int levelSpawnFlags;

    final void loadConfig(String filename) {
        try {
            SceneObjects sceneObjects = SceneObjects.getInstance();
            DataInputStream dataStream = sceneObjects.openStream(filename);
            // A short and a string header come before the entries and are skipped.
            dataStream.readShort();
            dataStream.readUTF();
            ConstantValue configEntry = (ConstantValue) ScriptValue.read(dataStream);
            levelId = configEntry.resourceId;
            ActorRegistry aniManager = ActorRegistry.getInstance();
            aniManager.select(levelId);

            firstStat = configEntry.actionAt(0, 0);
            secondStat = configEntry.actionAt(0, 1);
            thirdStat = configEntry.actionAt(0, 2);
            fourthStat = configEntry.actionAt(0, 3);

            ConstantValue spawnEntry = (ConstantValue) ScriptValue.read(dataStream);
            if (spawnEntry != null && spawnEntry.actions.length > 0) {
                levelMapId = spawnEntry.actionAt(0, 0);
            }

            dataStream.close();
        } catch (Exception ex) {
            return;
        }
    }

    public final short getStat(int id) {
        switch (id) {
            case 0:   return firstStat;
            case 1:   return secondStat;
            case 2:   return thirdStat;
            case 3:   return fourthStat;
            // Ids outside 0..3 fall back to the second stat.
            default:  return secondStat;
        }
    }
}
