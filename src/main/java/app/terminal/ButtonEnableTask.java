/*
 * Runs on the UI thread to enable one MainActivity button again, chosen by taskId: 0 is transmit,
 * 1 is control and 2 is disconnect. Any other value stops the terminal scan and enables the scan
 * button.
 */
package app.terminal;

import com.obvario.bletest.MainActivity;

public final class ButtonEnableTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;

    public ButtonEnableTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0: {
                activity.transmitButton.setEnabled(true);
                break;
            }
            case 1: {
                activity.controlButton.setEnabled(true);
                break;
            }
            case 2: {
                activity.disconnectButton.setEnabled(true);
                break;
            }
            default: {
                // The scan is stopped first, so the scan button only comes back after scanning has
                // been told to end.
                activity.terminalManager.stopScan();
                activity.scanButton.setEnabled(true);
                break;
            }
        }
    }
}
