/*
 * Formats bytes as upper-case hex pairs separated by single spaces, so {0x0A, 0xFF} becomes "0A
 * FF" and an empty array becomes "".
 */
package app.bluetooth;

public abstract class HexUtil {
	public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			if (i != 0) {
				sb.append(" ");
			}
			sb.append(HEX_DIGITS[b >>> 4]);
			sb.append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
    }
}
