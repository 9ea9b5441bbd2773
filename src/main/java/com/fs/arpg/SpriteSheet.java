package com.fs.arpg;

/**
 * Cursor over a byte array holding script or item data. Values are big-endian as written by
 * DataOutputStream; no read throws a checked exception. Strings are a two-byte length followed
 * by the characters in DataOutputStream.writeUTF's form.
 */
public final class SpriteSheet {
    public byte[] buffer;
    public int position;

    public SpriteSheet() {
    }

    public SpriteSheet(byte[] data) {
        setData(data);
    }

    public final void setData(byte[] data) {
        buffer = data;
        position = 0;
    }

    public final void reset() {
        position = 0;
    }

    /** Moves the position by count bytes, forward or back. */
    public final void skip(int count) {
        position += count;
    }

    public final byte readByte() {
        // Reading past the end throws ArrayIndexOutOfBoundsException, which is unchecked.
        return buffer[position++];
    }

    public final int readUnsignedByte() {
        return buffer[position++] & 255;
    }

    public final boolean readBoolean() {
        return buffer[position++] != 0;
    }

    public final short readShort() {
        position += 2;
        // High byte first: 0x01 0x02 gives 258, and 0xFF 0xFE gives -2.
        return (short) ((buffer[position - 2] & 255) << 8 | buffer[position - 1] & 255);
    }

    public final int readInt() {
        // The low half is masked so its sign does not spread; shorts 1 and -1 give 0x0001FFFF,
        // 131071.
        return readShort() << 16 | readShort() & 65535;
    }

    public final String readString() {
        // The length counts bytes, unsigned up to 65535, not characters.
        int end = (readShort() & 65535) + position;
        StringBuffer text = new StringBuffer(end - position);
        while (position < end) {
            int c = readUnsignedByte();
            // Lead bytes 1110xxxx and 110xxxxx start three- and two-byte forms; other bytes are
            // taken as they are.
            if (c >= 0xe0) {
                // Java evaluates operands left to right, so the continuation bytes are read in
                // order.
                c = (c & 15) << 12 | (readUnsignedByte() & 63) << 6 | readUnsignedByte() & 63;
            } else if (c >= 0xc0) {
                c = (c & 31) << 6 | readUnsignedByte() & 63;
            }
            text.append((char) c);
        }
        return text.toString();
    }
}
