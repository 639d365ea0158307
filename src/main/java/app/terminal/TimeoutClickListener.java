/*
 * Handles the OK and Cancel buttons of TerminalTimeoutsDialog, chosen by which. OK parses five
 * timeout fields (connection, power, protocol, APDU and control) into the dialog and saves them as
 * longs in a per-terminal SharedPreferences file. It then writes them into the TerminalTimeouts
 * object that terminalManager returns for the selected terminal. Any other value cancels the
 * dialog's current Dialog, if one exists.
 */
package app.terminal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obvario.bletest.MainActivity;
import com.obvario.smartcardio.TerminalTimeouts;

import javax.smartcardio.CardTerminal;

public final class TimeoutClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final TerminalTimeoutsDialog dialog;

    public TimeoutClickListener(TerminalTimeoutsDialog dialog, int which) {
        this.which = which;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int entry) {
        int which = this.which;
        TerminalTimeoutsDialog dialog = this.dialog;

        switch (which) {
            case 0: {
                // Any field that is not a number falls back to 10000 ms
                try {
                    String text = dialog.connectionTimeoutField
                            .getText().toString();
                    // parseLong accepts an optional sign, so text such as "-5" is stored as -5.
                    // Empty text, spaces or decimals such as "1.5" throw and take the fallback.
                    dialog.connectionTimeout = Long.parseLong(text);
                } catch (NumberFormatException e) {
                    dialog.connectionTimeout = 10000L;
                }

                // Each field is parsed in its own try, so one bad entry only resets that timeout.
                // For example, "abc" in power with "5000" in connection keeps 5000 and sets power
                // to 10000.
                try {
                    String text = dialog.powerTimeoutField
                            .getText().toString();
                    dialog.powerTimeout = Long
                            .parseLong(text);
                } catch (NumberFormatException e) {
                    dialog.powerTimeout = 10000L;
                }

                try {
                    String text = dialog.protocolTimeoutField
                            .getText().toString();
                    dialog.protocolTimeout = Long.parseLong(text);
                } catch (NumberFormatException e) {
                    dialog.protocolTimeout = 10000L;
                }

                // Numbers beyond the range of long also throw NumberFormatException and fall back
                // to 10000.
                try {
                    String text = dialog.apduTimeoutField
                            .getText().toString();
                    dialog.apduTimeout = Long
                            .parseLong(text);
                } catch (NumberFormatException e) {
                    dialog.apduTimeout = 10000L;
                }

                try {
                    String text = dialog.controlTimeoutField
                            .getText().toString();
                    dialog.controlTimeout = Long
                            .parseLong(text);
                } catch (NumberFormatException e) {
                    dialog.controlTimeout = 10000L;
                }

                // The listener is cast to MainActivity, so a dialog hosted by any other listener
                // type throws ClassCastException here.
                MainActivity activity = (MainActivity) dialog.listener;
                int terminalIndex = activity.terminalSpinner.getSelectedItemPosition();
                // With no terminal selected, the parsed values stay only in the dialog fields;
                // nothing is saved or sent.
                if (terminalIndex == (-1)) {
                    String error = "Error: Card terminal not selected";
                    activity.logger.log(error);
                } else {
                    CardTerminal terminal = activity.terminalAdapter.getTerminal(terminalIndex);
                    // The file name joins the same fixed prefix as MasterKeyClickListener with the
                    // terminal name, so both dialogs store one terminal's settings in the same
                    // file.
                    String prefsName = "com.obvario.bletest." + terminal.getName();
                    SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("pref_connection_timeout", dialog.connectionTimeout);
                    editor.putLong("pref_power_timeout", dialog.powerTimeout);
                    editor.putLong("pref_protocol_timeout", dialog.protocolTimeout);
                    editor.putLong("pref_apdu_timeout", dialog.apduTimeout);
                    editor.putLong("pref_control_timeout", dialog.controlTimeout);
                    // apply writes in the background, so the timeout setters below do not wait for
                    // the save.
                    editor.apply();

                    activity.logger.log("Setting the terminal timeouts (%s)...", terminal.getName());
                    // Applies the same five values that were just saved to the timeouts object for
                    // this terminal, in the same order.
                    TerminalTimeouts timeouts = activity.terminalManager.getTimeouts(terminal);
                    timeouts.setConnectionTimeout(dialog.connectionTimeout);
                    timeouts.setPowerTimeout(dialog.powerTimeout);
                    timeouts.setProtocolTimeout(dialog.protocolTimeout);
                    timeouts.setApduTimeout(dialog.apduTimeout);
                    timeouts.setControlTimeout(dialog.controlTimeout);
                }
                break;
            }
            default: {
                Dialog currentDialog = dialog.getDialog();
                // currentDialog may be null, so it is checked before cancel is called.
                if (currentDialog != null) {
                    currentDialog.cancel();
                }

                break;
            }
        }
    }
}
