package com.fs.arpg;

/**
 * A plain holder for a walk target: its position, a wait, and whether it follows the unit's target.
 */
public final class TargetPoint {
	public boolean followTarget;
	public int wait;
	public int x;
	public int y;

}
