package com.fs.arpg;

public interface Behavior {

    /**
     * Called once per update by the owner.
     */
    public abstract void tick();

    public abstract void refresh();

    public abstract ScriptRunner getPath();
}
