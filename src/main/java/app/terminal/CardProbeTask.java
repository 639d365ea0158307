/*
 * Waits for a card to appear in a terminal, connects with the requested protocol, logs the ATR and
 * the active protocol, has the activity send commands, and disconnects, all off the UI thread.
 * commandFileMode chooses whether the commands in commandFileName or the activity's commands are
 * sent. At the end, whether the exchange succeeded or not, it posts ButtonEnableTask case 0 to the
 * UI thread, which enables the transmit button again.
 */
package app.terminal;

import common.ApduCommand;

import com.obvario.bletest.MainActivity;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public final class CardProbeTask implements Runnable {
    public final MainActivity activity;
    public final CardTerminal terminal;
    public final String protocol;
    public final boolean commandFileMode;
    public final String commandFileName;

    public CardProbeTask(MainActivity activity, CardTerminal terminal, String protocol,
                         boolean commandFileMode, String commandFileName) {
        this.activity = activity;
        this.terminal = terminal;
        this.protocol = protocol;
        this.commandFileMode = commandFileMode;
        this.commandFileName = commandFileName;
    }

    @Override
    public final void run() {
        String protocol = this.protocol;
        // Counts the remaining one-second polls. At 5 down to 1 each pass logs a line and polls;
        // once the count reaches 0 the wait is skipped and the connect is attempted directly.
        int timeouts = 5;
        MainActivity activity = this.activity;
        CardTerminal terminal = this.terminal;

        // Wait up to five times for a card, then connect whether or not one was seen
        while (true) {
            Card card;
            try {
                if (timeouts > 0) {
                    activity.logger.log("Waiting for card insertion (%s)... %d", terminal.getName(), Integer.valueOf(timeouts));
                    // Returns true as soon as a card is present, or false after 1000 ms. On false
                    // the counter drops and the loop polls again.
                    boolean present = terminal.waitForCardPresent(1000);
                    if (!present) {
                        // Nothing has been found
                        timeouts--;

                        // Start over again
                        continue;
                    }
                }

                activity.logger.log("Connecting to the card (%s, %s)...", terminal.getName(), protocol);
                card = terminal.connect(protocol);
                activity.logger.log("ATR:");
                byte[] atrBytes = card.getATR().getBytes();
                activity.logger.logHex(atrBytes);
                activity.logger.log("Active Protocol: %s", card.getProtocol());

                if (this.commandFileMode) {
                    activity.transmitCommands(card, this.commandFileName, new ApduCommand(8));
                } else {
                    activity.transmitDefaultCommands(card, activity.commands, new ApduCommand(9));
                }

                activity.logger.log("Disconnecting the card (%s)...", terminal.getName());
                // disconnect(false) ends the session without resetting the card.
                card.disconnect(false);
            } catch (CardException e) {
                activity.logger.log("Error: %s", e.getMessage());
                Throwable t = e.getCause();
                if (t != null) {
                    activity.logger.log("Cause: %s", t.getMessage());
                }
            }
            // Reached after one connect attempt, whether it succeeded or threw, so the card is
            // never connected twice. Only the continue above repeats the loop.
            break;
        }

        activity.runOnUiThread(new ButtonEnableTask(activity, 0));
    }
}
