/*
 * Shows a list of terminal types from a string array resource. Tapping one goes to
 * DialogClickListener with action 2, which passes the tapped position to a Bluetooth terminal
 * scan. onAttach requires the host context to implement TerminalTypeDialogListener, and
 * DialogClickListener later casts that listener to MainActivity.
 */
package app.terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.obvario.bletest.R;

import androidx.fragment.app.DialogFragment;

/**
 * This class represents a dialog fragment for a terminal type.
 */
public class TerminalTypeDialog extends DialogFragment {

    /** Implemented by the host activity that this dialog reports to. */
    public interface TerminalTypeDialogListener {
    }

    public TerminalTypeDialogListener listener;

    /**
     * {@inheritDoc}
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setItems passes the tapped index as the position argument, and that index is the value
        // the scan receives, so reordering the array changes which value a given label sends.
        builder.setTitle(R.string.select_terminal_type)
                .setItems(R.array.terminal_types_array, new DialogClickListener(this, 2));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Instantiate the TerminalTypeDialogListener so we can send
            // events to the host
            listener = (TerminalTypeDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context + " must implement TerminalTypeDialogListener");
        }
    }
}
