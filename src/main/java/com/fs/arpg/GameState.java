/*
 * Holds key state as a bit mask of key indexes: recordKey turns a key code into an index with
 * toKeyIndex and sets that bit with the press time, isPressed tests one bit, and clear drops them
 * all.
 */
package com.fs.arpg;

public final class GameState {

	int keyBits;
	private long pressTime;
	long stamp;

	/**
	 * Codes with no index are ignored; the mask is zeroed before the bit is set, so afterwards
	 * only the latest key is held.
	 */
	public final void recordKey(int keyCode) {
		final int index = GameState.toKeyIndex(keyCode);
		if (index < 0) {
			return;
		}

		this.keyBits = 0;
		if ((this.keyBits & 1 << index) != 0) {
			return;
		}

		this.keyBits |= 1 << index;
		this.pressTime = System.currentTimeMillis();
	}

	public final boolean isPressed(int keyIndex) {
		if ((this.keyBits & 1 << keyIndex) != 0) {
			return true;
		}
		return false;
	}

	public final void clear() {
		this.keyBits = 0;
	}

	/**
	 * Codes 48 to 57, the characters '0' to '9', map to 0 to 9, '*' to 15 and '#' to 16, the
	 * listed negative codes to 10 to 14, 17 and 18, anything else to -1. Every index is below 32,
	 * so 1 << index fits the int mask.
	 */
	public static int toKeyIndex(int logicalKey) {
		switch (logicalKey) {
		case -7: {
			return 18;
		}
		case -6: {
			return 17;
		}
		case -5: {
			return 14;
		}
		case -4: {
			return 12;
		}
		case -3: {
			return 10;
		}
		case -2: {
			return 13;
		}
		case -1: {
			return 11;
		}
		case 35: {
			return 16;
		}
		case 42: {
			return 15;
		}
		case 48: {
			return 0;
		}
		case 49: {
			return 1;
		}
		case 50: {
			return 2;
		}
		case 51: {
			return 3;
		}
		case 52: {
			return 4;
		}
		case 53: {
			return 5;
		}
		case 54: {
			return 6;
		}
		case 55: {
			return 7;
		}
		case 56: {
			return 8;
		}
		case 57: {
			return 9;
		}
		}
		return -1;
	}
}
