package com.fs.arpg;

/**
 * Placeholder object held in Game.input; it carries no state.
 */
public final class Marker {
}
