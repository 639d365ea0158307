/*
 * Turns each BLE scan hit into card terminals reported through the manager's TerminalScanCallback.
 * Results without a scan record, an advertised name or a device are ignored. If the manager
 * already holds terminals for the device, those are reported again. Otherwise deviceType selects
 * which terminal classes to build, and each new terminal is added to manager.devices and then
 * reported.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.ArrayList;

import app.bluetooth.BluetoothCardReader;
import app.bluetooth.BluetoothCardSession;
import app.bluetooth.CardSlotChannel;
import app.bluetooth.GattApduReader;
import app.bluetooth.IccCardSession;
import app.bluetooth.PiccCardSession;

/**
 * The class ScanResultCallback is an implementation of the callback for the results from a BLE device
 * search.
 */
public final class ScanResultCallback extends ScanCallback {
    /**
     * The BluetoothTerminalManager object.
     */
    public final BluetoothTerminalManager manager;
    /**
     * The scan callback interface.
     */
    public final BluetoothTerminalManager.TerminalScanCallback callback;
    /**
     * The device type.
     */
    public final int deviceType;

    /**
     * Construct a ScanResultCallback object with the specified parameters.
     *
     * @param manager    the BluetoothTerminalManager object.
     * @param callback   the TerminalScanCallback object.
     * @param deviceType the device type identifier.
     */
    public ScanResultCallback(BluetoothTerminalManager manager,
                              BluetoothTerminalManager.TerminalScanCallback callback, int deviceType) {
        this.manager = manager;
        this.callback = callback;
        this.deviceType = deviceType;
    }

    /**
     * Provides the scan result from the device search and handles the found terminal.
     *
     * @param callbackType the type of the callback which was called.
     * @param result       the found BLE device.
     */
    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        BluetoothTerminalManager manager;
        BluetoothTerminalManager.TerminalScanCallback callback;
        ArrayList<BluetoothCardTerminal> readers;
        BluetoothDevice device;
        BluetoothCardSession session;
        GattApduReader apduReader;
        GattApduReader bleReader;
        ScanRecord record;
        String name;

        /* Get the device name and address. */
        record = result.getScanRecord();
        if (record == null) {
            return;
        }
        name = record.getDeviceName();
        // The advertised name becomes the terminal's deviceName, so unnamed advertisements produce
        // no terminal.
        if (name == null) {
            return;
        }
        device = result.getDevice();
        if (device == null) {
            return;
        }

        /* Return the terminals. */
        manager = this.manager;
        callback = this.callback;
        // Existing terminals are looked up first, so repeated hits for the same device are
        // reported again rather than registered twice.
        readers = manager.findTerminals(device);
        if (readers.size() > 0) {
            for (BluetoothCardTerminal obj : readers) {
                callback.onScan(obj);
            }
        } else {
            readers = new ArrayList();
            // Types 0, 1 and 3 build one terminal, and types 2 and 4 build two, one per slot. Any
            // other value builds none, so nothing is registered or reported.
            switch (this.deviceType) {
            case 0:
                readers.add(new BluetoothCardReader(manager, device, name));
                break;
            case 1:
                readers.add(new BluetoothCardSession(manager, device, name));
                break;
            case 2:
                apduReader = new GattApduReader(manager, device, name);
                // Slot 0 gets the IccCardSession and slot 1 the PiccCardSession. Both slots are
                // filled before they are added to the list.
                apduReader.slots[0] = new IccCardSession(apduReader);
                apduReader.slots[1] = new PiccCardSession(apduReader);
                readers.add(apduReader.slots[0]);
                readers.add(apduReader.slots[1]);
                break;
            case 3:
                session = new BluetoothCardSession(manager, device, name);
                // The secure session's service and characteristic UUIDs are assigned after
                // construction from its class constants.
                session.mSecureServiceUuid = BluetoothCardSession.SERVICE_UUID;
                session.mSecureCharUuid = BluetoothCardSession.WRITE_CHAR_UUID;
                session.mSecureNotifyUuid = BluetoothCardSession.NOTIFY_CHAR_UUID2;
                readers.add(session);
                break;
            case 4:
                bleReader = new GattApduReader(manager, device, name);
                // Each CardSlotChannel is given its slot index, 0 or 1, matching its position in
                // slots.
                bleReader.slots[0] = new CardSlotChannel(bleReader, 0);
                bleReader.slots[1] = new CardSlotChannel(bleReader, 1);
                readers.add(bleReader.slots[0]);
                readers.add(bleReader.slots[1]);
                break;
            }

            /* Register the new terminals and report them. */
            for (BluetoothCardTerminal terminal : readers) {
                // The shared devices list is changed under its own monitor, the same one
                // BluetoothCardTerminals holds while iterating it. The scan callback is then
                // invoked outside that lock.
                synchronized (manager.devices) {
                    manager.devices.add(terminal);
                }
                callback.onScan(terminal);
            }
        }
    }
}
