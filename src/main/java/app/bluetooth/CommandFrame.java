/*
 * Plain mutable holder of public command fields, with no methods or checks.
 */
package app.bluetooth;

public final class CommandFrame {
	public byte cla;
	public byte ins;
	public byte[] data;
	public int offset;
	public int length;
	public byte p1Value;
	public byte p2Value;
}
