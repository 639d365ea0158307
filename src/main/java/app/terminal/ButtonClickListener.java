/*
 * Dispatches clicks from the main activity's buttons by the action code given at construction.
 * Actions 0, 1 and 4 work on the terminal selected in the spinner and start card work on a new
 * thread after disabling their button. Action 2 requests the Bluetooth or location permissions for
 * the running Android version, action 3 lists terminals on the calling thread, and action 5 opens
 * the command input dialog. Any other value picks a command file through the document picker,
 * falling back to FileBrowserDialog.
 */
package app.terminal;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.obvario.bletest.MainActivity;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * This class implements an {@link android.view.View.OnClickListener} for a
 * button.
 */
public final class ButtonClickListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;

    /**
     * Constructor for creating a button click listener.
     *
     * @param activity Main activity.
     * @param action   Click action.
     */
    public ButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                // -1 is the spinner's position when nothing is selected.
                int readerPosition = activity.terminalSpinner.getSelectedItemPosition();

                if (readerPosition == -1) {
                    activity.logger.log("Error: Card terminal not selected");
                } else {
                    CardTerminal terminal = activity.terminalAdapter.getTerminal(readerPosition);
                    String commandFileName = activity.fileTextView.getText().toString();
                    boolean commandFileMode = activity.fileModeCheckBox.isChecked();

                    // In file mode a chosen file name is required, otherwise the typed commands
                    // must be non-empty; a failed check logs an error and returns before any
                    // thread starts.
                    if (commandFileMode) {
                        if (commandFileName.isEmpty()) {
                            activity.logger.log("Error: File not selected");
                            return;
                        }
                    } else {
                        if (activity.commands.isEmpty()) {
                            activity.logger.log("Error: Command not found");
                            return;
                        }
                    }

                    String protocol;

                    // Both boxes checked gives "*", which lets either protocol be used; one box
                    // gives "T=0" or "T=1", and neither is an error.
                    if (activity.t0CheckBox.isChecked()) {
                        protocol = activity.t1CheckBox.isChecked() ? "*" : "T=0";
                    } else if (activity.t1CheckBox.isChecked()) {
                        protocol = "T=1";
                    } else {
                        activity.logger.log("Error: Protocol not selected");
                        return;
                    }

                    // The log is cleared and scrolled to the top so each run's output starts
                    // fresh.
                    TextView logView = activity.logger.logView;
                    logView.setText("");
                    logView.scrollTo(0, 0);
                    // Disabling blocks a second run while the thread works; this method does not
                    // turn the button back on.
                    activity.transmitButton.setEnabled(false);

                    // Card access runs on its own thread so blocking reader calls stay off the UI
                    // thread.
                    Thread cardProbeThread = new Thread(new CardProbeTask(
                            activity, terminal, protocol, commandFileMode, commandFileName));
                    cardProbeThread.start();
                }
                break;
            case 1:
                int readerControlPosition = activity.terminalSpinner.getSelectedItemPosition();

                if (readerControlPosition == -1) {
                    activity.logger.log("Error: Card terminal not selected");
                } else {
                    CardTerminal terminal = activity.terminalAdapter.getTerminal(readerControlPosition);
                    String commandFileName = activity.fileTextView.getText().toString();
                    boolean commandFileMode = activity.fileModeCheckBox.isChecked();
                    int ioctl;

                    // Same input checks as the transmit action.
                    if (commandFileMode) {
                        if (commandFileName.isEmpty()) {
                            activity.logger.log("Error: File not selected");
                            return;
                        }
                    } else {
                        if (activity.commands.isEmpty()) {
                            activity.logger.log("Error: Command not found");
                            return;
                        }
                    }

                    // The control code is parsed as base-10 text; "3500" works, but hex such as
                    // "0xDAC" or an empty field logs an error and stops.
                    try {
                        ioctl = Integer.parseInt(activity.controlCodeEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        activity.logger.log("Error: Invalid control code");
                        return;
                    }

                    TextView logView = activity.logger.logView;
                    logView.setText("");
                    logView.scrollTo(0, 0);
                    // As with transmit, the button stays disabled after this method returns.
                    activity.controlButton.setEnabled(false);

                    Thread directConnectThread = new Thread(new DirectConnectTask(
                            activity, terminal, commandFileMode, commandFileName, ioctl));
                    directConnectThread.start();
                }
                break;
            case 2:
                // Android 12 (S) and later need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, Android 10
                // and 11 need fine location, and older versions need coarse location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    String[] permissions = new String[] {
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    };
                    activity.requestAppPermissions(permissions);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String[] permissions = new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION
                    };
                    activity.requestAppPermissions(permissions);
                } else {
                    String[] permissions = new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    };
                    activity.requestAppPermissions(permissions);
                }
                break;
            case 3:
                // Listing runs synchronously on the calling thread with the button disabled around
                // it; a CardException from list() leaves the adapter empty and only prints a stack
                // trace.
                activity.listButton.setEnabled(false);
                activity.terminalAdapter.clear();

                try {
                    List<CardTerminal> terminals = activity.terminalFactory.terminals().list();

                    for (CardTerminal terminal : terminals) {
                        activity.terminalAdapter.addTerminal(terminal);
                    }
                } catch (CardException e) {
                    e.printStackTrace();
                }

                activity.listButton.setEnabled(true);
                break;
            case 4:
                int readerDisconnect = activity.terminalSpinner.getSelectedItemPosition();

                if (readerDisconnect == -1) {
                    activity.logger.log("Error: Card terminal not selected");
                } else {
                    CardTerminal terminal = activity.terminalAdapter.getTerminal(readerDisconnect);
                    // Disabled until the disconnect work turns it back on; this method does not
                    // re-enable it.
                    activity.disconnectButton.setEnabled(false);

                    Thread disconnectThread = new Thread(new DisconnectTask(activity, terminal, 0));
                    disconnectThread.start();
                }
                break;
            case 5:
                InputDialog inputDialog = new InputDialog();
                // The dialog starts from the activity's current commands; its OK handler writes
                // the edited text back.
                inputDialog.commands = activity.commands;
                inputDialog.show(activity.getSupportFragmentManager(), "input");
                break;
            default:
                // Asks the system picker for an openable plain text document; the result comes
                // back through openFileLauncher.
                Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                fileIntent.setType("text/plain");

                try {
                    activity.openFileLauncher.launch(fileIntent);
                } catch (ActivityNotFoundException e) {
                    // With no picker app, the in-app browser is used instead; its callback of type
                    // 2 falls to the document-result branch in MainActivityCallback, but
                    // FileListItemClickListener uses only its activity to set the path text.
                    FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(activity);
                    fileBrowserDialog.listener = new MainActivityCallback(activity, 2);
                    fileBrowserDialog.dialog.show();
                }
                break;
        }
    }
}
