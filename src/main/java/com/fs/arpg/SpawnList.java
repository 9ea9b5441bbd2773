/*
 * Reads a byte count, then per entry a unit id stored one higher than read plus side and forward
 * offsets, into three parallel arrays indexed alike; each id's unit type is looked up through
 * SceneObjects as it is read.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpawnList {
	private int size;
	short[] ids;
	short[] sideOffsets;
	short[] forwardOffsets;

	public final void load(DataInputStream dis) throws IOException {
		int count = dis.readByte();
		this.size = count;
		this.ids = new short[count];
		this.sideOffsets = new short[count];
		this.forwardOffsets = new short[count];

		for (int i = 0; i < this.size; ++i) {
			this.ids[i] = ((short) (dis.readShort() + 1));

			SceneObjects.getInstance().getUnitTypeById(this.ids[i]);
			this.sideOffsets[i] = dis.readShort();
			this.forwardOffsets[i] = dis.readShort();
		}
	}

}
