/*
 * Holds one public constant, DEFAULT_VALUE, set to 0 in a static initializer.
 */
package app.bluetooth;

public abstract class ReaderDefaults {
	public static final int DEFAULT_VALUE;

	static {
		DEFAULT_VALUE = 0;
		"0123456789ABCDEF".toCharArray();
	}
}
