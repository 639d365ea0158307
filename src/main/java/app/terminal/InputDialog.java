/*
 * Shows a dialog with one text field for command text. The caller sets commands before showing;
 * onCreateDialog puts it into the field only on a first creation. OK and Cancel go to
 * DialogClickListener with actions 0 and 1, which save the edited text or cancel the dialog.
 * onAttach requires the host context to implement InputDialogListener.
 */
package app.terminal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.obvario.bletest.R;

import androidx.fragment.app.DialogFragment;

/**
 * This class represents a dialog fragment for input.
 */
public class InputDialog extends DialogFragment {

    /**
     * Cast from the attaching context; DialogClickListener casts it further to MainActivity when
     * saving.
     */
    /** Implemented by the host activity that this dialog reports to. */
    public interface InputDialogListener {
    }

    public InputDialogListener listener;
    public EditText commandsField;
    /**
     * Set by the caller before showing and overwritten with the field text when OK is pressed.
     */
    public String commands;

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
        View view = inflater.inflate(R.layout.dialog_input, null);

        commandsField = view.findViewById(R.id.dialog_input_edit_text_commands);

        // After recreation this instance's commands field has not been set by the caller again, so
        // the text field is not overwritten from it.
        if (savedInstanceState == null) {
            commandsField.setText(commands);
        }

        builder.setTitle(R.string.input)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogClickListener(this, 0))
                .setNegativeButton(R.string.cancel, new DialogClickListener(this, 1));

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onAttach(Context context) {
        // A wrong host fails here at attach time instead of at the first click.
        super.onAttach(context);

        try {
            // Instantiate the InputDialogListener so we can send events to the host
            listener = (InputDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context + " must implement InputDialogListener");
        }
    }
}
