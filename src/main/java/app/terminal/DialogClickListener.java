/*
 * Routes button and item clicks from InputDialog and TerminalTypeDialog by a fixed action code.
 * Action 0 saves the input dialog's text as the activity's commands and in shared preferences,
 * action 1 cancels the input dialog, and any other value treats the host as a terminal type dialog
 * and starts a Bluetooth terminal scan. Each branch casts host and its listener to concrete types,
 * so the action must match the dialog that created the listener.
 */
package app.terminal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obvario.bletest.MainActivity;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

/**
 * This class implements an {@link android.content.DialogInterface.OnClickListener} for a
 * {@link DialogFragment}.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final DialogFragment host;

    /**
     * Constructor for creating a dialog click listener.
     *
     * @param host   Dialog base.
     * @param action Click action.
     */
    public DialogClickListener(DialogFragment host, int action) {
        this.action = action;
        this.host = host;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int position) {
        switch (action) {
            case 0:
                InputDialog inputDialog = (InputDialog) host;
                // The text is copied into the dialog, the activity field and the "pref_commands"
                // preference in one chain, so all three hold the same string.
                inputDialog.commands = inputDialog.commandsField.getText().toString();
                MainActivity inputActivity = (MainActivity) inputDialog.listener;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(inputActivity).edit();
                editor.putString("pref_commands", inputActivity.commands = inputDialog.commands);
                editor.apply();
                break;
            case 1:
                Dialog hostDialog = ((InputDialog) host).getDialog();
                // Cancel is skipped when the dialog is already gone.
                if (hostDialog != null) {
                    hostDialog.cancel();
                }
                break;
            default:
                TerminalTypeDialog terminalTypeDialog = (TerminalTypeDialog) host;
                MainActivity scanActivity = (MainActivity) terminalTypeDialog.listener;
                // position is the tapped terminal type index. The scan button is left disabled
                // here, each terminal found is passed to onScan of a MainActivityCallback of type
                // 5, and ButtonEnableTask action 3 is posted to run 5000 ms later.
                scanActivity.scanButton.setEnabled(false);
                scanActivity.terminalAdapter.clear();
                scanActivity.bluetoothManager.startScan(position, new MainActivityCallback(scanActivity, 5));
                scanActivity.handler.postDelayed(new ButtonEnableTask(scanActivity, 3), 5000L);
                break;
        }
    }
}
