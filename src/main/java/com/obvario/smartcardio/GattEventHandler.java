/*
 * Turns Android GATT callbacks into state on one BluetoothCardTerminal. Most completion callbacks
 * take a matching terminal lock, set a done flag and often a status, then signal the matching
 * condition. A thread waiting on that condition can then check the flag to tell a real completion
 * from a spurious wakeup. Read, write and descriptor results count only when the object is the
 * same one the terminal has marked as pending, compared by identity. Notifications are passed
 * straight through.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import app.bluetooth.ReaderDefaults;

/**
 * Handles the GATT events for {@link BluetoothCardTerminal}
 */
@SuppressWarnings("WeakerAccess")
public final class GattEventHandler extends BluetoothGattCallback {
    public final BluetoothCardTerminal terminal;

    /**
     * Constructor
     * @param terminal Target terminal
     */
    public GattEventHandler(BluetoothCardTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Notify the notification received
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // No terminal lock is taken here, unlike the completion callbacks below.
        this.terminal.onCharacteristicNotify(characteristic);
    }

    /**
     * Callback indicating the result of a characteristic read operation.
     * @param gatt GATT
     * @param characteristic Read characteristic
     * @param status Read result status
     */
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.terminal.readLock.lock();
        try {
            // Compared by reference: a read result for any other characteristic object is dropped
            // and does not wake the waiting reader.
            if (characteristic == this.terminal.readingCharacteristic) {
                this.terminal.readDone = true;
                this.terminal.readStatus = status;
                // The flag and status are written under readLock before the signal. A waiter that
                // wakes and reacquires the lock therefore sees readDone true and the status
                // together.
                this.terminal.readCondition.signal();
            }
        }
        finally {
            this.terminal.readLock.unlock();
        }
    }

    /**
     * Callback indicating the result of a characteristic write operation.
     * @param gatt GATT
     * @param characteristic Written characteristic
     * @param status Write result status
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.terminal.writeLock.lock();
        try {
            // Same identity rule as reads: only the characteristic the terminal marked as
            // writingCharacteristic sets writeDone and wakes the writer.
            if (characteristic == this.terminal.writingCharacteristic) {
                this.terminal.writeDone = true;
                this.terminal.writeStatus = status;
                this.terminal.writeCondition.signal();
            }
        }
        finally {
            this.terminal.writeLock.unlock();
        }
    }

    /**
     * Update when the connection state is changed
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only the connected and disconnected states are handled, and any other state changes
        // nothing. connectionState is written before the lock is taken, so it updates even when no
        // thread is waiting.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            terminal.connectionState = BluetoothProfile.STATE_CONNECTED;
            terminal.connectLock.lock();
            try {
                terminal.gattConnected = true;
                terminal.connectCondition.signal();
            }
            finally {
                terminal.connectLock.unlock();
            }
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            terminal.connectionState = BluetoothProfile.STATE_DISCONNECTED;
            // Disconnection uses its own lock, flag and condition, separate from connecting, so a
            // thread waiting on connectCondition is not woken by a disconnect.
            terminal.disconnectLock.lock();
            try {
                terminal.gattDisconnected = true;
                terminal.disconnectCondition.signal();
            }
            finally {
                terminal.disconnectLock.unlock();
            }
        }

        int defaultValue = ReaderDefaults.DEFAULT_VALUE;
    }

    /**
     * Callback indicating the result of a descriptor write operation.
     * @param gatt GATT
     * @param descriptor Write descriptor
     * @param status Write result status
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.terminal.descriptorLock.lock();
        try {
            // The descriptor is matched by identity with the pending one. Its status is stored
            // even on failure, so the waiter must check descriptorStatus itself.
            if (descriptor == this.terminal.pendingDescriptor) {
                this.terminal.descriptorDone = true;
                this.terminal.descriptorStatus = status;
                this.terminal.descriptorCondition.signal();
            }
        }
        finally {
            this.terminal.descriptorLock.unlock();
        }
    }

    /**
     * Apply the MTU value to the terminal
     */
    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        this.terminal.mtuLock.lock();
        try {
            // The new MTU is stored as maxChunkSize only on success. For example, mtu 185 with
            // GATT_SUCCESS makes it 185, while a failure keeps the old size.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this.terminal.maxChunkSize = mtu;
            }

            // The done flag and signal happen whether or not the request succeeded, so a waiter is
            // woken in both cases.
            this.terminal.mtuDone = true;
            this.terminal.mtuCondition.signal();
        }
        finally {
            this.terminal.mtuLock.unlock();
        }
    }

    /**
     * Callback invoked when the list of remote services, characteristics and descriptors
     * for the remote device have been updated, ie new services have been discovered.
     * @param gatt GATT
     * @param status Operation status
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.terminal.serviceLock.lock();
        try {
            // Unlike reads and writes, any discovery result is accepted and its status is recorded
            // even on failure, so the waiter must check discoverStatus.
            this.terminal.servicesFound = true;
            this.terminal.discoverStatus = status;
            this.terminal.serviceCondition.signal();
        }
        finally {
            this.terminal.serviceLock.unlock();
        }
    }

}
