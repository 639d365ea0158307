package com.obvario.bletest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.smartcardio.CardTerminal;

import com.obvario.smartcardio.BluetoothSmartCard;

import standin.AppHost;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    RoboMenu menu;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothSmartCard.instance = null; // the app's singleton would outlive the test's reader
        StandInReader.install(app);
        // Granted before the activity is built, so it finds both permissions in place from the
        // start.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // With this on, starting an activity that no component resolves throws instead of passing
        // silently.
        shadowOf(app).checkActivities(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu is built and inflated by hand so the tests hold the same items that are passed
        // to onOptionsItemSelected.
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
    }

    /** Runs the main looper until the app's threads are done: buttons and menu back on, log still. */
    private String settle() throws InterruptedException {
        String last = null;
        // quiet counts consecutive rounds with nothing busy and an unchanged log; ten such rounds
        // end the wait, and 600 rounds cap it at one minute of looper time.
        for (int quiet = 0, rounds = 0; quiet < 10 && rounds < 600; rounds++) {
            // Looper time moves on by 100 ms per round, while the 20 ms sleep gives background
            // threads real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            String now = activity.logger.logView.getText().toString();
            // Any busy round or any change to the log resets quiet to zero.
            quiet = !AppHost.busy(activity, menu) && now.equals(last) ? quiet + 1 : 0;
            last = now;
        }
        return last;
    }

    private void ok() throws InterruptedException {
        // Closes the latest dialog with its positive button, then waits for whatever that starts.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String menu(int id) throws InterruptedException {
        activity.onOptionsItemSelected(menu.findItem(id));
        return settle();
    }

    private void scan() throws InterruptedException {
        activity.scanButton.performClick();
        settle();
        // The first entry of the device list dialog is the reader every test uses.
        shadowOf(dialog().getListView()).performItemClick(0);
        settle();
    }

    @Test
    public void scanFindsTheReaderAndListShowsIt() throws Exception {
        scan();
        assertEquals(1, activity.terminalAdapter.getCount());
        assertEquals("Stand-in reader", activity.terminalSpinner.getSelectedItem());
        assertFalse(activity.scanButton.isEnabled());
        // The scan button comes back on only after five more seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.scanButton.isEnabled());
        // Listing after the scan shows the same reader at position 0.
        activity.listButton.performClick();
        assertEquals("Stand-in reader", activity.terminalAdapter.getTerminal(0).getName());
    }

    @Test
    public void transmitSendsTheCommandsToTheCard() throws Exception {
        scan();
        activity.transmitButton.performClick();
        String log = settle();
        // A connect logs the ATR and the protocol; with both protocol boxes checked it comes up as
        // T=1.
        assertTrue(log, log.contains("ATR:\n3B 88 80 01 53 54 41 4E 44 49 4E 21 63\nActive Protocol: T=1\n"));
        assertTrue(log, log.contains("Command:\n00 A4 04 00 00\nResponse:\n90 00\n"));
        // The second default command answers with eight bytes that can differ per run, then 90 00,
        // so the log is matched by pattern.
        assertTrue(log, log.matches("(?s).*00 84 00 00 08\nResponse:\n([0-9A-F]{2} ){8}90 00\n.*"));
        assertTrue(activity.transmitButton.isEnabled());

        // With only T=0 left checked, the card connects with that protocol.
        activity.t1CheckBox.setChecked(false);
        activity.transmitButton.performClick();
        log = settle();
        assertTrue(log, log.contains("Active Protocol: T=0"));
    }

    @Test
    public void transmitChecksItsInputsFirst() throws Exception {
        // The checks run in this order: terminal, commands, file, protocol; each step below gets
        // past the earlier checks and fails only the next one.
        activity.transmitButton.performClick();
        assertEquals("Error: Card terminal not selected\n", settle());
        scan();
        activity.commands = "";
        activity.transmitButton.performClick();
        assertTrue(settle().endsWith("Error: Command not found\n"));
        activity.fileModeCheckBox.setChecked(true);
        activity.transmitButton.performClick();
        assertTrue(settle().endsWith("Error: File not selected\n"));
        activity.fileModeCheckBox.setChecked(false);
        activity.commands = "00A4040000";
        activity.t0CheckBox.setChecked(false);
        activity.t1CheckBox.setChecked(false);
        activity.transmitButton.performClick();
        assertTrue(settle().endsWith("Error: Protocol not selected\n"));
    }

    @Test
    public void fileModeSendsThePickedFile() throws Exception {
        scan();
        // The file is written to the app's external files directory, where the list opened by the
        // file button shows it.
        File file = new File(activity.getExternalFilesDir(null), "commands.txt");
        Files.write(file.toPath(), "00A40000023F00\n00B0000010\n".getBytes(StandardCharsets.US_ASCII));
        activity.fileModeCheckBox.setChecked(true);
        activity.findViewById(R.id.file_button).performClick();
        ListView list = findList(ShadowDialog.getLatestDialog());
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).endsWith("commands.txt")) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The chosen path is shown and then used by transmit.
        assertEquals(file.getAbsolutePath(), activity.fileTextView.getText().toString());
        activity.transmitButton.performClick();
        String log = settle();
        assertTrue(log, log.contains("00 A4 00 00 02 3F 00\nResponse:\n90 00\n"));
        // The second command answers 6D 00, yet both commands and responses are logged.
        assertTrue(log, log.contains("00 B0 00 00 10\nResponse:\n6D 00\n"));
    }

    private static ListView findList(Dialog dialog) {
        return (ListView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void controlSendsEscapeCommands() throws Exception {
        scan();
        activity.commands = "E0 00 00 18 00";
        activity.controlButton.performClick();
        String log = settle();
        // The control button connects in direct mode, as the log line shows, and logs each escape
        // command with the reader's reply.
        assertTrue(log, log.contains("Connecting to the card (Stand-in reader, direct)...\nCommand:\nE0 00 00 18 00\nResponse:\nE1 00 00 00 04 31 2E 31 32\n"));
        activity.commands = "FF 00";
        activity.controlButton.performClick();
        log = settle();
        // An unknown escape command is reported with the reader's error number and its text.
        assertTrue(log, log.contains("Cause: Error 3: Invalid command"));
        // A control code in this form is refused before anything is sent.
        activity.controlCodeEditText.setText("0xDAC");
        activity.controlButton.performClick();
        assertTrue(settle().endsWith("Error: Invalid control code\n"));
    }

    @Test
    public void commandsAreEditedAndKept() throws Exception {
        activity.findViewById(R.id.input_button).performClick();
        settle();
        EditText field = dialog().findViewById(R.id.dialog_input_edit_text_commands);
        // The dialog opens on the current commands, which are still the defaults here.
        assertEquals(activity.defaultCommands, field.getText().toString());
        field.setText("0084000004");
        ok();
        assertEquals("0084000004", activity.commands);
        // OK stores the text both in the field and in the preference that onResume reads.
        assertEquals("0084000004", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_commands", null));
    }

    @Test
    public void batteryAndDeviceInformationComeFromTheReader() throws Exception {
        scan();
        assertTrue(menu(R.id.action_battery_status).endsWith("Battery Status: Full\n"));
        // The reader answers the status request but reports its level as not supported.
        assertTrue(menu(R.id.action_battery_level).endsWith("Battery Level: Not supported\n"));
        String log = menu(R.id.action_device_info);
        assertTrue(log, log.contains("Model Number     : Stand-in reader\nSerial Number    : 001122334455\nFirmware Revision: 1.12\n"));
        // The menu item that was disabled while its task ran is enabled again.
        assertTrue(menu.findItem(R.id.action_device_info).isEnabled());
    }

    @Test
    public void aMasterKeyOtherThanTheReadersFailsAuthentication() throws Exception {
        scan();
        menu(R.id.action_master_key);
        CheckBox useDefault = dialog().findViewById(R.id.dialog_master_key_check_box_use_default_key);
        // Turning the default key off makes the new key field count.
        useDefault.performClick();
        EditText key = dialog().findViewById(R.id.dialog_master_key_edit_text_new_key);
        // 30 hex digits make 15 bytes, which are refused.
        key.setText("00112233445566778899AABBCCDDEE");
        ok();
        assertTrue(settle().endsWith("Error: Key length must be 16 bytes\n"));

        // The choice to skip the default key was stored for this terminal, so the dialog opens
        // with it already off.
        menu(R.id.action_master_key);
        key = dialog().findViewById(R.id.dialog_master_key_edit_text_new_key);
        key.setText("00112233445566778899AABBCCDDEEFF");
        ok();
        activity.transmitButton.performClick();
        String log = settle();
        // A well-formed 16-byte key that is not the reader's is accepted by the dialog, but the
        // next connect fails authentication.
        assertTrue(log, log.contains("Error: init() failed\nCause: Error 8: Authentication failed\n"));

        menu(R.id.action_master_key);
        ((CheckBox) dialog().findViewById(R.id.dialog_master_key_check_box_use_default_key)).performClick();
        // Turning the default key back on makes the next connect work again.
        ok();
        activity.transmitButton.performClick();
        assertTrue(settle().contains("Response:\n90 00\n"));
    }

    @Test
    public void timeoutsAreSetOnTheTerminal() throws Exception {
        scan();
        menu(R.id.action_terminal_timeouts);
        // Unchecking the default timeouts opens the fields for editing.
        dialog().<CheckBox>findViewById(R.id.dialog_terminal_timeouts_check_box_use_default_timeout).performClick();
        dialog().<EditText>findViewById(R.id.dialog_terminal_timeouts_edit_text_apdu_timeout).setText("3000");
        // A text that is not a number leaves the power timeout at its 10000 ms default while the
        // valid APDU timeout is applied.
        dialog().<EditText>findViewById(R.id.dialog_terminal_timeouts_edit_text_power_timeout).setText("soon");
        ok();
        CardTerminal terminal = activity.terminalAdapter.getTerminal(0);
        assertEquals(3000L, activity.terminalManager.getTimeouts(terminal).getApduTimeout());
        assertEquals(10000L, activity.terminalManager.getTimeouts(terminal).getPowerTimeout());
    }

    @Test
    public void disconnectEndsTheLink() throws Exception {
        scan();
        activity.transmitButton.performClick();
        settle();
        activity.disconnectButton.performClick();
        // Disconnect logs its message last and leaves the button enabled for later use.
        assertTrue(settle().endsWith("Disconnecting Stand-in reader...\n"));
        assertTrue(activity.disconnectButton.isEnabled());
        // The terminal reports connection state 0 once the link has been ended.
        assertEquals(0, ((com.obvario.smartcardio.BluetoothCardTerminal) activity.terminalAdapter.getTerminal(0)).getConnectionState());
    }

    @Test
    public void settingsOpenTheCommandsPreference() throws Exception {
        // The settings item is handled before the terminal check, so no scan is needed here.
        menu(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        app.terminal.SettingsFragment fragment = (app.terminal.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(activity.getString(R.string.commands), fragment.findPreference("pref_commands").getTitle());
    }
}
