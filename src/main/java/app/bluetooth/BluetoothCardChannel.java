/*
 * A logical channel of a BluetoothCard: APDUs go to the card's terminal with the channel number in
 * the class byte, and a removed card moves the card to state 2.
 */
package app.bluetooth;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * The card's state is checked before this channel's own flag, so a card-level failure is reported
 * ahead of "Logical channel has been closed".
 */
public final class BluetoothCardChannel extends CardChannel {
	public final BluetoothCard card;
	public final int channel;
	/**
	 * Volatile so that a close() on one thread is seen by transmits on another; only close() sets
	 * it.
	 */
	public volatile boolean closed;

	public BluetoothCardChannel(BluetoothCard card, int channel) {
		this.card = card;
		this.channel = channel;
	}

	@Override
	public Card getCard() {
		return this.card;
	}

	@Override
	public int getChannelNumber() {
		checkClosed();
		return this.channel;
	}

	private void checkClosed() {
		this.card.checkState();
		if (this.closed) {
			throw new IllegalStateException("Logical channel has been closed");
		}
	}

	private byte[] transmit(byte[] command) throws CardException {
		checkClosed();
		this.card.checkExclusiveAccess();
		if (this.channel > 0) {
			// Clears the low two bits of the class byte and ORs in the channel, e.g. 0x80 on
			// channel 2 becomes 0x82; the basic channel sends the byte unchanged.
			command[0] = (byte) ((command[0] & 0xFC) | this.channel);
		}
		try {
			return this.card.terminal.transmit(command.length, command);
		} catch (ConnectionFailedException | InterruptedException | TimeoutException e) {
			// Every failure comes out wrapped in a new CardException with the original as its
			// cause, even a ConnectionFailedException, which is itself a CardException.
			if (e instanceof CardRemovedException) {
				this.card.state = 2;
			}
			throw new CardException("transmit() failed", e);
		}
	}

	@Override
	public ResponseAPDU transmit(CommandAPDU command) throws CardException {
		return new ResponseAPDU(transmit(command.getBytes()));
	}

	@Override
	public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
		// Takes every remaining byte of command and moves its position to the limit; the reply is
		// then written at response's position, and ByteBuffer.put throws BufferOverflowException
		// if there is too little room.
		byte[] apdu = new byte[command.remaining()];
		command.get(apdu);
		byte[] reply = transmit(apdu);
		response.put(reply);
		return reply.length;
	}

	@Override
	public void close() throws CardException {
		if (this.channel == 0) {
			throw new IllegalStateException("Cannot close basic channel");
		}
		// closed is set only after the command went through, so a failed close leaves the channel
		// open and it can be tried again; a second close after a success sends nothing.
		if (!this.closed) {
			// Goes through this channel's own transmit, so the class byte carries this channel's
			// number.
			transmit(new byte[] { 0, 112, (byte) 128, 0 });
			this.closed = true;
		}
	}
}
