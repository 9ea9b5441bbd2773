package com.fs.arpg;

/**
 * A plain holder for a target position and whether it is in use.
 */
public final class TargetPoint {
	public boolean active;
	public int z;
	public int x;
	public int y;

}
