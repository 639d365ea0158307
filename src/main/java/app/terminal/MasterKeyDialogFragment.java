/*
 * Builds the dialog for setting a terminal's master key: a label with the terminal name, a
 * use-default-key checkbox and a key text field. The host must implement MasterKeyListener, which
 * onAttach checks. The OK and Cancel buttons share the MasterKeyClickListener class, told apart by
 * 0 and 1. Callers set initialTerminalName, useDefaultKey and newKey before the dialog is created.
 * On first creation these values fill the views; after recreation only the terminal name is
 * restored from the saved bundle.
 */
package app.terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obvario.bletest.R;

import androidx.fragment.app.DialogFragment;

public class MasterKeyDialogFragment extends DialogFragment {
    /** Implemented by the host activity that this dialog reports to. */
    public interface MasterKeyListener {
    }

    public MasterKeyListener listener;
    /**
     * useDefaultKey and newKey fill the views on first creation, and the OK handler overwrites
     * them with the confirmed values.
     */
    public boolean useDefaultKey;
    public String newKey;
    public TextView terminalNameView;
    public String initialTerminalName;
    public CheckBox useDefaultKeyBox;
    public EditText newKeyField;

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saved under "terminal_name", the same key onCreateDialog reads back when
        // savedInstanceState is non-null.
        outState.putCharSequence("terminal_name", terminalNameView.getText());
        super.onSaveInstanceState(outState);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(
                R.layout.dialog_master_key, null);

        terminalNameView = (TextView) view
                .findViewById(R.id.dialog_master_key_text_view_terminal_name);

        useDefaultKeyBox = (CheckBox) view
                .findViewById(R.id.dialog_master_key_check_box_use_default_key);
        useDefaultKeyBox.setOnClickListener(view1 -> newKeyField.setEnabled(!useDefaultKeyBox.isChecked()));

        newKeyField = (EditText) view
                .findViewById(R.id.dialog_master_key_edit_text_new_key);

        // A non-null bundle means the fragment is being recreated, so the checkbox and key field
        // are not refilled from the fields here.
        if (savedInstanceState != null) {
            terminalNameView.setText(savedInstanceState.getCharSequence("terminal_name"));
        } else {
            terminalNameView.setText(initialTerminalName);
            useDefaultKeyBox.setChecked(useDefaultKey);
            newKeyField.setText(newKey);
        }

        builder.setTitle(R.string.set_master_key)
                .setView(view)
                .setPositiveButton(R.string.ok, new MasterKeyClickListener(this, 0))
                .setNegativeButton(R.string.cancel, new MasterKeyClickListener(this, 1));

        return builder.create();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (MasterKeyListener) context;
        } catch (ClassCastException e) {
            // Rethrows with a message that names the context, so a host without the interface
            // fails at attach time rather than at the first click.
            throw new ClassCastException(context + " must implement MasterKeyDialogListener");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Keeps the key field's enabled state in step with the checkbox on every resume; for
        // example, a checked box leaves the field disabled.
        EditText editText = newKeyField;

        // The new key can only be edited when the default key is not used
        editText.setEnabled(!useDefaultKeyBox.isChecked());
    }
}
