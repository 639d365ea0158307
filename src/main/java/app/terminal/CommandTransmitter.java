/*
 * Sends one block of bytes to a card and returns the card's reply bytes.
 */
package app.terminal;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

public interface CommandTransmitter {
    byte[] transmit(Card card, byte[] data) throws CardException;
}
