package com.fs.arpg;

/**
 * One entry linking a script value to an attack handler, with an active flag and counters.
 */
public final class TextSlot {
    ScriptValue link;
    Attack handler;
    boolean active;
    int count;
    int index;
}
