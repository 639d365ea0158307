/*
 * Opens a card connection with the "direct" protocol and hands the card to the activity, which
 * sends either the commands in commandFileName or its own commands; the card is then disconnected. Any
 * CardException is logged with its cause. Unlike CardProbeTask, it does not wait for a card first.
 * The data goes through a ControlCommand, which forwards each block with transmitControlCommand
 * and this task's controlCode.
 */
package app.terminal;

import com.obvario.bletest.MainActivity;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public final class DirectConnectTask implements Runnable {
    public final MainActivity activity;
    public final CardTerminal terminal;
    public final boolean commandFileMode;
    public final String commandFileName;
    public final int controlCode;

    public DirectConnectTask(MainActivity activity, CardTerminal terminal, boolean commandFileMode, String commandFileName, int controlCode) {
        this.activity = activity;
        this.terminal = terminal;
        this.commandFileMode = commandFileMode;
        this.commandFileName = commandFileName;
        this.controlCode = controlCode;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        CardTerminal terminal = this.terminal;
        Card card;

        try {
            activity.logger.log("Connecting to the card (%s, direct)...", terminal.getName());
            card = terminal.connect("direct");

            int controlCode = this.controlCode;
            if (this.commandFileMode) {
                activity.transmitCommands(card, this.commandFileName, new ControlCommand(controlCode, 0));
            } else {
                activity.transmitDefaultCommands(card, activity.commands, new ControlCommand(controlCode, 1));
            }

            activity.logger.log("Disconnecting the card (%s)...", terminal.getName());
            card.disconnect(false);
        } catch (CardException e2) {
            activity.logger.log("Error: %s", e2.getMessage());
            Throwable t = e2.getCause();
            if (t != null) {
                activity.logger.log("Cause: %s", t.getMessage());
            }
        }

        // Posted after the try/catch, so the control button comes back whether the exchange
        // succeeded or failed.
        activity.runOnUiThread(new ButtonEnableTask(activity, 1));
    }
}
