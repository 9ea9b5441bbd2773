/*
 * Checks the short-keyed table's sorted storage and its binary search over a prefix of a key
 * array.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectTableTest {

    @Test
    public void keepsKeysInAscendingOrderWhileGrowing() {
        // Capacity 1 forces growth; the duplicate 7 replaces its value, so 5 puts leave 4 keys:
        // -2, 7, 30, 100.
        ObjectTable table = new ObjectTable(1);
        short[] keys = {30, -2, 7, 100, 7};
        for (int i = 0; i < keys.length; i++) {
            table.put(keys[i], "v" + i);
        }
        assertEquals(4, table.size());
        assertEquals(-2, table.keyAt(0));
        assertEquals(7, table.keyAt(1));
        assertEquals("v4", table.get((short) 7));
        // Removing 7 shifts 30 to index 1; removing the absent 8 changes nothing.
        table.remove((short) 7);
        table.remove((short) 8);
        assertEquals(30, table.keyAt(1));
        assertEquals("v0", table.getAt(1));
        assertNull(table.get((short) 7));
    }

    @Test
    public void binarySearchGivesNegativeWhenAbsent() {
        short[] keys = {1, 4, 9, 0};
        assertEquals(2, ObjectTable.binarySearch(keys, 3, (short) 9));
        assertTrue(ObjectTable.binarySearch(keys, 3, (short) 5) < 0);
        // Only the first 3 keys are searched, so 0 at index 3 counts as absent, as does any key
        // with length 0.
        assertTrue(ObjectTable.binarySearch(keys, 3, (short) 0) < 0);
        assertTrue(ObjectTable.binarySearch(keys, 0, (short) 1) < 0);
    }
}
