/*
 * Loads once, on first getInstance, one resource holding an encoded block that decodes to a pool
 * of chars and an index of key, offset and length triples. A text id is found by searching the
 * keys, and its characters are a slice of the pool; getText returns a copy of that slice while
 * appendText adds it to a buffer without allocating an array. Load failures are swallowed.
 */
package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TextTable {
    private static TextTable instance;
    private short[] keys;
    private short[] offsets;
    private short[] lengths;
    private char[] chars;

    public static TextTable getInstance() {
        if (instance == null) {
            instance = new TextTable();
        }
        return instance;
    }

    private TextTable() {
        load();
    }

    private void load() {
        try {
            StringBuffer sb = new StringBuffer("/txt");
            sb.append("_point");
            sb.append(".dat");
            DataInputStream in = Draw.openStream(sb.toString());
            // The raw block is preceded by its short length and is passed through Draw.decode
            // before parsing.
            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            data = Draw.decode(data);
            try {
                in.close();
            }
            catch (Exception localException) {}
            in = new DataInputStream(new ByteArrayInputStream(data));
            // After decoding: a char count and the chars, then an entry count and per entry a key,
            // an offset into the pool and a length.
            short count = in.readShort();
            chars = new char[count];
            for (int i = 0; i < count; ++i) {
                chars[i] = in.readChar();
            }
            count = in.readShort();
            keys = new short[count];
            offsets = new short[count];
            lengths = new short[count];
            for (int i = 0; i < count; ++i) {
                keys[i] = in.readShort();
                offsets[i] = in.readShort();
                lengths[i] = in.readShort();
            }
            try {
                in.close();
            }
            catch (Exception localException) {}
        }
        catch (Exception localException) {}
    }

    /**
     * Returns null for an id that is not found; an entry with offset 10 and length 3 returns a new
     * copy of chars[10..12].
     */
    public final char[] getText(short id) {
        int index = ObjectTable.binarySearch(keys, keys.length, id);
        if (index < 0) {
            return null;
        }
        int offset = offsets[index];
        int length = lengths[index];
        char[] result = new char[length];
        for (int i = 0; i < length; ++i) {
            result[i] = chars[offset + i];
        }
        return result;
    }

    public final void appendText(short id, StringBuffer sb) {
        int index = ObjectTable.binarySearch(keys, keys.length, id);
        // A missing id leaves the buffer unchanged.
        if (index < 0) {
            return;
        }
        int offset = offsets[index];
        int length = lengths[index];
        for (int i = 0; i < length; ++i) {
            sb.append(chars[offset + i]);
        }
    }
}
