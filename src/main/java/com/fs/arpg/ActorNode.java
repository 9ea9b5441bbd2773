package com.fs.arpg;

/**
 * A map object such as a chest, a door or a sign: an Actor on the sprite of its preset
 * (LevelConfig), which holds its frames for the four facings, with an idle script and an
 * event script that the hero sets off by pressing fire next to it.
 */
public final class ActorNode extends Actor {
    /** Shown on the map and solid; kept in the save. */
    boolean active = true;
    /** Its frame is applied, so it has a body the hero can touch. */
    boolean ready;
    LevelConfig preset;
    ScriptRunner idleScript;
    ScriptRunner eventScript;

    public ActorNode(String label, int x, int y) {
        this.label = label;
        posX = x;
        posY = y;
        // Map objects take no stat changes.
        kind = 4;
    }

    /**
     * Takes the preset's frame for the current facing.
     */
    final void applyDirection() {
        // ready is set only after the frame is in place, so a null preset throws here and leaves
        // the object without a body.
        frameIndex = preset.getFrame(facing);
        restart();
        ready = true;
    }

    void selectAnimator() {
        applyDirection();
    }

    /**
     * The script the hero's fire key runs on this object: the event script, else the idle one.
     */
    final ScriptRunner currentScript() {
        return eventScript != null ? eventScript : idleScript;
    }

    /**
     * Moves the object, keeping the draw queue in order while it is shown.
     */
    public void moveTo(int x, int y) {
        // While active the object sits in mainLayer's draw queue, so the move goes through
        // reschedule to keep that order. An inactive one only takes the new position.
        if (active) {
            Game.mainLayer.reschedule(this, x, y);
            return;
        }
        posX = x;
        posY = y;
    }

    final void dispose() {
        // After this the object is neither solid nor shown, and currentScript returns null.
        ready = false;
        active = false;
        idleScript = null;
        eventScript = null;
    }
}
