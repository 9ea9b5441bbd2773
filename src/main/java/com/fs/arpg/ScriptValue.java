package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Animation descriptor of an actor, a skill or an effect: the sprite resource, and the action
 * shown for each of four directions at each step. read() picks the subclass by a type byte.
 */
public abstract class ScriptValue {
	/** Type code read by read(): 1 ConstantValue, 3 LinearValue. */
	int kind;
	short resourceId;
	int stepCount;
	short[] actions;

	/**
	 * Reads a type byte and the descriptor it names; 0 or an unknown code means none and gives
	 * null.
	 */
	static ScriptValue read(DataInputStream dis) throws IOException {
		ScriptValue value;
		// read() gives -1 at the end of the stream, which also yields null.
		int kind = dis.read();
		if (kind == 1) {
			value = new ConstantValue();
		} else if (kind == 3) {
			value = new LinearValue();
		} else {
			return null;
		}
		value.kind = kind;
		value.load(dis);
		return value;
	}

	abstract void load(DataInputStream dis) throws IOException;

	/** Sets the actor's step size (speed) from the frame value of its action and frame. */
	abstract void applyFrameEvent(Actor actor);

	/** The effect id carried by a frame of a step; negative for none. */
	abstract int frameEffect(int step, int frame);

	/** The first frame value of a direction's first action (a projectile's step size). */
	abstract int firstFrameValue(int direction);

	/** Adds delta to every frame value, as a slow or a battle bonus changes the pace. */
	abstract void addValue(int delta);

	/** Sets every frame value to value, as a script sets a unit type's walking pace. */
	abstract void setValue(int value);

	final void allocate() {
		// Four directions of stepCount actions each; 3 steps give 12 entries.
		this.actions = new short[this.stepCount << 2];
	}

	public final short actionAt(int direction, int step) {
		// Direction-major layout: with 3 steps, direction 2 step 1 is index 7.
		return this.actions[direction * this.stepCount + step];
	}

	public final boolean isEmpty() {
		return this.stepCount == 0;
	}
}
