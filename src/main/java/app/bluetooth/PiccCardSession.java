/*
 * Presents the contactless slot of a shared GattApduReader as a separate reader limited to
 * protocol mask 2. readAtr resets the parser, requests status from the delegate, pauses 10 ms,
 * reads a block using the fixed cla, ins and length values, and parses a copy as the ATR.
 * queryStatus only records the chosen protocol and writes state 6; unlike the contact slot it
 * sends nothing to the delegate.
 */
package app.bluetooth;

import java.util.concurrent.TimeoutException;

/**
 * Contactless (PICC) slot that forwards its work to a {@link GattApduReader} delegate.
 */
public final class PiccCardSession extends GattApduReader {

	public final GattApduReader delegate;

	/**
	 * Together with length, these are the only arguments besides the timeout that readAtr
	 * passes to readBlock.
	 */
	public final byte cla = (byte) 0xFF;         // -1 as byte
	public final byte ins = (byte) 0x0A;         //  10
	public final int  length = 100;

	public PiccCardSession(GattApduReader delegate) {
		super(delegate.manager, delegate.device, delegate.deviceName);
		this.delegate = delegate;

		// With mask 2 only, a request of 1 fails the terminal check in queryStatus before the card
		// flags are looked at.
		this.stateHolder.preferredProtocols = 2;
		this.stateHolder.timeoutMs = 4000;
		this.stateHolder.maxFrameSize = 10752;
		this.stateHolder.baudRate = 129032;
		this.stateHolder.state = 0;
	}

	@Override
	public final int getConnectionState() {
		return delegate.connectionState;
	}

	@Override
	public final byte[] transmitApdu(byte[] apdu, int maxResponse, long timeoutMs)
			throws CardException2 {
		synchronized (delegate) {
			return delegate.transmitChunkedCompact(apdu, maxResponse, timeoutMs);
		}
	}

	@Override
	public final byte[] transmitRaw(int controlCode, byte[] data,
			int maxOutputLength, long timeoutMs) {
		synchronized (delegate) {
			return delegate.transmitRaw(controlCode, data, maxOutputLength, timeoutMs);
		}
	}

	@Override
	public final synchronized void disconnect() {
		delegate.disconnect();
	}

	@Override
	public final int queryStatus(int preferredProtocols, long timeoutMs)
			throws CardException2 {
		if ((this.stateHolder.preferredProtocols & preferredProtocols) == 0) {
			throw new CardException2("Preferred protocols does not match with the terminal");
		}
		// Example: request 3 with parser.flags 1 passes the terminal check through bit 2 but
		// selects 1, because the card lacks flag bit 2.
		if ((preferredProtocols & 2) != 0 && (parser.flags & 2) != 0) {
			parser.waitIndex = 2;
		} else if ((preferredProtocols & 1) != 0 && (parser.flags & 1) != 0) {
			parser.waitIndex = 1;
		} else {
			throw new CardException2("Preferred protocols does not match with the card");
		}
		synchronized (this.stateHolder) {
			this.stateHolder.state = 6;
		}
		return parser.waitIndex;
	}

	@Override
	public final void waitForConnect(long timeoutMs)
			throws InterruptedException, TimeoutException, CardException2 {
		synchronized (delegate) {
			delegate.waitForConnect(timeoutMs);
		}
	}

	@Override
	public final byte[] readAtr(long timeoutMs)
			throws InterruptedException, CardException2 {
		// Unlike the contact slot, no protocol parameters are sent again after parsing, even when
		// state is already 6.
		parser.reset();
		synchronized (delegate) {
			delegate.requestStatus(timeoutMs);
		}
		Thread.sleep(10L);
		byte[] atr;
		synchronized (delegate) {
			atr = delegate.readBlock(cla, ins, length, timeoutMs);
		}
		parser.atr = atr.clone();
		synchronized (this.stateHolder) {
			parser.parseAtr();
			return atr;
		}
	}

	@Override
	public final String getName() {
		return deviceName + " PICC";
	}
}
