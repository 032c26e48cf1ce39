package scan;

/**
 * Hex string conversions.
 */
public class HexUtils {

    private final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Hex string from array part.
     *
     * @param array      byte array
     * @param srcPos the starting position in {@code array}
     * @param length     number of bytes
     * @return resulting string
     */
    public static String bytesToHex(byte[] array, int srcPos, int length) {
        if (array == null) {
            return null;
        }
        if (length <= 0) {
            return null;
        }
        int endPos = srcPos + length;
        // Returns null for a window outside the array. endPos < 0 catches srcPos + length
        // overflowing int.
        if (srcPos < 0 || srcPos >= array.length || endPos < 0 || endPos > array.length) {
            return null;
        }
        StringBuilder buf = new StringBuilder(length * 2);
        for (int i = srcPos; i < endPos; i++) {
            byte b = array[i];
            // High nibble first, so 0xAB, 0x01 gives "AB01".
            buf.append(HEX_CHARS[(b & 0xF0) >> 4]);
            buf.append(HEX_CHARS[(b & 0x0F)]);
        }
        return buf.toString();
    }

    /**
     * Byte to unsigned int.
     *
     * @param b byte
     * @return unsigned value
     */
    public static int toUnsigned(byte b) {
        return (0xFF & b);
    }

    /**
     * Array part to int.
     *
     * @param array       byte array
     * @param offset      offset position (0-based)
     * @param length      length
     * @param bigEndian   big endian
     * @return uint value
     */
    public static int bytesToInt(byte[] array, int offset, int length, boolean bigEndian) {
        int i;
        int len = length + offset;
        int value = 0;
        int inc = 1;
        int start = offset;
        int end = len;
        if (!bigEndian) {
            start = len - 1;
            end = offset - 1;
            inc = -1;
        }

        // No bounds checks: a bad offset throws. Length 0 gives 0, and length 4 with the top bit
        // set gives a negative int.
        for (i = start; i != end; i += inc) {
            // Big-endian bytes 0x01 0x02 give 258; little-endian reads them as 0x0201 = 513.
            value = (value << 8) + toUnsigned(array[i]);
        }
        return value;
    }
}
