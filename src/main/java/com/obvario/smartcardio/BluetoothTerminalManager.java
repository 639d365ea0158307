/*
 * Owns the Bluetooth adapter and a shared list of BluetoothCardTerminal objects, and passes reader
 * requests on to those terminals. startScan turns a reader type code into a set of service UUIDs,
 * builds low-power scan filters from them and hands results to a ScanResultCallback. stopScan ends
 * that scan, and both methods synchronize on the manager so the scanning flag and stored callback
 * change together. waitForTerminalChange blocks on a flag guarded by lock, which other code must set
 * before signalling changedCondition. Each per-terminal method first checks that its argument is a
 * non-null BluetoothCardTerminal and then delegates to it.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import app.bluetooth.BluetoothCardReader;
import app.bluetooth.BluetoothCardSession;
import app.bluetooth.GattApduReader;
import app.bluetooth.GattCardReader;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * <p>This class manages communication with Bluetooth readers.
 *
 * <p>Application can use an instance of this class to scan for available Bluetooth readers, or get
 * reader's battery level and battery status.
 *
 * @see BluetoothCardTerminal
 */
@SuppressWarnings({"JavadocReference", "WeakerAccess"})
public class BluetoothTerminalManager {
    // Set by other code while holding lock, before it signals changedCondition. waitForTerminalChange
    // clears it on entry, so only changes signalled after that call starts end the wait.
    public boolean changed;
    // True from a successful startScan until the next stopScan. stopScan does nothing while it is
    // false, and startScan relies on it to end a previous scan first.
    public boolean scanning;
    public final Context context;
    public final ReentrantLock lock;
    // Kept so stopScan can pass the same callback object back to the scanner. stopScan clears it
    // once the scanner has taken the stop request.
    public ScanResultCallback scanCallback;
    public final BluetoothAdapter adapter;
    public final CardChangeNotifier notifier;
    // Guarded by synchronizing on the list itself, as findTerminals does. Code that adds or
    // removes terminals has to use the same monitor to avoid a ConcurrentModificationException
    // during iteration.
    public final ArrayList devices = new ArrayList();
    // Bound to lock: await and signal on it only while holding lock, as waitForTerminalChange does.
    public final Condition changedCondition;

    /**
     * Battery is not supported.
     */
    public static final int BATTERY_STATUS_NOT_SUPPORTED = 0x00;

    /**
     * No battery.
     */
    public static final int BATTERY_STATUS_NONE = 0x01;

    /**
     * Battery status is low.
     */
    public static final int BATTERY_STATUS_LOW = 0x02;

    /**
     * Battery is full.
     */
    public static final int BATTERY_STATUS_FULL = 0x03;

    /**
     * External USB power supply is connected.
     */
    public static final int BATTERY_STATUS_USB_PLUGGED = 0x04;

    // Terminal types
    public static final int TERMINAL_TYPE_ACR3901U_S1 = 0;
    // Together with the code above, these are the reader types startScan accepts. Each one selects
    // a different UUID array to filter on, and any other int is rejected.
    public static final int TERMINAL_TYPE_ACR1255U_J1 = 1;
    public static final int TERMINAL_TYPE_AMR220_C = 2;
    public static final int TERMINAL_TYPE_ACR1255U_J1_V2 = 3;
    public static final int TERMINAL_TYPE_ACR1555U = 4;

    // Escape control code
    public static final int IOCTL_ESCAPE = 0x00000DAC;

    // Device info.
    public static final int DEVICE_INFO_SYSTEM_ID = 0x00002A23;
    // Together with the system ID code above, these values are passed to getDeviceInfo as its uuid
    // argument and forwarded unchanged to the terminal's readString.
    public static final int DEVICE_INFO_MODEL_NUMBER_STRING = 0x00002A24;
    public static final int DEVICE_INFO_SERIAL_NUMBER_STRING = 0x00002A25;
    public static final int DEVICE_INFO_FIRMWARE_REVISION_STRING = 0x00002A26;
    public static final int DEVICE_INFO_HARDWARE_REVISION_STRING = 0x00002A27;
    public static final int DEVICE_INFO_SOFTWARE_REVISION_STRING = 0x00002A28;
    public static final int DEVICE_INFO_MANUFACTURER_NAME_STRING = 0x00002A29;

    /**
     * Constructs a {@code BluetoothTerminalManager}.
     *
     * @param context The context
     * @throws IllegalArgumentException if context is {@code null}
     */
    public BluetoothTerminalManager(Context context) {
        this.changed = false;
        this.scanning = false;
        this.scanCallback = null;
        this.lock = new ReentrantLock();
        this.changedCondition = this.lock.newCondition();
        // This runs before context and adapter are assigned, so both are still null while
        // CardChangeNotifier's constructor runs.
        this.notifier = new CardChangeNotifier(this);
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        } else {
            this.context = context;
            // Looks up the Bluetooth system service,
            // Context.BLUETOOTH_SERVICE. A missing service or adapter throws NullPointerException,
            // which BluetoothSmartCard catches.
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm == null) {
                throw new NullPointerException("BluetoothManager not available");
            } else {
                this.adapter = bm.getAdapter();
                if (this.adapter == null) {
                    throw new NullPointerException("BluetoothAdapter not available");
                }
            }
        }
    }

    /**
     * Finds the Bluetooth terminals associated with a remote device.
     *
     * @param device The remote device.
     * @return A list of Bluetooth terminals associated with the remote device.
     */
    public final ArrayList findTerminals(BluetoothDevice device) {
        // Returns a new list, so callers can keep or change it without holding the devices
        // monitor. The list is empty when no terminal matches. Matching uses
        // BluetoothDevice.equals, which compares device addresses.
        ArrayList terminals = new ArrayList();
        synchronized (this.devices) {
            for (Object entry : this.devices) {
                BluetoothCardTerminal terminal = (BluetoothCardTerminal) entry;
                if (terminal.device.equals(device)) {
                    terminals.add(terminal);
                }
            }
        }
        return terminals;
    }

    /**
     * Waits until a change is signalled.
     *
     * @param timeout The maximum time to wait, in milliseconds, or 0 to wait without limit.
     * @return {@code true} if a change was signalled, {@code false} if the call timed out.
     * @see CardTerminals#waitForChange(long)
     */
    public final boolean waitForTerminalChange(long timeout) throws CardException {
        this.lock.lock();
        boolean result;
        try {
            // Clearing the flag first means a change flagged before this call does not count. For
            // example, with timeout 500, a signal at 200 ms returns true, and no signal at all
            // returns false after about 500 ms.
            this.changed = false;

            // The loop re-checks the flag after every wakeup, so a spurious wakeup without a real
            // change keeps waiting instead of returning.
            while (!this.changed) {
                // A timeout of 0 waits with no limit, until a signal arrives or the thread is
                // interrupted.
                if (timeout == 0L) {
                    this.changedCondition.await();
                } else if (!this.changedCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                    // await returned false because time ran out. Returning the flag, rather than a
                    // fixed false, still reports a change that was set just as the wait expired.
                    result = this.changed;
                    return result;
                }
            }

            result = this.changed;
        } catch (InterruptedException e) {
            // Interruption becomes a CardException. The finally block still releases the lock on
            // this path and on both return paths.
            throw new CardException("waitForChange() failed", e);
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    /**
     * Disconnects the specified terminal and closes Bluetooth connection with the remote device.
     *
     * @param terminal A Bluetooth card terminal to disconnect.
     */
    public void disconnect(CardTerminal terminal) {
        // This check pair, repeated in each terminal method, throws IllegalArgumentException for
        // null or for another CardTerminal implementation before any request reaches a reader.
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        } else if (!(terminal instanceof BluetoothCardTerminal)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
        } else {
            ((BluetoothCardTerminal) terminal).disconnect();
        }
    }

    /**
     * Gets a Bluetooth reader's battery level.
     *
     * @param terminal A Bluetooth card terminal.
     * @param timeout  The reading timeout in milliseconds.
     * @return The battery level.
     * @throws CardException If reading fails.
     */
    public int getBatteryLevel(CardTerminal terminal, long timeout)
            throws CardException {
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        } else if (!(terminal instanceof BluetoothCardTerminal)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
        } else {
            // The level is returned unchanged from the terminal's getBatteryLevel, using the
            // caller's timeout. Failures surface as CardException from that call.
            return ((BluetoothCardTerminal) terminal).getBatteryLevel(timeout);
        }
    }

    /**
     * Gets a Bluetooth reader's battery status.
     *
     * @param terminal A Bluetooth card terminal.
     * @param timeout  The reading timeout in milliseconds.
     * @return The battery status.
     * @throws CardException If reading fails.
     */
    public int getBatteryStatus(CardTerminal terminal, long timeout)
            throws CardException {
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        } else if (!(terminal instanceof BluetoothCardTerminal)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
        } else {
            // The status is returned unchanged from the terminal's getBatteryStatus. The BATTERY_STATUS_
            // constants above name the values the documentation describes.
            return ((BluetoothCardTerminal) terminal).getBatteryStatus(timeout);
        }
    }

    /**
     * Gets a Bluetooth reader's device info, such as model number, serial number, firmware
     * revision, hardware revision, software revision or manufacturer name.
     *
     * @param terminal A Bluetooth card terminal.
     * @param uuid     A device info identifier, for example
     *                 {@link #DEVICE_INFO_MODEL_NUMBER_STRING}.
     * @param timeout  The reading timeout in milliseconds.
     * @return The device info.
     * @throws CardException             If reading fails.
     * @throws IllegalArgumentException  if the terminal is null or not an instance of Bluetooth
     *                                   terminal.
     */
    public String getDeviceInfo(CardTerminal terminal, int uuid, long timeout) throws CardException {
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        } else if (!(terminal instanceof BluetoothCardTerminal)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
        } else {
            // uuid is not range-checked here, so any int reaches readString, not only the
            // DEVICE_INFO_ codes.
            return ((BluetoothCardTerminal) terminal).readString(uuid, timeout);
        }
    }

    /**
     * Gets the Bluetooth reader's type.
     *
     * @param terminal A Bluetooth card terminal.
     * @return The Bluetooth reader's type.
     */
    public int getTerminalType(CardTerminal terminal) {
        int terminalType;

        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        } else if (!(terminal instanceof BluetoothCardTerminal)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
        } else {
            // The type is read from the terminal through getProtocolType on every call and is not
            // cached by the manager.
            terminalType = ((BluetoothCardTerminal) terminal).getProtocolType();
        }

        return terminalType;
    }

    /**
     * gets the timeouts of a Bluetooth reader.
     *
     * @param terminal A Bluetooth card terminal.
     * @return The timeouts of a Bluetooth reader.
     */
    public TerminalTimeouts getTimeouts(CardTerminal terminal) {
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        } else if (!(terminal instanceof BluetoothCardTerminal)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
        } else {
            // Returns the terminal's own TerminalTimeouts object, not a copy, so calling its
            // setters changes that terminal's timeouts directly.
            return ((BluetoothCardTerminal) terminal).timeouts;
        }
    }

    /**
     * Loads a master key to a Bluetooth reader.
     *
     * @param terminal  A Bluetooth card terminal.
     * @param masterKey A master key.
     */
    public void setMasterKey(CardTerminal terminal, byte[] masterKey) {
        // masterKey is not checked here: null or a key of any length goes straight to the
        // terminal's sendData.
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        } else if (!(terminal instanceof BluetoothCardTerminal)) {
            throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
        } else {
            ((BluetoothCardTerminal) terminal).sendData(masterKey);
        }
    }

    /**
     * Starts scanning for available Bluetooth readers.
     *
     * @param bluetoothTerminalType The Bluetooth reader type.
     * @param callback              Called when a new Bluetooth reader is discovered.
     * @throws IllegalArgumentException if the reader type is invalid or callback is {@code null}.
     */
    public synchronized void startScan(int bluetoothTerminalType, final TerminalScanCallback callback) {
        // The nested ifs map each type code to a UUID array. For example, TERMINAL_TYPE_AMR220_C
        // (2) selects GattApduReader.SERVICE_UUIDS, while an unknown code such as 7 leaves
        // services null.
        UUID[] services = null;
        if (bluetoothTerminalType != TERMINAL_TYPE_ACR3901U_S1) {
            if (bluetoothTerminalType != TERMINAL_TYPE_ACR1255U_J1) {
                if (bluetoothTerminalType != TERMINAL_TYPE_AMR220_C) {
                    if (bluetoothTerminalType != TERMINAL_TYPE_ACR1255U_J1_V2) {
                        if (bluetoothTerminalType == TERMINAL_TYPE_ACR1555U) {
                            services = GattApduReader.SERVICE_UUIDS;
                        }
                    } else {
                        services = BluetoothCardSession.SERVICE_UUIDS;
                    }
                } else {
                    services = GattApduReader.SERVICE_UUIDS;
                }
            } else {
                services = GattCardReader.NOTIFY_CHAR_UUIDS2;
            }
        } else {
            services = BluetoothCardReader.SUPPORTED_SERVICE_UUIDS;
        }

        // The type is validated before the callback, so a bad type combined with a null callback
        // reports the type.
        if (services == null) {
            throw new IllegalArgumentException("Invalid terminal type: " + bluetoothTerminalType);
        } else if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null");
        } else {
            // Any running scan is stopped first, so only one callback stays registered with the
            // scanner. This nested call is allowed because Java monitors are reentrant and both
            // methods lock this.
            this.stopScan();
            BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while Bluetooth is off. In that case the method
            // returns quietly and scanning stays false.
            if (scanner != null) {
                // One filter per service UUID. The scanner reports a device that matches any one
                // of the filters.
                ArrayList filters = new ArrayList(services.length);
                ScanSettings settings;
                /*
                    Request Bluetooth scanning with low power consumption
                  */
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                        .build();

                int count = services.length;

                for (int index = 0; index < count; ++index) {
                    UUID service = services[index];
                    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build());
                }

                // The callback is stored before the scan starts, so a later stopScan can hand the
                // scanner this same object.
                scanCallback = new ScanResultCallback(this, callback, bluetoothTerminalType);
                scanner.startScan(filters, settings, scanCallback);
                this.scanning = true;
            }
        }
    }

    /**
     * Stop scanning for available Bluetooth readers.
     */
    public synchronized void stopScan() {
        // Does nothing unless a scan is marked running. If the scanner has gone away, only the
        // flag is cleared and scanCallback keeps its old object until the next startScan replaces
        // it.
        if (this.scanning) {
            BluetoothLeScanner scanner = this.adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(this.scanCallback);
                this.scanCallback = null;
            }

            this.scanning = false;
        }
    }

    /**
     * Callback used to interact with the BLE scanning by {@link #startScan(int, TerminalScanCallback)}.
     */
    public interface TerminalScanCallback {
        /**
         * Implemented by the caller of startScan. The manager hands it to ScanResultCallback
         * together with the reader type code.
         */
        void onScan(CardTerminal terminal);
    }
}
