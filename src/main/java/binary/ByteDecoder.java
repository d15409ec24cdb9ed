/*
 * Decodes ints, floats and doubles from raw bytes in either byte order. The double and float
 * readers assemble 32-bit words with the two int readers and reinterpret the bits.
 */
package binary;

public class ByteDecoder {

    public static double readDouble(byte[] b, boolean isBigEndian) {
        final int firstInt;
        final int secondtInt;
        if (isBigEndian) {
            firstInt = readBigEndianInt(b, 0);
            secondtInt = readBigEndianInt(b, 4);
        } else {
            // In little-endian data, bytes 4 to 7 hold the high word, so the two halves are read
            // in swapped order.
            firstInt = readLittleEndianInt(b, 4);
            secondtInt = readLittleEndianInt(b, 0);
        }
        // Masking the low word with 0xffffffffL stops its sign from filling the upper 32 bits when
        // it is widened to long.
        long l = ((((long) firstInt) << 32) | (secondtInt & 0xffffffffL));
        return Double.longBitsToDouble(l);
    }

    public static float readFloat(byte[] b, boolean isBigEndian) {

        int i;
        if (isBigEndian) {
            i = readBigEndianInt(b, 0);
        } else {
            i = readLittleEndianInt(b, 0);
        }
        return Float.intBitsToFloat(i);
    }

    public static int readInt(byte[] b, boolean isBigEndian) {
        if (isBigEndian) {
            return readBigEndianInt(b, 0);
        } else {
            return readLittleEndianInt(b, 0);
        }
    }

    public static int readBigEndianInt(byte[] b, int pos) {
        // Bytes are sign-extended when promoted, so each lower byte is masked. The top byte needs
        // no mask, because the shift pushes its extra sign bits out. For example, bytes 01 02 03
        // 04 give 0x01020304.
        return b[pos++] << 24 | (b[pos++] << 16) & 0xff0000 | (b[pos++] << 8) & 0xff00 | (b[pos] & 0xff);
    }

    public static int readLittleEndianInt(byte[] b, int pos) {
        // Same masking as the big-endian reader with the byte order reversed: bytes 01 02 03 04
        // give 0x04030201.
        return (b[pos++] & 0xff) | (b[pos++] << 8) & 0xff00 | (b[pos++] << 16) & 0xff0000 | (b[pos] << 24);
    }
}
