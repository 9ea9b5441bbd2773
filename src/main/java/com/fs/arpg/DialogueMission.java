package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Composite mission made of child missions -- extends Task.
 * draw delegates to parent when in progress; getValue follows child progress.
 */
public final class DialogueMission extends Task {

	/** Child mission array */
	private Task[] children;

	/**
	 * Deserialize: read base fields, then read sub-mission array.
	 * Each sub-mission is created from its type value by MissionManager,
	 * then readFrom populates it.
	 * @param dis data input stream
	 * @throws IOException thrown on read failure
	 */
	public final void readFrom(DataInputStream dis) throws IOException {
		super.readFrom(dis);
		// Children are read in file order. Each type id selects the subclass, and that child's
		// readFrom consumes exactly its own bytes.
		short count = dis.readShort();
		this.children = new Task[count];
		for (int i = 0; i < count; i++) {
			int typeId = dis.readShort();
			Task child = MissionManager.createMission(typeId);
			child.readFrom(dis);
			this.children[i] = child;
		}
	}

	/**
	 * Serialize: write base fields, then iterate over children.
	 * Writes done, active, inProgress, then for each child calls save,
	 * finally writes parent flag (boolean) and the parent.
	 */
	public final void save(DataOutputStream dos) {
		try {
			// The field order here must match load(). The child count is not written, so the
			// children array built by readFrom must have the same length when loading.
			dos.writeBoolean(this.done);
			dos.writeBoolean(this.active);
			dos.writeBoolean(this.inProgress);
			int count = this.children.length;
			for (int i = 0; i < count; i++) {
				this.children[i].save(dos);
			}
			dos.writeBoolean(this.parent != null);
			if (this.parent != null) {
				this.parent.save(dos);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Deserialize: read base fields, then iterate over children and call load.
	 * @param dis data input stream
	 */
	public final void load(DataInputStream dis) {
		try {
			this.done = dis.readBoolean();
			this.active = dis.readBoolean();
			this.inProgress = dis.readBoolean();
			int count = this.children.length;
			for (int i = 0; i < count; i++) {
				this.children[i].load(dis);
			}
			if (dis.readBoolean()) {
				// load never creates the parent; it must already be set whenever the saved flag is
				// true.
				this.parent.load(dis);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Get current progress value: the first unfinished child with a value,
	 * the parent's value when in progress, or this mission's own value.
	 * @return progress value
	 */
	public final int getValue() {
		if (this.parent != null && this.parent.progressValue != 0) {
			if (!this.inProgress) {
				int count = this.children.length;
				for (int i = 0; i < count; i++) {
					// Returns the value of the first child that is not in progress and has a
					// non-zero value. Children already in progress are skipped.
					if (this.children[i].inProgress || this.children[i].getValue() != 0) {
						if (this.children[i].inProgress) {
							continue;
						} else {
							return this.children[i].getValue();
						}
					}
				}
				return this.progressValue;
			} else {
				return this.parent.getValue();
			}
		} else {
			return this.progressValue;
		}
	}

	/**
	 * Initialization: iterate over child missions and call onInit.
	 */
	public final void onInit() {
		int count = this.children.length;
		for (int i = 0; i < count; i++) {
			this.children[i].onInit();
		}
	}

	/**
	 * Iterate over children and collect getExtraLines.
	 * Merges extra lines from all children into a single array.
	 * @return merged extra info lines
	 */
	public final String[] getExtraLines() {
		// A buffer of 20 holds all children's lines combined; it grows when they need more.
		String[] lines = new String[20];
		int total = 0;
		int count = this.children.length;
		for (int i = 0; i < count; i++) {
			String[] sub = this.children[i].getExtraLines();
			if (sub != null) {
				if (total + sub.length > lines.length) {
					String[] grown = new String[total + sub.length];
					System.arraycopy(lines, 0, grown, 0, total);
					lines = grown;
				}
				System.arraycopy(sub, 0, lines, total, sub.length);
				total += sub.length;
			}
		}
		String[] result = new String[total];
		System.arraycopy(lines, 0, result, 0, total);
		return result;
	}

	/**
	 * Reset: call parent reset, then iterate over children and call reset.
	 */
	public final void reset() {
		// The base reset runs before the children are reset.
		super.reset();
		int count = this.children.length;
		for (int i = 0; i < count; i++) {
			this.children[i].reset();
		}
	}

	/**
	 * Render mission progress: prefer parent rendering, otherwise iterate children and draw.
	 * @param g graphics
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param w width
	 * @return total rendered height
	 */
	public final int draw(Graphics g, int x, int y, int w) {
		// While in progress and linked to a parent, the parent's display replaces the children.
		if (this.inProgress && this.parent != null) {
			return this.parent.draw(g, x, y, w);
		}
		int startY = y;
		int count = this.children.length;
		for (int i = 0; i < count; i++) {
			// Children are stacked vertically, each starting where the last one ended. For
			// example, two ItemMissions use 36 pixels.
			y += this.children[i].draw(g, x, y, w);
		}
		return y - startY;
	}

	/**
	 * Per-frame update: unless update() reports handled, ticks all children
	 * and marks this mission in progress only when every child is.
	 */
	public final void onTick() {
		// If update() handles the tick, the children are not ticked at all.
		if (update()) {
			return;
		}
		this.inProgress = true;
		int count = this.children.length;
		// Every child is ticked, with no early exit, so each one keeps its own state current. With
		// no children the mission stays in progress.
		for (int i = 0; i < count; i++) {
			this.children[i].onTick();
			if (!this.children[i].inProgress) {
				this.inProgress = false;
			}
		}
		// Called again so the parent logic sees the inProgress value just computed.
		update();
	}
}
