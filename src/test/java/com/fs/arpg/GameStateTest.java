/*
 * Checks the key mapping: device key codes become key indices, and the key state holds one
 * recorded key at a time until it is cleared.
 */
package com.fs.arpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStateTest {

    @Test
    public void mapsDeviceCodesToKeyIndices() {
        // Digits 48..57 map to 0..9, star (42) to 15 and pound (35) to 16; 47, 58 and -8 get -1.
        int[] codes = {48, 53, 57, -3, -1, -4, -2, -5, 42, 35, -6, -7, 49 - 2, 58, -8};
        int[] indices = {0, 5, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, -1, -1, -1};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("code " + codes[i], indices[i], GameState.toKeyIndex(codes[i]));
        }
    }

    @Test
    public void holdsOnlyTheLastRecordedKey() {
        GameState keys = new GameState();
        keys.recordKey(-5);
        assertTrue(keys.isPressed(14));
        keys.recordKey(50);
        assertTrue(keys.isPressed(2));
        assertFalse(keys.isPressed(14));
        // An unmapped code leaves the held key as it was.
        keys.recordKey(100);
        assertTrue(keys.isPressed(2));
        keys.clear();
        assertFalse(keys.isPressed(2));
    }
}
