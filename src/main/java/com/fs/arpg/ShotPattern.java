package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Table of entry IDs with a side and a forward offset per entry, taken along the shooter's facing.
 */
public final class ShotPattern {

	/** Side offsets */
	short[] sideOffsets;

	/** Forward offsets */
	short[] forwardOffsets;

	/** Entry IDs (stored value + 1) */
	short[] itemIds;

	/** Entry count */
	private int count;

	/**
	 * Load entries from DataInputStream.
	 * Binary format:
	 * - byte count
	 * - each entry: short id (actual ID = read + 1), short side offset, short forward offset
	 *
	 * Each ID is passed to SceneObjects.getControllerById after reading.
	 *
	 * @param dis data input stream
	 * @throws IOException on read failure
	 */
	public final void load(DataInputStream dis) throws IOException {
		// The count is a signed byte; the file must keep it between 0 and 127, since a negative
		// value cannot size the arrays.
		count = dis.readByte();
		itemIds = new short[count];
		sideOffsets = new short[count];
		forwardOffsets = new short[count];
		for (int i = 0; i < count; i++) {
			// The stored id is shifted by one, so a stored 4 becomes 5.
			itemIds[i] = (short) (dis.readShort() + 1);
			SceneObjects.getInstance().getControllerById(itemIds[i]);
			sideOffsets[i] = dis.readShort();
			forwardOffsets[i] = dis.readShort();
		}
	}
}
