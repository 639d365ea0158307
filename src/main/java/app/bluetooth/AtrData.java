/*
 * Mutable holder for raw ATR bytes, two timing values and a checksum byte, and for one block of a
 * chained exchange: its type, data, offset and length.
 */
package app.bluetooth;

public final class AtrData {
	public byte[] bytes;
	public int    baseTime;
	public int    extraTime;
	public byte checksum;
	public byte blockType;
	public byte[] data;
	public int offset;
	public int length;
}
