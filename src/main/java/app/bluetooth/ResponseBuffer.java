/*
 * Mutable holder for one byte array, which stays null until assigned.
 */
package app.bluetooth;

public final class ResponseBuffer {
	public byte[] data;
}
