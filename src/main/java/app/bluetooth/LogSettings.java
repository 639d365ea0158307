/*
 * Process-wide log level that the reader classes read before each step; 0 logs nothing.
 */
package app.bluetooth;

public final class LogSettings {
	public static int level;
}
