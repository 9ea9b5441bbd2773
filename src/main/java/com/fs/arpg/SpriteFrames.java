/*
 * Parses sprite animation data from a stream into flat arrays in three sections: pieces (source
 * rectangles in the sprite's images), frames (placed pieces plus base, body and attack boxes) and
 * sequences (frame ids with tick durations). Callers address a frame by sequence index and
 * position within it; getFrameIndex maps that pair to a frame id, which then indexes the box and
 * piece arrays. Sprite reads frameDurations and sequenceStart directly to time its frames and
 * calls drawFrame with itself to supply the images.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteFrames {
    short id;
    byte[] frameDurations;
    private short[] sequenceFrames;
    private byte[] sequenceLengths;
    short[] sequenceStart;
    private short[] pieceData;
    private byte[] framePieceCounts;
    private short[] frameOffsets;
    private int[] attackBoxBits;
    private int[] bodyBoxBits;
    private short[] attackBoxes;
    private byte[] bodyBoxes;
    private byte[] baseBounds;
    public short[] pieceRects;
    public short[] pieceSizes;

    /**
     * Section order in the stream is fixed: pieces, then frames, then sequences. A failure midway
     * is passed on to the caller, which keeps no half-read frames.
     */
    public SpriteFrames(DataInputStream in) throws IOException {
        readPieces(in);
        readFrames(in);
        readSequences(in);
        in.close();
    }

    private void readPieces(DataInputStream in) throws IOException {
        int count = in.readShort();
        // Two shorts per piece: pieceRects holds x,y and pieceSizes holds w,h, both read at index
        // pieceId*2.
        int size = count << 1;
        pieceRects = new short[size];
        pieceSizes = new short[size];
        for (int i = 0; i < count; ++i) {
            int offset = i << 1;
            pieceRects[offset] = in.readShort();
            pieceRects[offset + 1] = in.readShort();
            pieceSizes[offset] = in.readShort();
            pieceSizes[offset + 1] = in.readShort();
        }
    }

    /**
     * Per frame the stream holds base bounds (four shorts), a flag and four-short attack box, a
     * flag and four-short body box, a piece count, then per piece a short piece id, a byte
     * transform and short dx and dy. Pieces are first kept per frame and then packed into
     * pieceData, four shorts each.
     */
    private void readFrames(DataInputStream in) throws IOException {
        int count = in.readShort();
        framePieceCounts = new byte[count];
        frameOffsets = new short[count];
        // One presence bit per frame, 32 per int: 40 frames need 2 ints, and 32 frames also get 2
        // since the size is count / 32 + 1.
        int maskBitsSize = (count >> 5) + 1;
        attackBoxBits = new int[maskBitsSize];
        bodyBoxBits = new int[maskBitsSize];
        attackBoxes = new short[count << 2];
        bodyBoxes = new byte[count << 2];
        baseBounds = new byte[count << 2];
        int totalPieces = 0;
        short[][] pieceTable = new short[count][];
        int offset = 0;
        for (int i = 0; i < count; ++i) {
            int k = i << 2; // bounds offset
            // The base bounds are always present in the stream; the attack and body boxes only
            // appear when their flag byte is true.
            readBounds(in, baseBounds, k);
            boolean hasBounds = in.readBoolean();
            if (hasBounds) {
                setBit(attackBoxBits, i);
            }
            if (hasBounds) {
                attackBoxes[k] = in.readShort();
                attackBoxes[k + 1] = in.readShort();
                attackBoxes[k + 2] = in.readShort();
                attackBoxes[k + 3] = in.readShort();
            }
            hasBounds = in.readBoolean();
            if (hasBounds) {
                setBit(bodyBoxBits, i);
            }
            if (hasBounds) {
                readBounds(in, bodyBoxes, k);
            }
            short pieceCount = in.readShort();
            framePieceCounts[i] = (byte) pieceCount;
            frameOffsets[i] = (short) offset;
            // frameOffsets counts pieces, not shorts, so drawFrame multiplies by 4: frames with 2
            // and 3 pieces get offsets 0 and 2, and the second frame's data starts at
            // pieceData[8].
            offset += pieceCount;
            short[] pieces = new short[pieceCount << 2];
            pieceTable[i] = pieces;
            totalPieces += pieceCount << 2;
            for (int j = 0; j < pieceCount; ++j) {
                int ii = j << 2;
                pieces[ii] = in.readShort();
                pieces[ii + 1] = in.readByte();
                pieces[ii + 2] = in.readShort();
                pieces[ii + 3] = in.readShort();
            }
        }
        pieceData = new short[totalPieces];
        int idx = 0;
        for (int i = 0; i < count; ++i) {
            int pieceLen = pieceTable[i].length;
            for (int j = 0; j < pieceLen; ++j) {
                pieceData[idx] = pieceTable[i][j];
                ++idx;
            }
        }
    }

    /**
     * Reads four shorts (minX, minY, maxX, maxY) and stores them as clamped
     * bytes at bounds[idx..idx+3].
     */
    private static void readBounds(DataInputStream in, byte[] bounds, int idx) throws IOException {
        // Only the low side of the mins and the high side of the maxes are clamped, so minX -200
        // becomes -128 and maxX 300 becomes 127.
        short minX = in.readShort();
        short minY = in.readShort();
        short maxX = in.readShort();
        short maxY = in.readShort();
        bounds[idx] = (minX < -128) ? (byte) -128 : (byte) minX;
        bounds[idx + 1] = (minY < -128) ? (byte) -128 : (byte) minY;
        bounds[idx + 2] = (maxX > 127) ? (byte) 127 : (byte) maxX;
        bounds[idx + 3] = (maxY > 127) ? (byte) 127 : (byte) maxY;
    }

    /**
     * Tests the bit at the given index in a packed bit array.
     */
    private static boolean testBit(int[] array, int bit) {
        // Bit 37 is bit 5 of array[1].
        return (array[bit >> 5] >> (bit & 0x1F) & (0x01)) != 0;
    }

    /**
     * Sets the bit at the given index in a packed bit array.
     */
    private static void setBit(int[] array, int bit) {
        int element = bit >> 5;
        bit &= 0x1F;
        array[element] |= 1 << bit;
    }

    private void readSequences(DataInputStream in) throws IOException {
        short count = in.readShort();
        sequenceLengths = new byte[count];
        sequenceStart = new short[count];
        short offset = 0;
        short[][][] entries = new short[count][][];
        for (short i = 0; i < count; ++i) {
            // The sequence name is read and discarded; sequences are addressed only by their
            // index.
            in.readUTF();
            int length = in.readShort();
            sequenceLengths[i] = (byte) length;
            // Sequences are flattened: entry sequenceStart[s]+k holds frame k of sequence s, with its
            // duration in frameDurations and its frame id in sequenceFrames.
            sequenceStart[i] = offset;
            // Sequences of lengths 3 and 4 get starts 0 and 3, and 7 flattened entries in total.
            offset += length;
            entries[i] = new short[length][2];
            for (int j = 0; j < length; ++j) {
                entries[i][j][0] = in.readByte();
                entries[i][j][1] = in.readShort();
            }
        }
        sequenceFrames = new short[offset];
        frameDurations = new byte[offset];
        for (int i = 0; i < count; ++i) {
            int frameCount = sequenceLengths[i];
            int start = sequenceStart[i];
            for (int j = 0; j < frameCount; ++j) {
                frameDurations[start + j] = (byte) entries[i][j][0];
                sequenceFrames[start + j] = entries[i][j][1];
            }
        }
    }

    public final int getFrameCount(int index) {
        // An index past the last sequence yields 0 frames instead of failing.
        if (index >= sequenceLengths.length) {
            return 0;
        }
        return sequenceLengths[index];
    }

    public final void drawFrame(Graphics g, int index, int frame, int x, int y, Sprite sprite) {
        int frameId = getFrameIndex(index, frame);
        int offset = frameOffsets[frameId] << 2;
        byte pieceCount = framePieceCounts[frameId];
        for (int i = 0; i < pieceCount; ++i) {
            short pieceId = pieceData[offset];
            short transform = pieceData[offset + 1];
            short dx = pieceData[offset + 2];
            short dy = pieceData[offset + 3];
            offset += 4;
            // Pieces whose dx or dy is 255 are skipped.
            if (dx != 255 && dy != 255) {
                int anchor = Graphics.TOP | Graphics.LEFT;
                // The anchor is chosen per transform code; codes not listed, including 0, keep
                // top-left.
                switch (transform) {
                    case 1:
                        anchor = Graphics.BOTTOM | Graphics.LEFT;
                        break;
                    case 2:
                        anchor = Graphics.TOP | Graphics.RIGHT;
                        break;
                    case 3:
                        anchor = Graphics.BOTTOM | Graphics.RIGHT;
                        break;
                    case 4:
                        anchor = Graphics.TOP | Graphics.LEFT;
                        break;
                    case 5:
                        anchor = Graphics.TOP | Graphics.RIGHT;
                        break;
                    case 6:
                        anchor = Graphics.BOTTOM | Graphics.LEFT;
                        break;
                    case 7:
                        anchor = Graphics.BOTTOM | Graphics.RIGHT;
                        break;
                }
                int sx = pieceRects[pieceId << 1];
                int sy;
                if (sprite.useSingleImage) {
                    sy = pieceRects[(pieceId << 1) + 1];
                    // Sizes are masked to read the stored shorts as unsigned.
                    Draw.drawRegion(g, sprite.image, sx, sy, pieceSizes[pieceId << 1] & 0xFFFF, pieceSizes[(pieceId << 1) + 1] & 0xFFFF, transform, x + dx, y + dy, anchor);
                }
                else {
                    int imgIdx = sprite.imageIndex[pieceId] & 0xFFFF;
                    sy = pieceRects[(pieceId << 1) + 1] - (sprite.imageIndex[pieceId] >> 16 & 0xFFFF);
                    // A piece is drawn only when its image is loaded and at least as wide as the
                    // piece's source x.
                    if (sprite.images[imgIdx] != null && sprite.images[imgIdx].getWidth() >= sx) {
                        Draw.drawRegion(g, sprite.images[imgIdx], sx, sy, pieceSizes[pieceId << 1] & 0xFFFF, pieceSizes[(pieceId << 1) + 1] & 0xFFFF, transform, x + dx, y + dy, anchor);
                    }
                }
            }
        }
    }

    private int getFrameIndex(int sequence, int frame) {
        int start = sequenceStart[sequence];
        return sequenceFrames[start + frame];
    }

    public final Rect getBounds(int sequence, int frame, Rect out) {
        int frameId = getFrameIndex(sequence, frame);
        readBoundsInto(baseBounds, frameId, out);
        return out;
    }

    public final Rect getBodyBounds(int sequence, int frame, Rect out) {
        int frameId = getFrameIndex(sequence, frame);
        if (!testBit(bodyBoxBits, frameId)) {
            out.clear();
            return out;
        }
        readBoundsInto(bodyBoxes, frameId, out);
        return out;
    }

    public final Rect getAttackBounds(int sequence, int frame, Rect out) {
        int frameId = getFrameIndex(sequence, frame);
        if (!testBit(attackBoxBits, frameId)) {
            out.clear();
            return out;
        }
        // Attack boxes keep their full short values, unlike base and body boxes, which are clamped
        // to bytes.
        out.set(attackBoxes[frameId << 2], attackBoxes[(frameId << 2) + 1], attackBoxes[(frameId << 2) + 2], attackBoxes[(frameId << 2) + 3]);
        return out;
    }

    /**
     * Reads four bytes as signed coords into a Rect.
     */
    private static void readBoundsInto(byte[] bounds, int frameId, Rect out) {
        int base = frameId << 2;
        out.set(bounds[base], bounds[base + 1], bounds[base + 2], bounds[base + 3]);
    }
}
