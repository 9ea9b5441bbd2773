package com.fs.arpg;

import java.io.DataInputStream;

/**
 * A map object's preset read from a role file: a sprite id, the frames for the four facings and a map id.
 */
public final class LevelConfig {

    /** Role id of the preset's file, set by SceneObjects. */
    short roleId;
    short spriteId;
    private short upFrame, downFrame, leftFrame, rightFrame;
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
            spriteId = configEntry.resourceId;
            ActorRegistry registry = ActorRegistry.getInstance();
            registry.loadFrames(spriteId);

            upFrame = configEntry.actionAt(0, 0);
            downFrame = configEntry.actionAt(0, 1);
            leftFrame = configEntry.actionAt(0, 2);
            rightFrame = configEntry.actionAt(0, 3);

            ConstantValue spawnEntry = (ConstantValue) ScriptValue.read(dataStream);
            if (spawnEntry != null && spawnEntry.actions.length > 0) {
                levelMapId = spawnEntry.actionAt(0, 0);
            }

            dataStream.close();
        } catch (Exception ex) {
            return;
        }
    }

    public final short getFrame(int facing) {
        switch (facing) {
            case 0:   return upFrame;
            case 1:   return downFrame;
            case 2:   return leftFrame;
            case 3:   return rightFrame;
            // Facings outside 0..3 fall back to the down frame.
            default:  return downFrame;
        }
    }
}
