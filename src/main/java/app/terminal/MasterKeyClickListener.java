/*
 * Handles the OK and Cancel buttons of MasterKeyDialogFragment, told apart by which: 0 for OK, and
 * any other value for Cancel. OK reads the checkbox and the key field and turns the key into
 * space-separated hex pairs. It then saves both settings in a SharedPreferences file named after
 * the selected terminal and asks terminalManager to set the master key. Cancel only cancels the
 * fragment's current dialog, if there is one.
 */
package app.terminal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obvario.bletest.MainActivity;

import javax.smartcardio.CardTerminal;

public final class MasterKeyClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final MasterKeyDialogFragment dialog;

    public MasterKeyClickListener(MasterKeyDialogFragment dialog, int which) {
        this.which = which;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int entry) {
        int which = this.which;
        MasterKeyDialogFragment dialog = this.dialog;

        switch (which) {
            case 0: {
                dialog.useDefaultKey = dialog.useDefaultKeyBox.isChecked();

                // Store the entered key as space-separated hex pairs
                byte[] bytes = HexUtil.hexToBytes(dialog.newKeyField.getText().toString());
                String string;
                // A null result from hexToBytes stores an empty key string instead of failing.
                if (bytes == null) {
                    string = "";
                } else {
                    // The capacity of three characters per byte covers two digits and one
                    // separator; the first byte gets no leading space.
                    StringBuilder builder = new StringBuilder(bytes.length * 3);

                    for (int i = 0; i < bytes.length; ++i) {
                        byte value = bytes[i];
                        // Masking with 255 gives a value from 0 to 255, so a byte such as -1
                        // becomes 255 and the shift gives index 15 rather than a negative index.
                        int unsigned = value & 255;
                        if (i != 0) {
                            builder.append(" ");
                        }

                        char[] digits = HexUtil.HEX_DIGITS;
                        builder.append(digits[unsigned >>> 4]);
                        // value & 15 keeps only the low four bits, which are the same in the
                        // signed and unsigned forms. For example, 0xA5 appends digits[10] and then
                        // digits[5].
                        builder.append(digits[value & 15]);
                    }

                    string = builder.toString();
                }

                dialog.newKey = string;

                MainActivity activity = (MainActivity) dialog.listener;
                int terminalIndex = activity.terminalSpinner.getSelectedItemPosition();
                // A position of -1 means no terminal is selected. The error is logged, and the key
                // is neither saved nor sent.
                if (terminalIndex == (-1)) {
                    activity.logger.log("Error: Card terminal not selected");
                } else {
                    CardTerminal terminal = activity.terminalAdapter.getTerminal(terminalIndex);
                    // Each terminal gets its own preferences file, so a key set for one terminal
                    // does not change another terminal's saved values.
                    String prefMap = "com.obvario.bletest." + terminal.getName();
                    SharedPreferences prefs = activity.getSharedPreferences(prefMap, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("pref_use_default_key", dialog.useDefaultKey);
                    editor.putString("pref_new_key", dialog.newKey);
                    // apply writes in the background, so the master key call below does not wait
                    // for the save to finish.
                    editor.apply();

                    activity.logger.log("Setting the master key (%s)...", terminal.getName());

                    try {
                        // Passes null when the default key is chosen; otherwise the normalized hex
                        // string is parsed back into bytes.
                        activity.terminalManager.setMasterKey(terminal,
                                dialog.useDefaultKey ? null : HexUtil.hexToBytes(dialog.newKey));
                    } catch (IllegalArgumentException e) {
                        String message = e.getMessage();
                        activity.logger.log("Error: %s", message);
                    }
                }
                break;
            }
            default: {
                Dialog currentDialog = dialog.getDialog();
                if (currentDialog != null) {
                    currentDialog.cancel();
                }

                break;
            }
        }
    }
}
