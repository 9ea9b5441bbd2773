package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A plain table of shorts, four rows (directions) of stepCount columns, with no frame events.
 * Layout after the type byte: short resourceId, byte stepCount, then the rows' shorts in order.
 */
public final class ConstantValue extends ScriptValue {

	final void load(DataInputStream dis) throws IOException {
		this.resourceId = dis.readShort();
		// read gives the byte unsigned, 0 to 255.
		this.stepCount = dis.read();
		this.allocate();
		// allocate sizes actions from stepCount, so this reads one short per cell: four rows of
		// stepCount.
		for (int i = 0; i < this.actions.length; ++i) {
			this.actions[i] = dis.readShort();
		}
	}

	final void applyFrameEvent(Actor actor) {
		actor.speed = 0;
	}

	final int frameEffect(int step, int frame) {
		return -1;
	}

	final int firstFrameValue(int direction) {
		return 0;
	}

	/** A constant table holds no frame values, so there is nothing to change. */
	final void addValue(int delta) {
	}

	final void setValue(int value) {
	}
}
