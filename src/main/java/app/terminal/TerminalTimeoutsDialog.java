/*
 * Shows a dialog that edits five timeout values for one named terminal: connection, power,
 * protocol, APDU and control. The host sets terminalName and the five long fields before showing.
 * onCreateDialog copies them into the text fields on a first creation, onResume ticks the
 * use-default box when every field reads 10000, and the box's click handler enables or disables
 * all the fields together. OK and Cancel go to TimeoutClickListener with actions 0 and 1, and
 * onAttach requires the host context to implement TerminalTimeoutsDialogListener.
 */
package app.terminal;

import android.annotation.SuppressLint;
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

/**
 * This class represents a dialog fragment for terminal timeouts.
 */
public class TerminalTimeoutsDialog extends DialogFragment {

    /**
     * Host activity, cast in onAttach, which runs before onCreateDialog.
     */
    /** Implemented by the host activity that this dialog reports to. */
    public interface TerminalTimeoutsDialogListener {
    }

    public TerminalTimeoutsDialogListener listener;
    public TextView terminalNameView;
    public CheckBox useDefaultTimeout;
    public EditText connectionTimeoutField;
    public EditText powerTimeoutField;
    public EditText protocolTimeoutField;
    public EditText apduTimeoutField;
    public EditText controlTimeoutField;
    public String terminalName;
    /**
     * Initial values written into the fields only on a first creation; when saved state exists
     * they are not copied into the fields.
     */
    public long connectionTimeout;
    public long powerTimeout;
    public long protocolTimeout;
    public long apduTimeout;
    public long controlTimeout;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Only the terminal name is saved here, because onCreateDialog does not refill the name
        // view from terminalName when saved state exists.
        outState.putCharSequence("terminal_name", terminalNameView.getText());

        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_terminal_timeouts, null);

        terminalNameView = view.findViewById(R.id.dialog_terminal_timeouts_text_view_terminal_name);
        useDefaultTimeout = view.findViewById(R.id.dialog_terminal_timeouts_check_box_use_default_timeout);
        // The listener reads connectionTimeoutField and the other fields only when clicked, so it
        // works even though it is installed before those fields are looked up below; the fields
        // stay editable only while the box is unchecked.
        useDefaultTimeout.setOnClickListener(v -> {
            connectionTimeoutField.setEnabled(!useDefaultTimeout.isChecked());
            powerTimeoutField.setEnabled(!useDefaultTimeout.isChecked());
            protocolTimeoutField.setEnabled(!useDefaultTimeout.isChecked());
            apduTimeoutField.setEnabled(!useDefaultTimeout.isChecked());
            controlTimeoutField.setEnabled(!useDefaultTimeout.isChecked());
        });
        connectionTimeoutField = view.findViewById(R.id.dialog_terminal_timeouts_edit_text_connection_timeout);
        powerTimeoutField = view.findViewById(R.id.dialog_terminal_timeouts_edit_text_power_timeout);
        protocolTimeoutField = view.findViewById(R.id.dialog_terminal_timeouts_edit_text_protocol_timeout);
        apduTimeoutField = view.findViewById(R.id.dialog_terminal_timeouts_edit_text_apdu_timeout);
        controlTimeoutField = view.findViewById(R.id.dialog_terminal_timeouts_edit_text_control_timeout);

        // With saved state only the name view is set here; the timeout fields are not rewritten
        // from the long members.
        if (savedInstanceState != null) {
            terminalNameView.setText(savedInstanceState.getCharSequence("terminal_name"));
        } else {
            terminalNameView.setText(terminalName);
            connectionTimeoutField.setText(String.valueOf(connectionTimeout));
            powerTimeoutField.setText(String.valueOf(powerTimeout));
            protocolTimeoutField.setText(String.valueOf(protocolTimeout));
            apduTimeoutField.setText(String.valueOf(apduTimeout));
            controlTimeoutField.setText(String.valueOf(controlTimeout));
        }

        // Both buttons use TimeoutClickListener, told apart by action 0 on OK and 1 on Cancel.
        builder.setTitle(R.string.set_terminal_timeouts)
                .setView(view)
                .setPositiveButton(R.string.ok, new TimeoutClickListener(this, 0))
                .setNegativeButton(R.string.cancel, new TimeoutClickListener(this, 1));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the listener fails at attach time rather than when a
        // button is pressed.
        try {
            // Instantiate the TerminalTimeoutsDialogListener so we can send
            // events to the host
            listener = (TerminalTimeoutsDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context + " must implement TerminalTimeoutsDialogListener");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResume() {
        // Marks the lifecycle callback as handled
        super.onResume();

        // The box is checked only when all five fields hold exactly the text "10000"; for example
        // 10000 in four fields and 5000 in one leaves it unchecked and every field enabled.
        // Because this is a text comparison, "010000" or an empty field also counts as not
        // default.
        useDefaultTimeout.setChecked(
                connectionTimeoutField.getText().toString().equals(String.valueOf(10000L))
                        && powerTimeoutField.getText().toString().equals(String.valueOf(10000L))
                        && protocolTimeoutField.getText().toString().equals(String.valueOf(10000L))
                        && apduTimeoutField.getText().toString().equals(String.valueOf(10000L))
                        && controlTimeoutField.getText().toString().equals(String.valueOf(10000L))
        );
        // Brings the enabled state in line with the box, the same as its click handler does, since
        // setChecked does not fire an OnClickListener.
        connectionTimeoutField.setEnabled(!useDefaultTimeout.isChecked());
        powerTimeoutField.setEnabled(!useDefaultTimeout.isChecked());
        protocolTimeoutField.setEnabled(!useDefaultTimeout.isChecked());
        apduTimeoutField.setEnabled(!useDefaultTimeout.isChecked());
        controlTimeoutField.setEnabled(!useDefaultTimeout.isChecked());
    }
}
