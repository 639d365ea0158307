/*
 * Exposes one slot of a shared GattApduReader transport as a reader of its own. SLOT_PICC routes
 * calls through slot byte 0 and any other mode through slot byte 1. Each public override
 * dispatches on mode to a private helper, most of which lock the transport, so two slot instances
 * on one transport take turns. The usual order is readAtr, which refills parser.atr, then
 * queryStatus, which picks a protocol and writes state 6.
 */
package app.bluetooth;

import app.card.PpsParameters;

import javax.smartcardio.CardException;

import java.util.concurrent.TimeoutException;

public final class CardSlotChannel extends GattApduReader {

	/**
	 * The routing methods compare only against SLOT_PICC, so every other mode value is handled as
	 * the SAM slot.
	 */
	public static final int SLOT_PICC = 0;
	public static final int SLOT_SAM = 1;

	/**
	 * Shared link that does the actual I/O; helpers that exchange data lock on it, so exchanges
	 * from different slot instances do not interleave.
	 */
	public final GattApduReader transport;

	public final int mode;

	public CardSlotChannel(GattApduReader transport, int mode) {
		super(transport.manager, transport.device, transport.deviceName);
		this.mode = mode;
		this.transport = transport;

		// SLOT_SAM allows protocol mask 3 with 666666; every other mode allows only mask 2 with
		// 847500; timeout, frame size and starting state 0 are the same.
		switch (mode) {
			case SLOT_SAM:
				this.stateHolder.preferredProtocols = 3;
				this.stateHolder.state              = 0;
				this.stateHolder.timeoutMs          = 5000;
				this.stateHolder.maxFrameSize       = 14337;
				this.stateHolder.baudRate           = 666666;
				break;
			default:
				this.stateHolder.preferredProtocols = 2;
				this.stateHolder.state              = 0;
				this.stateHolder.timeoutMs          = 5000;
				this.stateHolder.maxFrameSize       = 14337;
				this.stateHolder.baudRate           = 847500;
				break;
		}
	}

	/**
	 * Both reset helpers call disconnect on the shared transport itself, which the other slot's
	 * instance also uses.
	 */
	private synchronized void resetPicc() {
		transport.disconnect();
	}

	private synchronized void resetSam() {
		transport.disconnect();
	}

	private synchronized int readPiccStatus(long timeout) throws CardException {
		return transport.getBatteryLevel(timeout);
	}

	private synchronized int readSamStatus(long timeout) throws CardException {
		return transport.getBatteryLevel(timeout);
	}

	private synchronized String readPiccString(int offset, long timeout) throws CardException {
		synchronized (transport) {
			return transport.readString(offset, timeout);
		}
	}

	private synchronized String readSamString(int offset, long timeout) throws CardException {
		synchronized (transport) {
			return transport.readString(offset, timeout);
		}
	}

	private void waitPicc(long timeout) throws InterruptedException, TimeoutException, CardException2 {
		synchronized (transport) {
			transport.waitForConnect(timeout);
		}
	}

	/**
	 * Prefers bit 2 (T=1) over bit 1 (T=0): protocols 3 with parser.flags 3 gives 2, with flags 1
	 * gives 1. The request must first share a bit with preferredProtocols, so with the PICC mask 2
	 * a request of 1 fails. Nothing is sent to the transport.
	 */
	private int negotiatePiccProtocol(int protocols, long timeout) throws CardException2 {
		if ((stateHolder.preferredProtocols & protocols) != 0) {
			if ((protocols & 2) != 0 && (parser.flags & 2) != 0) {
				parser.waitIndex = 2;
			} else if ((protocols & 1) != 0 && (parser.flags & 1) != 0) {
				parser.waitIndex = 1;
			} else {
				throw new CardException2("Preferred protocols does not match with the card");
			}
			// State 6 is written under the stateHolder lock, the same lock held while readAtr
			// parses the ATR.
			synchronized (stateHolder) {
				stateHolder.state = 6;
			}
			return parser.waitIndex;
		}
		throw new CardException2("Preferred protocols does not match with the terminal");
	}

	/**
	 * Same selection as the PICC path, but the choice is also sent to the transport; when that
	 * cannot be done it returns 0 rather than throwing and does not write state 6.
	 */
	private int negotiateSamProtocol(int protocols, long timeout) throws InterruptedException, CardException2 {
		if ((stateHolder.preferredProtocols & protocols) != 0) {
			int selectedProtocol;
			if ((protocols & 2) != 0 && (parser.flags & 2) != 0) {
				selectedProtocol = 2;
			} else if ((protocols & 1) != 0 && (parser.flags & 1) != 0) {
				selectedProtocol = 1;
			} else {
				throw new CardException2("Preferred protocols does not match with the card");
			}
			PpsParameters pps = parser.protocolState;
			// At most two passes: a second one starts only after pps.negotiate has been cleared,
			// so a second failure reaches the return of 0.
			while (true) {
				if ((selectedProtocol & 2) != 0) {
					parser.waitIndex = 2;
				} else {
					parser.waitIndex = 1;
				}
				boolean applied = false;
				try {
					// lets TimeoutException be caught even if the call does not declare it
					if (false) {
						throw (TimeoutException) null;
					}
					// applied turns true only if setProtocolParameters returns normally; the two
					// caught exception types leave it false, and any other exception reaches the
					// caller.
					synchronized (transport) {
						transport.setProtocolParameters(parser, timeout);
						applied = true;
					}
				} catch (ConnectionFailedException | TimeoutException e) {
				}
				if (applied) {
					parser.bitRateIndex = pps.bitRateIndex;
					parser.clockIndex = pps.clockIndex;
					synchronized (stateHolder) {
						stateHolder.state = 6;
					}
					return parser.waitIndex;
				}
				// Retry once with default parameters after powering the card on again
				if (pps.negotiate != 0) {
					pps.negotiate = 0;
					try {
						powerOn();
						continue;
					} catch (ConnectionFailedException | TimeoutException e) {
					}
				}
				// Reached after a failure with negotiate already 0, or when powerOn throws one of
				// the caught exceptions.
				parser.waitIndex = 0;
				return parser.waitIndex;
			}
		}
		throw new CardException2("Preferred protocols does not match with the terminal");
	}

	private byte[] controlPicc(int ioctlCode, byte[] data, int maxResponse, long timeout) {
		synchronized (transport) {
			GattApduReader t = transport;
			// Only control code 3500 is accepted and goes out as an escape on slot byte 0; any
			// other code throws IllegalArgumentException.
			if (ioctlCode == 3500) {
				return t.transmitRaw(data, maxResponse, timeout);
			}
			throw new IllegalArgumentException("Invalid control code: " + ioctlCode);
		}
	}

	private byte[] controlSam(int ioctlCode, byte[] data, int maxResponse, long timeout) {
		synchronized (transport) {
			GattApduReader t = transport;
			if (ioctlCode == 3500) {
				return t.transmitRaw(data, maxResponse, timeout);
			}
			throw new IllegalArgumentException("Invalid control code: " + ioctlCode);
		}
	}

	private byte[] transmitPicc(byte[] apdu, int maxResponse, long timeout) throws CardException2 {
		synchronized (transport) {
			return transport.transmitChunkedCompact(apdu, maxResponse, timeout);
		}
	}

	private byte[] transmitToSam(byte[] data, int extraLen, long timeout) throws CardException2 {
		synchronized (transport) {
			return transport.transmitChunked(data, extraLen, timeout);
		}
	}

	/**
	 * The transport lock is taken separately for the command and for the ATR fetch, so other users
	 * of the transport can run during the 10 ms pause.
	 */
	private byte[] powerOnPicc(long timeout) throws InterruptedException, CardException2 {
		parser.reset();
		synchronized (transport) {
			GattApduReader t = transport;
			// The sixth byte matches the slot argument (0 here, 1 for SAM); the sequence counter's
			// current value goes into the frame and is then advanced while the transport lock is
			// held.
			t.transceiveBin((byte) 0, timeout, new byte[] {
				0x63, 0, 0, 0, 0, 0x00, t.sequenceNumber++, 0, 0, 0
			});
		}
		Thread.sleep(10L);
		byte[] atr;
		synchronized (transport) {
			atr = transport.readStatusData((byte) 0, timeout);
		}
		// The parser keeps its own copy, so a caller changing the returned array does not affect
		// later parsing.
		parser.atr = atr.clone();
		synchronized (stateHolder) {
			parser.parseAtr();
			return atr;
		}
	}

	private byte[] fetchSamAtr(long timeout) throws InterruptedException, CardException2 {
		parser.reset();
		synchronized (transport) {
			transport.transceiveBin((byte) 1, timeout, new byte[] { 
				0x63, 0, 0, 0, 0, 0x01, transport.sequenceNumber++, 0, 0, 0
			});
		}
		Thread.sleep(10L);
		byte[] atr;
		synchronized (transport) {
			atr = transport.readStatusData((byte) 1, timeout);
		}
		parser.atr = atr.clone();
		synchronized (stateHolder) {
			parser.parseAtr();
			// If state is already 6, the earlier protocol choice is sent to the transport again
			// after the new ATR is parsed; the PICC path skips this.
			if (stateHolder.state == 6) {
				synchronized (transport) {
					transport.setProtocolParameters(parser, timeout);
				}
			}
			return atr;
		}
	}

	@Override
	public final void disconnect() {
		switch (mode) {
			case SLOT_PICC:
				resetPicc();
				break;
			default:
				resetSam();
				break;
		}
	}

	@Override
	public final String readString(int offset, long timeout) throws CardException {
		return mode == SLOT_PICC ? readPiccString(offset, timeout) : readSamString(offset, timeout);
	}

	@Override
	public final void waitForConnect(long timeout) throws InterruptedException, TimeoutException, CardException2 {
		if (mode == SLOT_PICC) {
			waitPicc(timeout);
		} else {
			synchronized (transport) {
				transport.waitForConnect(timeout);
			}
		}
	}

	@Override
	public final byte[] readAtr(long timeout) throws InterruptedException, CardException2 {
		return mode == SLOT_PICC ? powerOnPicc(timeout) : fetchSamAtr(timeout);
	}

	@Override
	public final int getBatteryLevel(long timeout) throws CardException {
		return mode == SLOT_PICC ? readPiccStatus(timeout) : readSamStatus(timeout);
	}

	@Override
	public final int getConnectionState() {
		// Read straight from the shared transport, so both slot instances on one transport report
		// the same value.
		return transport.connectionState;
	}

	@Override
	public final byte[] transmitApdu(byte[] apdu, int extraLen, long timeout) throws CardException2 {
		return mode == SLOT_PICC ? transmitPicc(apdu, extraLen, timeout) : transmitToSam(apdu, extraLen, timeout);
	}

	@Override
	public final byte[] transmitRaw(int ioctlParam, byte[] data, int maxOutput, long timeout) {
		return mode == SLOT_PICC ? controlPicc(ioctlParam, data, maxOutput, timeout) : controlSam(ioctlParam, data, maxOutput, timeout);
	}

	@Override
	public final void sendData(byte[] data) {
		switch (mode) {
			case SLOT_PICC:
				transport.sendData(data);
				break;
			default:
				transport.sendData(data);
				break;
		}
	}

	@Override
	public final String getName() {
		return mode == SLOT_PICC ? deviceName + " PICC" : deviceName + " SAM";
	}

	/**
	 * Returns the selected protocol bit, 2 or 1, or 0 from the SAM path when its parameters could
	 * not be applied.
	 */
	@Override
	public final int queryStatus(int protocols, long timeout) throws InterruptedException, CardException2 {
		return mode == SLOT_PICC ? negotiatePiccProtocol(protocols, timeout) : negotiateSamProtocol(protocols, timeout);
	}
}
