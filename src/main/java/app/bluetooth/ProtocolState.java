/*
 * Plain mutable record of protocol settings, with public fields and no checks on their values.
 */
package app.bluetooth;

/**
 * Negotiated protocol state for a Bluetooth connection.
 */
public final class ProtocolState {
	public int preferredProtocols;
	public int state;      // 5 = negotiable, 6 = specific
	public int timeoutMs;
	public int maxFrameSize;
	public int baudRate;
}
