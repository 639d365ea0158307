/*
 * Waits for a card to appear in a terminal, connects with the requested protocol, logs the ATR and
 * the active protocol, has the activity send commands, and disconnects, all off the UI thread.
 * useKey chooses whether the user-supplied key string or the activity's defaultCommands is passed
 * on. At the end, whether the exchange succeeded or not, it posts ButtonEnableTask case 0 to the
 * UI thread, which enables the transmit button again.
 */
package app.terminal;

import common.ResultCallback;

import com.obvario.bletest.MainActivity;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public final class CardProbeTask implements Runnable {
    public final MainActivity activity;
    public final CardTerminal terminal;
    public final String protocol;
    public final boolean useKey;
    public final String key;

    public CardProbeTask(MainActivity activity, CardTerminal terminal, String protocol,
                         boolean useKey, String key) {
        this.activity = activity;
        this.terminal = terminal;
        this.protocol = protocol;
        this.useKey = useKey;
        this.key = key;
    }

    @Override
    public final void run() {
        String protocol = this.protocol;
        String k = this.key;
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
                String proto = card.getProtocol();
                activity.logger.log("Active Protocol: %s", proto);

                boolean b = this.useKey;
                if (b) {
                    activity.transmitCommands(card, k, new ResultCallback(8));
                } else {
                    String defaultKey = activity.commands;
                    activity.transmitDefaultCommands(card, defaultKey, new ResultCallback(9));
                }

                activity.logger.log("Disconnecting the card (%s)...", terminal.getName());
                // disconnect(false) ends the session without resetting the card.
                card.disconnect(false);
            } catch (CardException e) {
                String m2 = e.getMessage();
                activity.logger.log("Error: %s", m2);
                Throwable t = e.getCause();
                if (t != null) {
                    String m = t.getMessage();
                    activity.logger.log("Cause: %s", m);
                }
            }
            // Reached after one connect attempt, whether it succeeded or threw, so the card is
            // never connected twice. Only the continue above repeats the loop.
            break;
        }

        activity.runOnUiThread(new ButtonEnableTask(activity, 0));
    }
}
