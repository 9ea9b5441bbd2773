package com.fs.arpg;

/**
 * One entry linking a script value (animation) to an attack handler, with an active flag and
 * counters: an AI attack step of TriggerScript, or a skill loaded by SkillRegistry.
 */
public final class TextSlot {
    ScriptValue animator;
    Attack attack;
    boolean active;
    int savedDirection;
    int waitTime;
}
