/*
 * Serves as one callback class for several main activity results, chosen by the callbackType given
 * at construction. Type 0 finishes the activity when a result is cancelled, type 3 launches the
 * Bluetooth enable request when given true, type 4 opens the terminal type dialog once every
 * requested permission is granted, and any other type handles a picked document. The same object
 * also receives scan results through onScan.
 */
package app.terminal;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.obvario.bletest.MainActivity;
import com.obvario.smartcardio.BluetoothTerminalManager;


import java.util.Map;

import javax.smartcardio.CardTerminal;

/**
 * This class represents an main activity callback with a result.
 */
public final class MainActivityCallback implements ActivityResultCallback, BluetoothTerminalManager.TerminalScanCallback {

    /**
     * Selects the branch in onResult; each branch casts the result to a fixed type, so the value
     * must match what the caller's launcher returns.
     */
    public final int callbackType;
    public final MainActivity activity;

    /**
     * Constructor for creating a main activity callback.
     *
     * @param activity     Main activity.
     * @param callbackType Callback type.
     */
    public MainActivityCallback(MainActivity activity, int callbackType) {
        this.callbackType = callbackType;
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(Object object) {
        switch (callbackType) {
            case 0:
                ActivityResult activityResult = (ActivityResult) object;
                if (activityResult.getResultCode() == Activity.RESULT_CANCELED) {
                    activity.finish();
                }
                break;
            case 3:
                Boolean granted = (Boolean) object;
                // The Boolean is unboxed, and the request is launched only for true.
                if (granted) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.enableBluetoothLauncher.launch(intent);
                }
                break;
            case 4:
                Map<String, Boolean> map = (Map<String, Boolean>) object;
                // Opens the dialog only if no permission in the map was denied; an empty map also
                // counts as all granted.
                if (!map.containsValue(Boolean.FALSE)) {
                    new TerminalTypeDialog().show(activity.getSupportFragmentManager(), "terminal_type");
                }
                break;
            default:
                fileOpenAction(object);
                break;
        }
    }

    /**
     * Stores the picked URI on the activity and shows its display name, read from the first row's
     * "_display_name" column; with no URI, no row or no such column, the text view is set to an
     * empty name. A result other than RESULT_OK, or one with no data, changes nothing.
     */
    private void fileOpenAction(Object object) {
        ActivityResult activityResult = (ActivityResult) object;

        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            Intent data = activityResult.getData();

            if (data != null) {
                Uri value = data.getData();
                // fileUri is set even when the URI is null, replacing any earlier choice.
                activity.fileUri = value;
                TextView fileView = activity.fileTextView;
                String displayName = "";

                if (value != null) {
                    Cursor cursor = activity.getContentResolver().query(value, null, null, null, null, null);

                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                                if (columnIndex >= 0) {
                                    displayName = cursor.getString(columnIndex);
                                }
                            }
                        } finally {
                            // Closed in finally so the cursor is released even if reading throws.
                            cursor.close();
                        }
                    }
                }

                fileView.setText(displayName);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onScan(CardTerminal terminal) {
        // Runs DisconnectTask with action 1 on the UI thread for each scanned terminal, so its
        // work happens there whatever thread the scan calls from.
        activity.runOnUiThread(new DisconnectTask(activity, terminal, 1));
    }
}
