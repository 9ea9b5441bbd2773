package com.fs.arpg;

/**
 * Values under short keys, kept in ascending key order in parallel arrays.
 */
public final class ObjectTable {
	private short[] keys;
	private Object[] values;
	private int count;

	public ObjectTable() {
		this(10);
	}

	public ObjectTable(int capacity) {
		// At least 1: doubling a zero-length array at the growth step would keep it empty.
		if (capacity < 1) {
			capacity = 1;
		}
		keys = new short[capacity];
		values = new Object[capacity];
	}

	/**
	 * Binary search over the first count keys, sorted ascending.
	 *
	 * @return the index of the key, or -(insertion point) - 1 when it is absent
	 */
	public static int binarySearch(short[] keys, int count, short key) {
		int low = 0;
		int high = count - 1;
		while (low <= high) {
			// The unsigned shift halves the sum even if it overflows int.
			int mid = (low + high) >>> 1;
			if (keys[mid] < key) {
				low = mid + 1;
			} else if (keys[mid] > key) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		// For keys {2, 5, 9} and key 6, low ends at 2 and the result is -3.
		return -(low + 1);
	}

	/** Stores a value, replacing the one under the same key. */
	public final void put(short key, Object value) {
		int index = binarySearch(keys, count, key);
		if (index >= 0) {
			values[index] = value;
			return;
		}
		// Turns the negative result back into the insertion point.
		index = -index - 1;
		if (count == keys.length) {
			// Doubles the capacity when full; e.g. 10 becomes 20.
			short[] newKeys = new short[count << 1];
			Object[] newValues = new Object[count << 1];
			System.arraycopy(keys, 0, newKeys, 0, count);
			System.arraycopy(values, 0, newValues, 0, count);
			keys = newKeys;
			values = newValues;
		}
		// Shifts the tail right one place so the keys stay ascending.
		System.arraycopy(keys, index, keys, index + 1, count - index);
		System.arraycopy(values, index, values, index + 1, count - index);
		keys[index] = key;
		values[index] = value;
		count++;
	}

	/** The value under a key, or null. */
	public final Object get(short key) {
		int index = binarySearch(keys, count, key);
		return index < 0 ? null : values[index];
	}

	/** Removes a key; later entries shift down one place. */
	public final void remove(short key) {
		int index = binarySearch(keys, count, key);
		if (index < 0) {
			return;
		}
		count--;
		System.arraycopy(keys, index + 1, keys, index, count - index);
		System.arraycopy(values, index + 1, values, index, count - index);
		// Clears the vacated last slot so it holds no stale reference.
		values[count] = null;
	}

	public final void clear() {
		// Keys are left in place; count alone bounds the valid entries.
		for (int i = 0; i < count; i++) {
			values[i] = null;
		}
		count = 0;
	}

	public final int size() {
		return count;
	}

	public final short keyAt(int index) {
		return keys[index];
	}

	public final Object getAt(int index) {
		return values[index];
	}
}
