/*
 * Implements CommandTransmitter by passing each data block to the card's transmitControlCommand
 * with a fixed control code and returning the reply. DirectConnectTask builds it with mode 0 for a
 * command file and 1 for the activity's commands, and both modes make the same call.
 */
package app.terminal;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

public final class ControlCommand implements CommandTransmitter {
    public final int mode;
    public final int controlCode;

    public ControlCommand(int controlCode, int mode) {
        this.mode = mode;
        this.controlCode = controlCode;
    }

    @Override
    public final byte[] transmit(Card card, byte[] in) throws CardException {
        int mode = this.mode;
        int controlCode = this.controlCode;

        switch (mode) {
            case 0:
                return card.transmitControlCommand(controlCode, in);
            default:
                return card.transmitControlCommand(controlCode, in);
        }
    }
}
