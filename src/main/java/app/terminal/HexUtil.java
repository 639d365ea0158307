/*
 * Parses hex text into bytes, ignoring every character that is not a hex digit.
 */
package app.terminal;

public abstract class HexUtil {

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a hex string to a byte array.
     *
     * @param hex Hex string.
     * @return Byte array.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex != null) {
            int nybl;
            int nybls = 0;
            for (int i = 0; i < hex.length(); i++) {
                char ch = hex.charAt(i);
                if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f')) {
                    nybls++;
                }
            }

            // Works in two passes: the first counts digits to size the array, the second packs
            // them. An odd count rounds up, so "ABC" gives 2 bytes, 0xAB and 0xC0, with the last
            // lone digit in the high half.
            byte[] hexBytes = new byte[(nybls + 1) / 2];
            boolean upperNybl = true;
            int b = 0;
            for (int i = 0; i < hex.length(); i++) {
                char ch = hex.charAt(i);
                if ((ch >= '0') && (ch <= '9')) {
                    nybl = ch - '0';
                } else if ((ch >= 'A') && (ch <= 'F')) {
                    nybl = ch - 'A' + 10;
                } else if ((ch >= 'a') && (ch <= 'f')) {
                    nybl = ch - 'a' + 10;
                } else {
                    // Separators such as spaces or colons are skipped without flipping the nibble
                    // position, so "0A 1b" yields 0x0A, 0x1B.
                    continue;
                }

                if (upperNybl) {
                    hexBytes[b] = (byte) (nybl << 4);
                } else {
                    // A value from 0 to 15 stays positive as a byte, so the OR fills only the low
                    // four bits.
                    hexBytes[b] |= (byte) (nybl);
                    b++;
                }

                upperNybl = !upperNybl;
            }

            return hexBytes;
        } else {
            return null;
        }
    }
}
