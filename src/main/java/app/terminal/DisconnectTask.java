/*
 * Runs one of two actions for a terminal, chosen by taskId. Case 0 removes the terminal from the
 * activity's monitor, logs it, disconnects it through terminalManager, and then posts
 * ButtonEnableTask case 2 to the UI thread so the disconnect button is enabled again. Any other
 * taskId adds the terminal to terminalAdapter.
 */
package app.terminal;

import com.obvario.bletest.MainActivity;

import javax.smartcardio.CardTerminal;

public final class DisconnectTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;
    public final CardTerminal terminal;

    public DisconnectTask(MainActivity activity, CardTerminal terminal, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
        this.terminal = terminal;
    }

    @Override
    public final void run() {
        CardTerminal terminal = this.terminal;
        MainActivity activity = this.activity;
        switch (taskId) {
            case 0: {
                activity.terminalMonitor.removeTerminal(terminal);

                activity.logger.log("Disconnecting %s...", terminal.getName());

                activity.terminalManager.disconnect(terminal);
                activity.runOnUiThread(new ButtonEnableTask(activity, 2));

                break;
            }
            default: {
                activity.terminalAdapter.addTerminal(terminal);

                break;
            }
        }
    }
}
