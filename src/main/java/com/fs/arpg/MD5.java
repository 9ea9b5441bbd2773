/*
 * Computes the lowercase hex MD5 digest of a byte array. digest resets the state and feeds the
 * data through update, which collects 64-byte blocks in buffer and hands each full block to
 * transform. It then appends padding and the 64-bit bit length, encodes the four state words
 * little-endian into 16 bytes and renders them as hex. Every call uses the one shared instance and
 * its fields, so each digest overwrites the previous state.
 */
package com.fs.arpg;

public final class MD5 {

    private static MD5 INSTANCE = new MD5();
    private static final int BUFFER_SIZE = 64;
    private static final int DIGEST_SIZE = 16;
    private byte[] digestBytes;
    private static byte[] PADDING = new byte[]{
        (byte) 0x80, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * The four chaining words; only the low 32 bits of each matter, because the round functions
     * truncate through int casts and encodeWords masks each byte.
     */
    private long[] state;
    /**
     * Message length in bits, low word first, with a carry into the second element.
     */
    private long[] bitCount;
    /**
     * Holds the tail of the input that has not yet filled a 64-byte block, kept between update
     * calls.
     */
    private byte[] buffer;

    public static MD5 getInstance() {
        return INSTANCE;
    }

    public final String digest(byte[] data) {
        reset();
        update(data, data.length);
        byte[] bitCountBytes = new byte[8];
        // The length is encoded before padding because the padding update below also adds to
        // bitCount.
        encodeWords(bitCountBytes, bitCount, 8);
        int index = (int) ((bitCount[0] >>> 3) & 0x3f);
        // Pads so that 56 bytes sit in the buffer, leaving 8 for the length. A 10-byte input gets
        // 46 bytes of padding for one 64-byte block; a 60-byte input gets 60 for two blocks; empty
        // input gets 56.
        int paddingLength = index < 56 ? 56 - index : 120 - index;
        update(PADDING, paddingLength);
        update(bitCountBytes, 8);
        encodeWords(digestBytes, state, DIGEST_SIZE);
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < DIGEST_SIZE; i++) {
            byte digestByte = digestBytes[i];
            char[] hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            char[] hexPair = new char[2];
            // The byte is sign-extended when promoted, so the mask after the shift keeps only the
            // high nibble; 0xab gives "ab".
            hexPair[0] = hexChars[(digestByte >>> 4) & 0x0f];
            hexPair[1] = hexChars[digestByte & 0x0f];
            String hexByte = new String(hexPair);
            result.append(hexByte);
        }
        return result.toString();
    }

    private MD5() {
        state = new long[4];
        bitCount = new long[2];
        buffer = new byte[BUFFER_SIZE];
        digestBytes = new byte[DIGEST_SIZE];
        reset();
    }

    private void reset() {
        bitCount[0] = 0;
        bitCount[1] = 0;
        // Standard MD5 initial chaining values.
        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }

    private long roundF(long a, long b, long c, long d, long x, long s, long t) {
        // Selects bits of c where b is 1 and bits of d where b is 0, adds the word and step
        // constant, rotates the low 32 bits left by s and adds b.
        long sum = a + ((b & c | ~b & d) + x + t);
        // The int casts keep only the low 32 bits, so the shift pair is a 32-bit left rotation;
        // bits above that are ignored by later steps.
        long result = (long) ((int) sum << (int) s) | ((long) ((int) sum >>> (int) (32 - s)));
        result += b;
        return result;
    }

    private long roundG(long a, long b, long c, long d, long x, long s, long t) {
        // Selects bits of b where d is 1 and bits of c where d is 0.
        long sum = a + ((b & d | c & ~d) + x + t);
        long result = (long) ((int) sum << (int) s) | ((long) ((int) sum >>> (int) (32 - s)));
        result += b;
        return result;
    }

    private long roundH(long a, long b, long c, long d, long x, long s, long t) {
        // Parity of the three words.
        long sum = a + ((b ^ c ^ d) + x + t);
        long result = (long) ((int) sum << (int) s) | ((long) ((int) sum >>> (int) (32 - s)));
        result += b;
        return result;
    }

    private long roundI(long a, long b, long c, long d, long x, long s, long t) {
        // Mixes c with b OR NOT d by XOR.
        long sum = a + ((c ^ (b | ~d)) + x + t);
        long result = (long) ((int) sum << (int) s) | ((long) ((int) sum >>> (int) (32 - s)));
        result += b;
        return result;
    }

    private void update(byte[] data, int length) {
        byte[] block = new byte[BUFFER_SIZE];
        // Bytes already waiting in the buffer, from the byte count modulo 64.
        int index = (int) ((bitCount[0] >>> 3) & 0x3f);
        // Adds the length in bits and carries into the high count when the low count wraps; the
        // shift by 29 adds the bits of length times 8 that overflow 32 bits.
        if ((bitCount[0] += (length << 3)) < (length << 3)) {
            bitCount[1] += 1;
        }
        bitCount[1] += (length >>> 29);
        int partLen = BUFFER_SIZE - index;
        int i;
        // For example, with 10 bytes buffered and length 100, the first 54 bytes complete the
        // buffer for one transform, no further full block fits, and the last 46 bytes are copied
        // to the start of the buffer.
        if (length >= partLen) {
            copyBytes(buffer, data, index, 0, partLen);
            transform(buffer);
            // Whole 64-byte blocks are transformed straight from the input through a scratch copy,
            // without passing through buffer.
            for (i = partLen; i + BUFFER_SIZE - 1 < length; i += BUFFER_SIZE) {
                copyBytes(block, data, 0, i, BUFFER_SIZE);
                transform(block);
            }
            index = 0;
        } else {
            i = 0;
        }
        // Any remainder, or all of a short input, is appended after the buffered bytes.
        copyBytes(buffer, data, index, i, length - i);
    }

    private static void copyBytes(byte[] target, byte[] source, int targetOffset, int sourceOffset, int count) {
        for (int i = 0; i < count; i++) {
            target[targetOffset + i] = source[sourceOffset + i];
        }
    }

    private void transform(byte[] block) {
        long a = state[0];
        long b = state[1];
        long c = state[2];
        long d = state[3];
        long[] words = new long[16];
        int j = 0;
        for (int i = 0; i < BUFFER_SIZE; i += 4) {
            // Reads each 4-byte group as a little-endian word; toUnsigned keeps bytes from
            // sign-extending into higher bits.
            words[j] = toUnsigned(block[i])
                    | (toUnsigned(block[i + 1]) << 8)
                    | (toUnsigned(block[i + 2]) << 16)
                    | (toUnsigned(block[i + 3]) << 24);
            j++;
        }

        // Four rounds of 16 steps, each with its standard word order, shift amounts and constants,
        // rotating the roles of a, b, c and d.
        a = roundF(a, b, c, d, words[0], 7, 0xd76aa478L);
        d = roundF(d, a, b, c, words[1], 12, 0xe8c7b756L);
        c = roundF(c, d, a, b, words[2], 17, 0x242070dbL);
        b = roundF(b, c, d, a, words[3], 22, 0xc1bdceeeL);
        a = roundF(a, b, c, d, words[4], 7, 0xf57c0fafL);
        d = roundF(d, a, b, c, words[5], 12, 0x4787c62aL);
        c = roundF(c, d, a, b, words[6], 17, 0xa8304613L);
        b = roundF(b, c, d, a, words[7], 22, 0xfd469501L);
        a = roundF(a, b, c, d, words[8], 7, 0x698098d8L);
        d = roundF(d, a, b, c, words[9], 12, 0x8b44f7afL);
        c = roundF(c, d, a, b, words[10], 17, 0xffff5bb1L);
        b = roundF(b, c, d, a, words[11], 22, 0x895cd7beL);
        a = roundF(a, b, c, d, words[12], 7, 0x6b901122L);
        d = roundF(d, a, b, c, words[13], 12, 0xfd987193L);
        c = roundF(c, d, a, b, words[14], 17, 0xa679438eL);
        b = roundF(b, c, d, a, words[15], 22, 0x49b40821L);
        a = roundG(a, b, c, d, words[1], 5, 0xf61e2562L);
        d = roundG(d, a, b, c, words[6], 9, 0xc040b340L);
        c = roundG(c, d, a, b, words[11], 14, 0x265e5a51L);
        b = roundG(b, c, d, a, words[0], 20, 0xe9b6c7aaL);
        a = roundG(a, b, c, d, words[5], 5, 0xd62f105dL);
        d = roundG(d, a, b, c, words[10], 9, 0x02441453L);
        c = roundG(c, d, a, b, words[15], 14, 0xd8a1e681L);
        b = roundG(b, c, d, a, words[4], 20, 0xe7d3fbc8L);
        a = roundG(a, b, c, d, words[9], 5, 0x21e1cde6L);
        d = roundG(d, a, b, c, words[14], 9, 0xc33707d6L);
        c = roundG(c, d, a, b, words[3], 14, 0xf4d50d87L);
        b = roundG(b, c, d, a, words[8], 20, 0x455a14edL);
        a = roundG(a, b, c, d, words[13], 5, 0xa9e3e905L);
        d = roundG(d, a, b, c, words[2], 9, 0xfcefa3f8L);
        c = roundG(c, d, a, b, words[7], 14, 0x676f02d9L);
        b = roundG(b, c, d, a, words[12], 20, 0x8d2a4c8aL);
        a = roundH(a, b, c, d, words[5], 4, 0xfffa3942L);
        d = roundH(d, a, b, c, words[8], 11, 0x8771f681L);
        c = roundH(c, d, a, b, words[11], 16, 0x6d9d6122L);
        b = roundH(b, c, d, a, words[14], 23, 0xfde5380cL);
        a = roundH(a, b, c, d, words[1], 4, 0xa4beea44L);
        d = roundH(d, a, b, c, words[4], 11, 0x4bdecfa9L);
        c = roundH(c, d, a, b, words[7], 16, 0xf6bb4b60L);
        b = roundH(b, c, d, a, words[10], 23, 0xbebfbc70L);
        a = roundH(a, b, c, d, words[13], 4, 0x289b7ec6L);
        d = roundH(d, a, b, c, words[0], 11, 0xeaa127faL);
        c = roundH(c, d, a, b, words[3], 16, 0xd4ef3085L);
        b = roundH(b, c, d, a, words[6], 23, 0x04881d05L);
        a = roundH(a, b, c, d, words[9], 4, 0xd9d4d039L);
        d = roundH(d, a, b, c, words[12], 11, 0xe6db99e5L);
        c = roundH(c, d, a, b, words[15], 16, 0x1fa27cf8L);
        b = roundH(b, c, d, a, words[2], 23, 0xc4ac5665L);
        a = roundI(a, b, c, d, words[0], 6, 0xf4292244L);
        d = roundI(d, a, b, c, words[7], 10, 0x432aff97L);
        c = roundI(c, d, a, b, words[14], 15, 0xab9423a7L);
        b = roundI(b, c, d, a, words[5], 21, 0xfc93a039L);
        a = roundI(a, b, c, d, words[12], 6, 0x655b59c3L);
        d = roundI(d, a, b, c, words[3], 10, 0x8f0ccc92L);
        c = roundI(c, d, a, b, words[10], 15, 0xffeff47dL);
        b = roundI(b, c, d, a, words[1], 21, 0x85845dd1L);
        a = roundI(a, b, c, d, words[8], 6, 0x6fa87e4fL);
        d = roundI(d, a, b, c, words[15], 10, 0xfe2ce6e0L);
        c = roundI(c, d, a, b, words[6], 15, 0xa3014314L);
        b = roundI(b, c, d, a, words[13], 21, 0x4e0811a1L);
        a = roundI(a, b, c, d, words[4], 6, 0xf7537e82L);
        d = roundI(d, a, b, c, words[11], 10, 0xbd3af235L);
        c = roundI(c, d, a, b, words[2], 15, 0x2ad7d2bbL);
        b = roundI(b, c, d, a, words[9], 21, 0xeb86d391L);
        // The block's result is added to the previous state rather than replacing it.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Writes len bytes, four per word, lowest byte first.
     */
    private static void encodeWords(byte[] output, long[] input, int len) {
        int wordIndex = 0;
        for (int i = 0; i < len; i += 4) {
            output[i] = (byte) (input[wordIndex] & 0xffL);
            output[i + 1] = (byte) ((input[wordIndex] >>> 8) & 0xffL);
            output[i + 2] = (byte) ((input[wordIndex] >>> 16) & 0xffL);
            output[i + 3] = (byte) ((input[wordIndex] >>> 24) & 0xffL);
            wordIndex++;
        }
    }

    private static long toUnsigned(byte b) {
        // Maps negative bytes to 128 to 255, so -1 becomes 255.
        return b >= 0 ? b : b & 0xff;
    }
}
