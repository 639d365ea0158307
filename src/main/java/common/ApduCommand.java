/*
 * Sends each command to the card's basic channel as an APDU and returns the response APDU's bytes;
 * the APDU counterpart of ControlCommand.
 */
package common;

import app.terminal.CommandTransmitter;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

public final class ApduCommand implements CommandTransmitter {
    public final int mode;

    public ApduCommand(int mode) {
        this.mode = mode;
    }

    @Override
    public final byte[] transmit(Card card, byte[] in) throws CardException {
        return card.getBasicChannel().transmit(new CommandAPDU(in)).getBytes();
    }
}
