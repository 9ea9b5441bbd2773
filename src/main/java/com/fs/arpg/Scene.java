package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for scenes; input callbacks default to no-ops.
 */
public abstract class Scene {

    boolean active;

    boolean visible;

    // ── Rendering ─────────────────────────────────────────────────────────────

    /**
     * Render one frame.
     *
     * @param g the current graphics context
     */
    public abstract void paint(Graphics g);

    // ── Input callbacks (all no-ops; override as needed) ──────────────────────

    public void keyPressed(int keyCode) {}

    public void keyReleased(int keyCode) {}

    public void pointerPressed(int x, int y) {}

    public void pointerReleased(int x, int y) {}

    /** Default no-op. */
    public void update() {}
}
