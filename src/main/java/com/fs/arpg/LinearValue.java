/*
 * Loads a per-direction animation script: for each step and each of four directions an action code
 * and an optional list of per-frame speed bytes, kept in a table keyed by action, plus per-step
 * effect codes flattened into one array. Actors read speeds through applyFrameEvent and effects
 * through frameEffect, while addValue and setValue rewrite every stored speed list in place.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class LinearValue extends ScriptValue {
	private short[] effectOffsets;
	private byte[] effects;
	private ObjectTable table;

	public final void load(DataInputStream dis) throws IOException {
		dis.read();
		this.stepCount = dis.read();
		this.allocate();
		// Four directions per step; actions is laid out direction by direction at index dir *
		// stepCount + step, so with 3 steps direction 2 step 1 is index 7.
		int size = this.stepCount << 2;
		this.table = new ObjectTable(size);
		this.actions = new short[size];
		this.effectOffsets = new short[this.stepCount];
		byte[][] stepEffects = new byte[this.stepCount][];
		short total = 0;
		int step;
		for (step = 0; step < this.stepCount; ++step) {
			dis.read();
			int offset = 0;
			for (int dir = 0; dir < 4; ++dir) {
				// resourceId is overwritten on every read, so the last direction of the last step
				// decides what loadFrames loads.
				this.resourceId = dis.readShort();
				short action = dis.readShort();
				this.actions[offset + step] = action;
				byte length;
				if ((length = dis.readByte()) > 0) {
					byte[] values = new byte[length];
					for (int k = 0; k < length; ++k) {
						values[k] = dis.readByte();
					}
					this.table.put(action, values);
				}
				offset += this.stepCount;
			}
			byte effectCount = dis.readByte();
			stepEffects[step] = new byte[effectCount];
			// effectOffsets holds the running total before each step: effect counts 2, 0 and 3
			// give offsets 0, 2, 2 and a total of 5.
			this.effectOffsets[step] = total;
			for (int k = 0; k < effectCount; ++k) {
				byte effect = dis.readByte();
				stepEffects[step][k] = effect;
				total++;
			}
		}

		// With no effects at all both arrays stay null and loadFrames is not called.
		if (total == 0) {
			this.effectOffsets = null;
			this.effects = null;
			return;
		}

		this.effects = new byte[total];
		short position = 0;
		for (step = 0; step < this.stepCount; ++step) {
			byte[] values = stepEffects[step];
			System.arraycopy(values, 0, this.effects, position, values.length);
			position += values.length;
		}

		ActorRegistry.getInstance().loadFrames(this.resourceId);
	}

	public final void applyFrameEvent(Actor entity) {
		byte[] values;
		// Actions with no table entry, or frames past the entry's end, set the step (speed) to 0.
		if ((values = ((byte[]) this.table.get(entity.frameIndex))) != null && entity.subFrame < values.length) {
			entity.speed = values[entity.subFrame];
			return;
		}
		entity.speed = 0;
	}

	public final int firstFrameValue(int direction) {
		short action = this.actionAt(direction, 0);
		byte[] values;
		// Lists are stored only when their length is above zero, so values[0] exists whenever an
		// entry is found.
		if ((values = ((byte[]) this.table.get(action))) == null) {
			return 0;
		}
		return values[0];
	}

	/**
	 * Byte addition wraps, so 127 plus 1 is stored as -128.
	 */
	public final void addValue(int delta) {
		for (int i = this.table.size() - 1; i >= 0; --i) {
			byte[] values = (byte[]) this.table.getAt(i);
			for (int k = 0; k < values.length; ++k) {
				values[k] += delta;
			}
		}
	}

	/**
	 * The value is cut to its low byte, so 300 is stored as 44.
	 */
	public final void setValue(int value) {
		for (int i = this.table.size() - 1; i >= 0; --i) {
			byte[] values = (byte[]) this.table.getAt(i);
			for (int k = 0; k < values.length; ++k) {
				values[k] = (byte) value;
			}
		}
	}

	/**
	 * With offsets 0, 2, 2 and 5 effects, step 0 frame 1 reads index 1, step 2 frame 2 reads index
	 * 4, and step 1 frame 0 gives 0 because index 2 is already step 2's start.
	 */
	public final int frameEffect(int step, int frame) {
		int index;
		// Indexes into the flat effect array past this step's start; a frame past the step's own
		// effects, which end where the next step's begin, gives 0.
		if ((index = this.effectOffsets[step] + frame) >= (step + 1 < this.stepCount ? this.effectOffsets[step + 1] : this.effects.length)) {
			return 0;
		}

		return this.effects[index];
	}
}
