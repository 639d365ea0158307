/*
 * The app's main screen: it creates the provider's TerminalFactory and manager, the log writer and
 * the result launchers, and hands its buttons, menu items and dialogs to the app.terminal classes.
 * Commands are hex APDUs, one per line, kept in the "pref_commands" preference.
 */
package com.obvario.bletest;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.obvario.smartcardio.BluetoothSmartCard;
import com.obvario.smartcardio.BluetoothTerminalManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import app.terminal.ButtonClickListener;
import app.terminal.CommandTransmitter;
import app.terminal.HexUtil;
import app.terminal.InfoTask;
import app.terminal.InputDialog;
import app.terminal.LogWriter;
import app.terminal.MainActivityCallback;
import app.terminal.MasterKeyDialogFragment;
import app.terminal.TerminalRegistry;
import app.terminal.TerminalTimeoutsDialog;
import app.terminal.TerminalTypeDialog;

/**
 * Each dialog reports back through one of the four listener interfaces implemented here, while
 * button clicks, launcher results and menu tasks are handled by app.terminal classes that are
 * handed this activity.
 */
public class MainActivity extends AppCompatActivity implements InputDialog.InputDialogListener,
        MasterKeyDialogFragment.MasterKeyListener, TerminalTimeoutsDialog.TerminalTimeoutsDialogListener,
        TerminalTypeDialog.TerminalTypeDialogListener {

    public LogWriter logger;
    /**
     * Both fields hold the same manager object, assigned together in onCreate.
     */
    public BluetoothTerminalManager terminalManager;
    public BluetoothTerminalManager bluetoothManager;
    public TerminalFactory terminalFactory;
    public TerminalAdapter terminalAdapter;
    public Spinner terminalSpinner;
    public TerminalRegistry terminalMonitor;
    public TextView fileTextView;
    public CheckBox fileModeCheckBox;
    public CheckBox t0CheckBox;
    public CheckBox t1CheckBox;
    public EditText controlCodeEditText;
    public Button transmitButton;
    public Button controlButton;
    public Button disconnectButton;
    public Button scanButton;
    public Button listButton;
    /**
     * The command list; defaultCommands is what it holds until the user saves other commands.
     */
    public String commands;
    public String defaultCommands = "00A4040000\n0084000008";
    /**
     * When set, transmitCommands reads this document and the file name it is given is used only in
     * its error message.
     */
    public Uri fileUri;
    public ActivityResultLauncher enableBluetoothLauncher;
    public ActivityResultLauncher openFileLauncher;
    public ActivityResultLauncher permissionsLauncher;
    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread.
     */
    public Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, and the logger needs its log view
        // from it.
        setContentView(R.layout.activity_main);

        logger = new LogWriter(this, findViewById(R.id.log_text_view));
        BluetoothSmartCard smartCard = BluetoothSmartCard.getInstance(this);
        terminalManager = bluetoothManager = smartCard.getManager();
        terminalFactory = smartCard.getFactory();
        terminalMonitor = TerminalRegistry.instance;
        handler = new Handler(Looper.getMainLooper());

        terminalAdapter = new TerminalAdapter(this);
        terminalSpinner = findViewById(R.id.terminal_spinner);
        terminalSpinner.setAdapter(terminalAdapter);
        fileTextView = findViewById(R.id.file_text_view);
        fileModeCheckBox = findViewById(R.id.file_mode_check_box);
        t0CheckBox = findViewById(R.id.t0_check_box);
        t1CheckBox = findViewById(R.id.t1_check_box);
        controlCodeEditText = findViewById(R.id.control_code_edit_text);
        transmitButton = findViewById(R.id.transmit_button);
        controlButton = findViewById(R.id.control_button);
        scanButton = findViewById(R.id.scan_button);
        listButton = findViewById(R.id.list_button);
        disconnectButton = findViewById(R.id.disconnect_button);
        // A button's index in this array is the action number its ButtonClickListener gets, from 0
        // for transmit to 6 for file, so reordering the array changes what each button does.
        int[] buttons = {R.id.transmit_button, R.id.control_button, R.id.scan_button,
                R.id.list_button, R.id.disconnect_button, R.id.input_button, R.id.file_button};
        for (int action = 0; action < buttons.length; action++) {
            findViewById(buttons[action]).setOnClickListener(new ButtonClickListener(this, action));
        }

        // The number given to each MainActivityCallback selects how it handles its result; the
        // launchers are registered in onCreate because AndroidX requires registration before the
        // activity is started.
        enableBluetoothLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 0));
        openFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new MainActivityCallback(this, 1));
        permissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new MainActivityCallback(this, 4));
        // Kept local because it is launched only from the Bluetooth check below.
        ActivityResultLauncher connectLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new MainActivityCallback(this, 3));

        // Bluetooth must be on: from Android 12 the enable request needs BLUETOOTH_CONNECT first.
        if (!getSystemService(BluetoothManager.class).getAdapter().isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                connectLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                // Before Android 12 there is no runtime request for this permission, so callback 3
                // runs at once with a granted result.
                new MainActivityCallback(this, 3).onActivityResult(Boolean.TRUE);
            }
        }
    }

    @Override
    protected void onResume() {
        // commands is reloaded on every resume and falls back to defaultCommands while the
        // preference has never been written.
        super.onResume();
        // The settings screen edits the same preference.
        commands = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_commands", defaultCommands);
    }

    @Override
    protected void onDestroy() {
        // The logger is closed before the activity's own teardown runs.
        logger.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings is handled before the terminal check, so it opens even when no terminal is
        // listed.
        if (id == R.id.action_settings) {
            startActivity(new android.content.Intent(this, SettingsActivity.class));
            return true;
        }

        int position = terminalSpinner.getSelectedItemPosition();
        // The spinner reports -1 while it has no selected item, e.g. before the first scan.
        if (position == -1) {
            logger.log("Error: Card terminal not selected");
            return true;
        }

        CardTerminal terminal = terminalAdapter.getTerminal(position);
        // Each terminal has its own preferences file named after it, so key and timeout settings
        // are kept per reader.
        SharedPreferences prefs = getSharedPreferences("com.obvario.bletest." + terminal.getName(), Context.MODE_PRIVATE);
        if (id == R.id.action_master_key) {
            MasterKeyDialogFragment dialog = new MasterKeyDialogFragment();
            dialog.initialTerminalName = terminal.getName();
            // The dialog starts from the stored choices: the default key unless it was turned off,
            // and an empty new key.
            dialog.useDefaultKey = prefs.getBoolean("pref_use_default_key", true);
            dialog.newKey = prefs.getString("pref_new_key", "");
            dialog.show(getSupportFragmentManager(), "master_key");
        } else if (id == R.id.action_terminal_timeouts) {
            TerminalTimeoutsDialog dialog = new TerminalTimeoutsDialog();
            dialog.terminalName = terminal.getName();
            // Each timeout, in milliseconds, shows 10000 until a value has been stored for this
            // terminal.
            dialog.connectionTimeout = prefs.getLong("pref_connection_timeout", 10000L);
            dialog.powerTimeout = prefs.getLong("pref_power_timeout", 10000L);
            dialog.protocolTimeout = prefs.getLong("pref_protocol_timeout", 10000L);
            dialog.apduTimeout = prefs.getLong("pref_apdu_timeout", 10000L);
            dialog.controlTimeout = prefs.getLong("pref_control_timeout", 10000L);
            dialog.show(getSupportFragmentManager(), "terminal_timeouts");
        } else {
            // Battery status, battery level and device information are InfoTask's jobs 0 to 2.
            int task = id == R.id.action_battery_status ? 0 : id == R.id.action_battery_level ? 1 : 2;
            // Any item id other than the two battery ones becomes task 2; the item stays disabled
            // while its thread runs, so the same request cannot be started twice.
            item.setEnabled(false);
            new Thread(new InfoTask(this, terminal, item, task)).start();
        }
        return true;
    }

    /**
     * The result of this request is handled by callback 4.
     */
    public void requestAppPermissions(String[] permissions) {
        permissionsLauncher.launch(permissions);
    }

    /**
     * Sends the commands read from the chosen file: the picked document, else the path.
     */
    public void transmitCommands(Card card, String fileName, CommandTransmitter transmitter)
            throws CardException {
        // Lines are read one at a time and rejoined with '\n', so a file with CRLF endings yields
        // the same commands as one with LF; bytes are decoded with the platform's default charset.
        StringBuilder text = new StringBuilder();
        // The try-with-resources closes the reader and the stream even when reading fails.
        try (InputStream in = fileUri != null ? getContentResolver().openInputStream(fileUri)
                : new FileInputStream(fileName);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new CardException("Cannot read " + fileName, e);
        }
        // The whole file is read before any command is sent, so a read error sends nothing.
        transmitDefaultCommands(card, text.toString(), transmitter);
    }

    /**
     * Sends each non-empty line of commands as hex bytes and logs the command and its response.
     */
    public void transmitDefaultCommands(Card card, String commands, CommandTransmitter transmitter)
            throws CardException {
        // split drops trailing empty strings, so a final newline adds no command; with the
        // defaults this sends 00A4040000 and then 0084000008.
        for (String line : commands.split("\n")) {
            byte[] command = HexUtil.hexToBytes(line);
            // A line that converts to no bytes, such as a blank one, is skipped without any log
            // entry.
            if (command.length > 0) {
                logger.log("Command:");
                logger.logHex(command);
                // A failing transmit leaves the loop with its exception: commands before it stay
                // logged and later lines are not sent.
                byte[] response = transmitter.transmit(card, command);
                logger.log("Response:");
                logger.logHex(response);
            }
        }
    }

    /**
     * The spinner's terminals, shown by name.
     */
    public static final class TerminalAdapter extends ArrayAdapter<String> {
        /**
         * Runs parallel to the adapter's names, so spinner position i is terminals.get(i);
         * addTerminal and clear change both lists together to keep them aligned.
         */
        public final ArrayList<CardTerminal> terminals = new ArrayList<>();

        public TerminalAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_dropdown_item);
        }

        public CardTerminal getTerminal(int position) {
            // ArrayList.get throws IndexOutOfBoundsException for a position outside the list, such
            // as -1.
            return terminals.get(position);
        }

        public void addTerminal(CardTerminal terminal) {
            terminals.add(terminal);
            add(terminal.getName());
        }

        @Override
        public void clear() {
            // Both lists are emptied so that no stale terminal stays behind a position.
            terminals.clear();
            super.clear();
        }
    }
}
