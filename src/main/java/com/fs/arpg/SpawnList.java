package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Object spawns: one id and position each. The count is a signed byte, so at most 127 entries.
 */
public final class SpawnList {
	private int size;
	short[] ids;
	short[] xs;
	short[] ys;

	public final void load(DataInputStream dis) throws IOException {
		int count = dis.readByte();
		this.size = count;
		this.ids = new short[count];
		this.xs = new short[count];
		this.ys = new short[count];

		for (int i = 0; i < this.size; ++i) {
			// Ids are stored one higher than in the file.
			this.ids[i] = ((short) (dis.readShort() + 1));

			SceneObjects.getInstance().getFileById(this.ids[i]);
			this.xs[i] = dis.readShort();
			this.ys[i] = dis.readShort();
		}
	}

}
