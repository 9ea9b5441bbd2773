package com.fs.arpg;

public interface Behavior {

    /**
     * Called when the dialog box's yes/no prompt is answered yes.
     */
    public abstract void onYes();

    public abstract void onNo();

    public abstract ScriptRunner getWaitingScript();
}
