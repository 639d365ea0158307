/*
 * Mutable holder for raw ATR bytes, two timing values and a checksum byte.
 */
package app.bluetooth;

public final class AtrData {
	public byte[] bytes;
	public int    baseTime;
	public int    extraTime;
	public byte checksum;
}
