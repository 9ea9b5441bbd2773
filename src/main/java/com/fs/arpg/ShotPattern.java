package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Table of entry IDs with a low and a high value per entry.
 */
public final class ShotPattern {

	/** Low values */
	short[] lows;

	/** High values */
	short[] highs;

	/** Entry IDs (stored value + 1) */
	short[] itemIds;

	/** Entry count */
	private int count;

	/**
	 * Load entries from DataInputStream.
	 * Binary format:
	 * - byte count
	 * - each entry: short id (actual ID = read + 1), short low, short high
	 *
	 * Each ID is passed to SceneObjects.getItemById after reading.
	 *
	 * @param dis data input stream
	 * @throws IOException on read failure
	 */
	public final void load(DataInputStream dis) throws IOException {
		// The count is a signed byte; the file must keep it between 0 and 127, since a negative
		// value cannot size the arrays.
		count = dis.readByte();
		itemIds = new short[count];
		lows = new short[count];
		highs = new short[count];
		for (int i = 0; i < count; i++) {
			// The stored id is shifted by one, so a stored 4 becomes 5.
			itemIds[i] = (short) (dis.readShort() + 1);
			SceneObjects.getInstance().getItemById(itemIds[i]);
			lows[i] = dis.readShort();
			highs[i] = dis.readShort();
		}
	}
}
