/*
 * Implements a javax.smartcardio Card over a terminal object, fixing its protocol at construction.
 * The constructor turns the protocol name into a bit mask, builds the ATR from the terminal's
 * bytes and either keeps a protocol already in force or negotiates again; the card then starts in
 * state 1. Later calls check for state 2 or 3 and for another thread holding exclusive access, and
 * a CardRemovedException moves the card to state 2.
 */
package app.bluetooth;

import com.obvario.smartcardio.BluetoothCardTerminal;

import java.util.concurrent.TimeoutException;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

public final class BluetoothCard extends Card {
	/**
	 * The reply's first byte becomes the new channel number in openLogicalChannel.
	 */
	public static final byte[] OPEN_CHANNEL_APDU = new byte[] { 0, 112, 0, 0, 1 };
	public final BluetoothCardTerminal terminal;
	public final ATR atr;
	public final int protocolId;
	public final BluetoothCardChannel basicChannel;
	/**
	 * 1 = OK, 2 = removed, 3 = disconnected, as toString spells out; volatile so other threads see
	 * updates without locking.
	 */
	public volatile int state;
	/**
	 * Thread holding exclusive access, or null when none does.
	 */
	public volatile Thread exclusiveThread;

	public BluetoothCard(BluetoothCardTerminal terminal, String protocol)
			throws InterruptedException, TimeoutException, CardException2, CardRemovedException {
		int protocolMask;
		// Example: "T=1" gives mask 2, "*" gives 3 (T=0 and T=1) and "direct" gives 0; "*" must
		// match exactly while the other names ignore case.
		if (protocol.equals("*")) {
			protocolMask = 2 + 1;
		} else if (protocol.equalsIgnoreCase("T=0")) {
			protocolMask = 1;
		} else if (protocol.equalsIgnoreCase("T=1")) {
			protocolMask = 2;
		} else if (protocol.equalsIgnoreCase("direct")) {
			protocolMask = 0;
		} else {
			throw new IllegalArgumentException("Unsupported protocol " + protocol);
		}
		this.terminal = terminal;
		// Direct mode gets an empty ATR and protocol id 0 with no exchange with the terminal.
		if (protocolMask == 0) {
			this.atr = new ATR(new byte[0]);
			this.protocolId = protocolMask;
		} else {
			byte[] atrBytes = terminal.powerOn();
			this.atr = new ATR(atrBytes);
			int chosenProtocol = 0;
			boolean reuseProtocol;
			// Locks terminal and then terminal.stateHolder; the inner lock is released before
			// terminal.queryStatus(...) runs below, while the outer one is still held.
			synchronized (terminal) {
				synchronized (terminal.stateHolder) {
					int cardState = terminal.stateHolder.state;
					// A protocol negotiated earlier is kept if it satisfies the request.
					reuseProtocol = cardState == 6 && (terminal.parser.waitIndex & protocolMask) != 0;
					// Example: a mask of 2 with state 6 and waitIndex 2 keeps protocol 2; with
					// waitIndex 1, 1 & 2 is 0 and negotiation runs again.
					if (reuseProtocol) {
						int waitIndex = terminal.parser.waitIndex;
						chosenProtocol = waitIndex;
					} else {
						// A state of 1 or lower counts as a removed card.
						if (cardState <= 1) {
							throw new CardRemovedException();
						}
						AtrParser parser = terminal.parser;
						parser.protocolState.negotiate = 1;
						parser.parseAtr();
						// States below 5 throw IllegalStateException; otherwise a card whose flags
						// share no bit with the mask sets state back to 5 and clears waitIndex
						// before throwing.
						if (terminal.stateHolder.state >= 5) {
							if ((terminal.parser.flags & protocolMask) == 0) {
								terminal.stateHolder.state = 5;
								terminal.parser.waitIndex = 0;
								throw new CardException2(
										"Preferred protocols does not match with the card");
							}
						} else {
							throw new IllegalStateException(
									"Current state must be either negotiable or specific: "
											+ terminal.stateHolder.state);
						}
					}
				}
				if (!reuseProtocol) {
					chosenProtocol = terminal.queryStatus(protocolMask, terminal.timeouts.getProtocolTimeout());
				}
			}
			this.protocolId = chosenProtocol;
		}
		this.basicChannel = new BluetoothCardChannel(this, 0);
		this.state = 1;
	}

	/**
	 * Example: {0x01, 0x90, 0x00} gives 0x9000 (36864); arrays shorter than two bytes give -1.
	 */
	public static int getStatusWord(byte[] resp) {
		if (resp.length < 2) {
			return -1;
		}
		int sw1 = resp[resp.length - 2] & 255;
		int sw2 = resp[resp.length - 1] & 255;
		return sw1 << 8 | sw2;
	}

	@Override
	public ATR getATR() {
		return this.atr;
	}

	@Override
	public String getProtocol() {
		switch (this.protocolId) {
			case 0:
				return "direct";
			case 1:
				return "T=0";
			case 2:
				return "T=1";
			default:
				return "Unknown protocol " + this.protocolId;
		}
	}

	public void checkState() {
		if (this.state == 3) {
			throw new IllegalStateException("Card has been disconnected");
		} else if (this.state == 2) {
			throw new IllegalStateException("Card has been removed");
		}
	}

	public void checkExclusiveAccess() {
		Thread et = this.exclusiveThread;
		if (et != null && et != Thread.currentThread()) {
			// CardException is thrown without being declared by this method
			throw BluetoothCard.<RuntimeException>sneakyThrow(
					new CardException("Exclusive access established by another Thread"));
		}
	}

	@Override
	public CardChannel getBasicChannel() {
		checkState();
		return this.basicChannel;
	}

	@Override
	public CardChannel openLogicalChannel() throws CardException {
		checkState();
		checkExclusiveAccess();
		try {
			byte[] response = this.terminal.transmit(5, OPEN_CHANNEL_APDU);
			// Only a three-byte reply ending in 0x9000 (36864) opens a channel; any other reply
			// appears in hex in the exception.
			if (response.length == 3 && getStatusWord(response) == 36864) {
				return new BluetoothCardChannel(this, response[0]);
			}
			throw new CardException(
					"openLogicalChannel() failed, card response: " + HexUtil.toHex(response));
		} catch (ConnectionFailedException | InterruptedException | TimeoutException e) {
			// A removed card moves to state 2, so later calls fail in checkState; each listed
			// failure is rethrown as CardException.
			if (e instanceof CardRemovedException) {
				this.state = 2;
			}
			throw new CardException("openLogicalChannel() failed", e);
		}
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
		checkState();
		checkExclusiveAccess();
		if (command == null) {
			throw new NullPointerException();
		}
		try {
			return this.terminal.transmitControl(controlCode, command.length, command);
		} catch (ConnectionFailedException | InterruptedException | TimeoutException e) {
			if (e instanceof CardRemovedException) {
				this.state = 2;
			}
			throw new CardException("transmitControlCommand() failed", e);
		}
	}

	@Override
	public void disconnect(boolean reset) throws CardException {
		// Only a card in state 1 acts; a removed or already disconnected card returns without
		// error.
		if (this.state != 1) {
			return;
		}
		checkExclusiveAccess();
		// The finally block marks the card disconnected and drops exclusive access even when
		// terminal.powerOn() fails.
		if (reset) {
			try {
				this.terminal.powerOn();
			} catch (ConnectionFailedException | InterruptedException | TimeoutException e) {
				throw new CardException("disconnect() failed", e);
			} finally {
				this.state = 3;
				this.exclusiveThread = null;
			}
		}
		this.state = 3;
		this.exclusiveThread = null;
	}

	@Override
	public synchronized void beginExclusive() throws CardException {
		checkState();
		// Fails even when the calling thread already holds exclusive access; being synchronized
		// with endExclusive keeps the check and the assignment together.
		if (this.exclusiveThread != null) {
			throw new CardException("Exclusive access has already been assigned to Thread "
					+ this.exclusiveThread.getName());
		}
		this.exclusiveThread = Thread.currentThread();
	}

	@Override
	public synchronized void endExclusive() {
		checkState();
		if (this.exclusiveThread != Thread.currentThread()) {
			throw new IllegalStateException("Exclusive access not assigned to current Thread");
		}
		this.exclusiveThread = null;
	}

	@Override
	public String toString() {
		String scope;
		StringBuilder append = new StringBuilder("Bluetooth card in ")
				.append(this.terminal.getName())
				.append(", protocol ")
				.append(getProtocol())
				.append(", state ");
		switch (this.state) {
			case 1:
				scope = "OK";
				break;
			case 2:
				scope = "REMOVED";
				break;
			case 3:
				scope = "DISCONNECTED";
				break;
			default:
				scope = "null";
				break;
		}
		return append.append(scope).toString();
	}

	/**
	 * T is inferred as RuntimeException at the call site, so the unchecked cast lets a checked
	 * exception be thrown where it is not declared; the return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
