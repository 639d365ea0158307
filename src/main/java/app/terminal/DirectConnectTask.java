/*
 * Opens a card connection with the "direct" protocol and hands the card to the activity, which
 * sends either the user's key string or defaultCommands; the card is then disconnected. Any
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
    public final boolean useKey;
    public final String key;
    public final int controlCode;

    public DirectConnectTask(MainActivity activity, CardTerminal terminal, boolean useKey, String key, int controlCode) {
        this.activity = activity;
        this.terminal = terminal;
        this.useKey = useKey;
        this.key = key;
        this.controlCode = controlCode;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        CardTerminal terminal = this.terminal;
        String key = this.key;
        Card card;

        try {
            activity.logger.log("Connecting to the card (%s, direct)...", terminal.getName());
            card = terminal.connect("direct");

            boolean b = this.useKey;
            int controlCode = this.controlCode;
            if (b) {
                activity.transmitCommands(card, key, new ControlCommand(controlCode, 0));
            } else {
                String defaultKey = activity.commands;
                activity.transmitDefaultCommands(card, defaultKey, new ControlCommand(controlCode, 1));
            }

            activity.logger.log("Disconnecting the card (%s)...", terminal.getName());
            card.disconnect(false);
        } catch (CardException e2) {
            String m2 = e2.getMessage();
            activity.logger.log("Error: %s", m2);
            Throwable t = e2.getCause();
            if (t != null) {
                String m = t.getMessage();
                activity.logger.log("Cause: %s", m);
            }
        }

        // Posted after the try/catch, so the control button comes back whether the exchange
        // succeeded or failed.
        activity.runOnUiThread(new ButtonEnableTask(activity, 1));
    }
}
