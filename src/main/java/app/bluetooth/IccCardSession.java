/*
 * Presents the contact slot of a shared GattApduReader as a separate reader, with most calls made
 * under the delegate's lock. readAtr resets the parser, sends a slot-1 command, pauses 10 ms,
 * reads the ATR and parses a copy. queryStatus then picks T=1 before T=0, sends that choice to the
 * delegate and, on success, writes state 6, which later readAtr calls use to resend the
 * parameters.
 */
package app.bluetooth;

import app.card.PpsParameters;

import java.util.concurrent.TimeoutException;

/**
 * Contact (ICC) slot that forwards its work to a {@link GattApduReader} delegate.
 */
public final class IccCardSession extends GattApduReader {

	public final GattApduReader delegate;

	public IccCardSession(GattApduReader delegate) {
		super(delegate.manager, delegate.device, delegate.deviceName);
		this.delegate = delegate;

		// Mask 3 lets both T=0 and T=1 requests pass the terminal check in queryStatus; state
		// stays 0 until a negotiation succeeds.
		this.stateHolder.preferredProtocols = 3;
		this.stateHolder.timeoutMs = 4800;
		this.stateHolder.maxFrameSize = 12903;
		this.stateHolder.baudRate = 75000;
		this.stateHolder.state = 0;
	}


	@Override
	public final int queryStatus(int preferredProtocols, long timeoutMs)
			throws InterruptedException, CardException2 {
		if ((this.stateHolder.preferredProtocols & preferredProtocols) == 0) {
			throw new CardException2("Preferred protocols does not match with the terminal");
		}
		int selectedProtocol;
		// Example: request 3 with parser.flags 1 skips bit 2 because the card lacks it and selects
		// 1; request 2 with flags 1 throws the card mismatch.
		if ((preferredProtocols & 2) != 0 && (parser.flags & 2) != 0) {
			selectedProtocol = 2;
		} else if ((preferredProtocols & 1) != 0 && (parser.flags & 1) != 0) {
			selectedProtocol = 1;
		} else {
			throw new CardException2("Preferred protocols does not match with the card");
		}
		PpsParameters hint = parser.protocolState;
		// At most two passes, since a second one starts only after hint.negotiate has been
		// cleared.
		while (true) {
			if ((selectedProtocol & 2) != 0) {
				parser.waitIndex = 2;
			} else {
				parser.waitIndex = 1;
			}
			boolean success = false;
			try {
				// lets TimeoutException be caught even if the call does not declare it
				if (false) {
					throw (TimeoutException) null;
				}
				synchronized (delegate) {
					delegate.setProtocolParameters(parser, timeoutMs);
					success = true;
				}
			} catch (ConnectionFailedException | TimeoutException e) {
			}
			// The PPS hint's bit-rate and clock indexes are copied into the parser only after the
			// delegate accepted the parameters.
			if (success) {
				parser.bitRateIndex = hint.bitRateIndex;
				parser.clockIndex = hint.clockIndex;
				synchronized (this.stateHolder) {
					this.stateHolder.state = 6;
				}
				return parser.waitIndex;
			}
			// Retry once with default parameters after powering the card on again
			if (hint.negotiate != 0) {
				hint.negotiate = 0;
				try {
					powerOn();
					continue;
				} catch (ConnectionFailedException | TimeoutException e) {
				}
			}
			// With no retry left the method returns 0 rather than throwing, and state 6 is not
			// written.
			parser.waitIndex = 0;
			return parser.waitIndex;
		}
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
		// The delegate lock is released for the 10 ms pause between the command and the ATR read,
		// so other users of the delegate can run in between.
		parser.reset();
		synchronized (delegate) {
			delegate.sendByteCommand((byte) 1, timeoutMs);
		}
		Thread.sleep(10L);
		byte[] atr;
		synchronized (delegate) {
			atr = delegate.readStatusData((byte) 1, timeoutMs);
		}
		parser.atr = atr.clone();
		synchronized (this.stateHolder) {
			parser.parseAtr();
			// When state is already 6, the earlier protocol choice is sent to the delegate again
			// after the fresh ATR is parsed, while the stateHolder lock is held.
			if (this.stateHolder.state == 6) {
				synchronized (delegate) {
					delegate.setProtocolParameters(parser, timeoutMs);
				}
			}
			return atr;
		}
	}

	@Override
	public final synchronized void disconnect() {
		delegate.disconnect();
	}

	@Override
	public final String getName() {
		return deviceName + " ICC";
	}

	@Override
	public final int getConnectionState() {
		// Read without any lock, straight from the delegate's field.
		return delegate.connectionState;
	}

	@Override
	public final byte[] transmitApdu(byte[] apdu, int maxResponse, long timeoutMs)
			throws CardException2 {
		synchronized (delegate) {
			// Contact APDUs go through transmitChunked; the contactless session uses
			// transmitChunkedCompact instead.
			return delegate.transmitChunked(apdu, maxResponse, timeoutMs);
		}
	}

	@Override
	public final byte[] transmitRaw(int controlCode, byte[] data,
			int maxOutputLength, long timeoutMs) {
		byte[] bs;
		synchronized (delegate) {
			bs = delegate.transmitRaw(controlCode, data, maxOutputLength, timeoutMs);
		}
		return bs;
	}
}
