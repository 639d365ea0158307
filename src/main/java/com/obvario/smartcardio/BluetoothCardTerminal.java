/*
 * Adapts an Android Bluetooth LE GATT link to the javax.smartcardio CardTerminal API, and leaves
 * reader-specific framing such as waitForConnect, readAtr and transmitApdu to subclasses. Each
 * asynchronous GATT step (connect, disconnect, service discovery, characteristic read and write,
 * descriptor write, MTU change) runs under its own lock. It clears a done flag, starts the
 * operation, then waits on the paired Condition until another thread sets the flag and status and
 * signals. onDataReceived queues incoming data and wakes receiveData, and onCardPresenceChanged
 * wakes waitForCard and the manager. connect, isCardPresent and updateState call initialize first,
 * which brings the link up on demand.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

import app.bluetooth.AtrParser;
import app.bluetooth.BluetoothCard;
import app.bluetooth.CardException2;
import app.bluetooth.CardRemovedException;
import app.bluetooth.ConnectionFailedException;
import app.bluetooth.ProtocolState;
import app.bluetooth.ResponseBuffer;

/**
 * This class represents an abstract Bluetooth low energy card terminal.
 */
public abstract class BluetoothCardTerminal extends CardTerminal {

    /**
     * The timeout (in milliseconds) used in waiting for Bluetooth LE operation.
     */
    public final static long BLE_TIMEOUT = 5000;
    /**
     * The UUID object that represents the UUID of the client characteristic configuration
     * descriptor.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The terminal manager.
     */
    public final BluetoothTerminalManager manager;
    /**
     * The Bluetooth device used to create the terminal.
     */
    public final BluetoothDevice device;
    /**
     * The name of the device when the terminal is created.
     */
    public final String deviceName;
    /**
     * The protocol state.
     */
    public final ProtocolState stateHolder = new ProtocolState();
    /**
     * The ATR parser.
     */
    public final AtrParser parser = new AtrParser(stateHolder);
    /**
     * The timeouts used in Bluetooth communication.
     */
    public final TerminalTimeouts timeouts = new TerminalTimeouts();
    /**
     * The connection lock.
     */
    public final ReentrantLock connectLock = new ReentrantLock();
    /**
     * The connection condition.
     */
    public final Condition connectCondition = this.connectLock.newCondition();
    /**
     * The disconnection lock.
     */
    public final ReentrantLock disconnectLock = new ReentrantLock();
    /**
     * The disconnection condition.
     */
    public final Condition disconnectCondition = this.disconnectLock.newCondition();
    /**
     * The service discovery lock.
     */
    public final ReentrantLock serviceLock = new ReentrantLock();
    /**
     * The service discovery condition.
     */
    public final Condition serviceCondition = this.serviceLock.newCondition();
    /**
     * The characteristic read lock.
     */
    public final ReentrantLock readLock = new ReentrantLock();
    /**
     * The characteristic read condition.
     */
    public final Condition readCondition = this.readLock.newCondition();
    /**
     * The characteristic write lock.
     */
    public final ReentrantLock writeLock = new ReentrantLock();
    /**
     * The characteristic write condition.
     */
    public final Condition writeCondition = this.writeLock.newCondition();
    /**
     * The descriptor write lock.
     */
    public final ReentrantLock descriptorLock = new ReentrantLock();
    /**
     * The descriptor write condition.
     */
    public final Condition descriptorCondition = this.descriptorLock.newCondition();
    /**
     * The received data queue.
     */
    public final LinkedList receiveQueue = new LinkedList();
    /**
     * The data notification lock.
     */
    public final ReentrantLock dataLock = new ReentrantLock();
    /**
     * The data notification condition.
     */
    public final Condition dataCondition = this.dataLock.newCondition();
    /**
     * The card lock.
     */
    public final ReentrantLock cardLock = new ReentrantLock();
    /**
     * The card condition.
     */
    public final Condition cardCondition = this.cardLock.newCondition();
    /**
     * The card change notifier, it is shared with the terminal manager.
     */
    public final CardChangeNotifier notifier;
    /**
     * The current card object.
     */
    public BluetoothCard card;
    /**
     * The Bluetooth GATT object.
     */
    public BluetoothGatt gatt;
    /**
     * The Bluetooth LE service discovery completion boolean.
     */
    public boolean servicesFound;
    /**
     * The Bluetooth LE service discovery status.
     */
    public int discoverStatus;
    /**
     * The Bluetooth LE connection completion boolean.
     */
    public boolean gattConnected;
    /**
     * The Bluetooth LE disconnection completion boolean.
     */
    public boolean gattDisconnected;
    /**
     * The Bluetooth LE read completion boolean.
     */
    public boolean readDone;
    /**
     * The Bluetooth LE characteristic read status.
     */
    public int readStatus;
    /**
     * The Bluetooth LE write completion boolean.
     */
    public boolean writeDone;
    /**
     * The Bluetooth LE characteristic write status.
     */
    public int writeStatus;
    /**
     * The Bluetooth LE descriptor write completion boolean.
     */
    public boolean descriptorDone;
    /**
     * The Bluetooth LE descriptor write status.
     */
    public int descriptorStatus;
    /**
     * The Bluetooth LE data notification boolean.
     */
    public boolean dataReady;
    /**
     * The current Bluetooth LE card presence state.
     */
    public int currentState;
    /**
     * The previous Bluetooth LE card presence state.
     */
    public int previousState;
    /**
     * The Bluetooth LE card presence state changed boolean.
     */
    public boolean cardChanged;
    /**
     * The Bluetooth LE connection state: Disconnected, Connecting, or Connected.
     */
    public volatile int connectionState;
    /**
     * The reading characteristic object.
     */
    public BluetoothGattCharacteristic readingCharacteristic;
    /**
     * The writing characteristic object.
     */
    public BluetoothGattCharacteristic writingCharacteristic;
    /**
     * The descriptor object.
     */
    public BluetoothGattDescriptor pendingDescriptor;
    /**
     * The maximum chunk size of data.
     */
    public int maxChunkSize = 20;
    /**
     * The MTU request lock.
     */
    public final ReentrantLock mtuLock = new ReentrantLock();
    /**
     * The condition that is signalled when the MTU request has completed.
     */
    public final Condition mtuCondition = this.mtuLock.newCondition();
    /**
     * The boolean which indicates the MTU request is completed.
     */
    public boolean mtuDone;
    /**
     * The GATT event callback.
     */
    public final GattEventHandler gattCallback = new GattEventHandler(this);

    /**
     * Constructs a BluetoothCardTerminal object with the specified parameters.
     *
     * @param manager    the BluetoothTerminalManager object.
     * @param device     the BluetoothDevice object.
     * @param deviceName the device name.
     */
    public BluetoothCardTerminal(BluetoothTerminalManager manager, BluetoothDevice device,
                                 String deviceName) {
        this.manager = manager;
        this.device = device;
        this.deviceName = deviceName;
        // The notifier comes from the manager, so a presence change seen by this terminal sets the
        // manager's changed flag and signals its condition (see CardChangeNotifier).
        this.notifier = manager.notifier;
    }

    /**
     * Establishes a connection to the card with specified protocol T=0, T=1 or T=*. An existing
     * card object is reused if possible.
     *
     * @param protocol the connection protocol to be established.
     * @return the card object.
     * @throws CardException if any error occurred.
     */
    @Override
    public final synchronized Card connect(String protocol) throws CardException {
        String activeProtocol;
        BluetoothCard existingCard;

        // initialize runs first. It throws CardException if the link cannot be brought up within
        // the connection timeout, and it clears card when the link was reported disconnected,
        // which forces a fresh card below.
        initialize();

        existingCard = card;
        if (existingCard != null) {

            /* Reuse the card if possible. */
            if (existingCard.state == 1) {
                // An existing card is reused only while its state is 1 and either its protocolId
                // is 0 or its reader's protocol state is 6. Any other card in state 1 is moved to
                // state 2 so the old object is not used again, and a new card is built.
                if ((existingCard.protocolId == 0)
                        || (existingCard.terminal.stateHolder.state == 6)) {
                    activeProtocol = this.card.getProtocol();
                    // A request for "*" accepts the existing connection only when it runs T=0 or
                    // T=1. For example, an active "T=1" with "*" returns the same card, while any
                    // other active protocol string throws.
                    if (protocol.equals("*")) {
                        if (!activeProtocol.equalsIgnoreCase("T=0")
                                && !activeProtocol.equalsIgnoreCase("T=1")) {
                            throw new CardException("Cannot connect using " + protocol
                                    + ", connection already established using " + activeProtocol);
                        }
                        return this.card;
                    }
                    // A specific request must match the active protocol, ignoring case. "t=0"
                    // reuses a "T=0" card, but "T=0" against an active "T=1" throws rather than
                    // reconnecting.
                    if (!protocol.equalsIgnoreCase(activeProtocol)) {
                        throw new CardException("Cannot connect using " + protocol
                                + ", connection already established using " + activeProtocol);
                    }
                    return this.card;
                }

                /* Force recreation. */
                existingCard.state = 2;
            }
            // Reached for every existing card that was not returned above, including one whose
            // state was not 1, so the reference is dropped before a replacement is created.
            card = null;
        }

        // Constructing BluetoothCard does the connection work and can block. If it throws, card
        // stays null.
        try {

            /* Create a new card object. */
            card = new BluetoothCard(this, protocol);
        } catch (CardRemovedException cre) {
            // Card removal is reported as CardNotPresentException so callers can tell a missing
            // card apart from a link failure, an interruption or a timeout, which all become a
            // plain CardException.
            throw new CardNotPresentException("No card present", cre);
        } catch (ConnectionFailedException | InterruptedException | TimeoutException e) {
            throw new CardException("connect() failed", e);
        }

        return card;
    }

    /**
     * Queries the current Bluetooth LE connection state.
     *
     * @return the Bluetooth LE connection state.
     */
    public int getConnectionState() {
        // Reads the volatile field without taking the object monitor, so it can be called while
        // another thread holds it.
        return this.connectionState;
    }

    /**
     * Returns the name of this card terminal.
     */
    @Override
    public String getName() {
        return this.deviceName;
    }

    /**
     * Remembers the previous card presence state and stores the current one.
     */
    public final void updateState() {
        // A failure to bring the link up is swallowed so the snapshot is still taken. The state
        // then reflects whatever stateHolder last held.
        try {
            initialize();
        } catch (CardException e) {
        }
        // Shifting current into previous before reading makes two successive calls bracket an
        // interval. BluetoothCardTerminals.list compares the two values to detect insertion
        // (previous at most 1, current above 1) and removal (the reverse).
        this.previousState = this.currentState;
        // stateHolder itself is the monitor guarding its state field, here and in isCardPresent,
        // transmit and powerOn.
        synchronized (this.stateHolder) {
            this.currentState = this.stateHolder.state;
        }
    }

    /**
     * Returns a human-readable string describing this object.
     *
     * @return the description.
     */
    @Override
    public final String toString() {
        return "Bluetooth terminal " + this.device.getName();
    }

    /**
     * Ensures that the terminal is connected, waiting up to the specified timeout.
     */
    public abstract void waitForConnect(long timeout)
            throws InterruptedException, TimeoutException, CardException2;

    /**
     * Queries a status value of this terminal.
     */
    public abstract int queryStatus(int command, long timeout)
            throws InterruptedException, CardException2;

    /**
     * Returns true if and only if a card is present now.
     */
    @Override
    public final boolean isCardPresent() throws CardException {
        // Calls initialize so the answer comes from a live link. This can block for the connection
        // timeout and throw CardException.
        initialize();

        synchronized (this.stateHolder) {
            // Any state of 2 or more counts as present, and 0 or 1 as absent.
            // onCardPresenceChanged and powerOn use the same threshold.
            return (this.stateHolder.state >= 2);
        }
    }

    /**
     * Waits until card is absent or timeout elapses.
     */
    @Override
    public final boolean waitForCardAbsent(long timeout) throws CardException {
        return waitForCard(false, timeout);
    }

    /**
     * Waits until card is present or timeout elapses.
     */
    @Override
    public final boolean waitForCardPresent(long timeout) throws CardException {
        return waitForCard(true, timeout);
    }

    /**
     * Gets the protocol type of this terminal.
     */
    public abstract int getProtocolType();

    /**
     * Reads a string value of this terminal. Returns null by default.
     */
    public String readString(int parameterId, long timeout) throws CardException {
        return null;
    }

    /**
     * Gets the battery level. Returns -1 by default.
     */
    public int getBatteryLevel(long timeout) throws CardException {
        return -1;
    }

    /**
     * Gets the battery status. Returns 0 by default.
     */
    public int getBatteryStatus(long timeout) throws CardException {
        return 0;
    }

    /**
     * Gets the ATR of the card.
     */
    public abstract byte[] readAtr(long timeout)
            throws InterruptedException, TimeoutException, CardException2;

    /**
     * Sends a raw command to the terminal.
     */
    public abstract byte[] transmitRaw(int channel, byte[] command, int length, long timeout)
            throws InterruptedException, TimeoutException, CardException2;

    /**
     * Sends the APDU command to the card.
     */
    public abstract byte[] transmitApdu(byte[] command, int channel, long timeout)
            throws InterruptedException, TimeoutException, CardException2;

    /**
     * Sends the APDU command to the card channel.
     */
    public final synchronized byte[] transmit(int channel, byte[] command)
            throws InterruptedException, TimeoutException, CardException2 {
        synchronized (this.stateHolder) {
            // APDUs are accepted only in state 6 and only with a nonzero active protocol from the
            // ATR parser. Both checks throw the unchecked IllegalStateException, not
            // CardException.
            if (this.stateHolder.state != 6) {
                throw new IllegalStateException("Current state must be specific: "
                        + this.stateHolder.state);
            }
        }

        if (this.parser.waitIndex == 0) {
            throw new IllegalStateException("Active protocol must be either T=0 or T=1");
        }
        // The APDU timeout from timeouts bounds the exchange done by the subclass.
        return transmitApdu(command, channel, this.timeouts.getApduTimeout());
    }

    /**
     * Sends a control command to the terminal.
     */
    public final synchronized byte[] transmitControl(int code, int length, byte[] command)
            throws InterruptedException, TimeoutException, CardException2 {
        // The control code is passed in transmitRaw's channel position and the length after the
        // command, following transmitRaw's parameter order, with the control timeout.
        return transmitRaw(code, command, length, this.timeouts.getControlTimeout());
    }

    /**
     * Initiates the card terminal.
     */
    public final synchronized void initialize() throws CardException {
        try {
            // A link reported disconnected invalidates the card object, so the next connect
            // creates a new card instead of reusing a stale one.
            if (getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                this.card = null;
            }
            // The subclass decides how to bring the link up, taking at most the connection
            // timeout.
            waitForConnect(this.timeouts.getConnectionTimeout());
        } catch (ConnectionFailedException | InterruptedException | TimeoutException e) {
            // On failure the GATT object is torn down so the next initialize starts from a
            // disconnected state. The cause is wrapped in CardException.
            disconnect();
            throw new CardException("init() failed", e);
        }
    }

    /**
     * Powers on the card and returns its ATR.
     */
    public final synchronized byte[] powerOn()
            throws InterruptedException, TimeoutException, CardException2, CardRemovedException {
        synchronized (this.stateHolder) {
            // States 0 and 1 mean no card, so power-on fails at once with CardRemovedException
            // instead of waiting for an ATR.
            if (this.stateHolder.state <= 1) {
                throw new CardRemovedException();
            }
        }
        // The ATR read is bounded by the power timeout.
        return this.readAtr(this.timeouts.getPowerTimeout());
    }

    /**
     * Starts the service discovery process.
     */
    public final void discoverServices(long timeout)
            throws InterruptedException, TimeoutException, CardException2 {

        // serviceLock is held across both start and wait. servicesFound is cleared first so an
        // earlier completion is not mistaken for this one.
        this.serviceLock.lock();
        try {

            /* Discover the GATT services. */
            this.servicesFound = false;
            // A false result means the request was never queued, so no completion will arrive and
            // waiting would only time out.
            if (!this.gatt.discoverServices()) {
                throw new CardException2("Service discovery not started");
            }

            /* Wait for completion of the service discovery process. */
            while (!this.servicesFound) {
                // A timeout of 0 or less waits without limit. Otherwise each await gets the full
                // timeout again, so a wake-up that leaves servicesFound false restarts the wait.
                if (timeout <= 0) {
                    this.serviceCondition.await();
                } else if (!this.serviceCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                    break;
                }
            }
            // Leaving the loop with the flag still false means the last await timed out.
            if (!this.servicesFound) {
                throw new TimeoutException("Operation timed out");
            }

            /* Check the service discovery status. */
            // Completion alone is not success. The status recorded with it must be GATT_SUCCESS.
            if (this.discoverStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new CardException2("discoverServices", this.discoverStatus);
            }
            this.servicesFound = false;
        } finally {
            this.serviceLock.unlock();
        }
    }

    /**
     * Handles the changed value of the characteristic.
     */
    public abstract void onCharacteristicNotify(BluetoothGattCharacteristic characteristic);

    /**
     * Handles the data byte array.
     */
    public abstract void sendData(byte[] data);

    /**
     * Receives the data byte array from the data characteristic.
     */
    public final byte[] receiveData(long timeout) throws InterruptedException, TimeoutException {
        ResponseBuffer buffer;

        buffer = null;
        synchronized (this.receiveQueue) {
            // Data already queued by an earlier notification is returned at once, and consumes
            // that notification's dataReady.
            buffer = (ResponseBuffer) this.receiveQueue.poll();
        }
        if (buffer != null) {
            this.dataLock.lock();
            this.dataReady = false;
            this.dataLock.unlock();
        } else {
            this.dataLock.lock();
            try {

                /* Wait for the notification. */
                while (!this.dataReady) {
                    // A timeout of 0 or less waits indefinitely.
                    if (timeout <= 0) {
                        this.dataCondition.await();
                    } else if (!this.dataCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                        break;
                    }
                }
                if (!this.dataReady) {
                    throw new TimeoutException("Operation timed out");
                }
                // Clearing the flag consumes this notification. Further buffers are still found by
                // the queue check at the top of the next call.
                this.dataReady = false;
            } finally {
                this.dataLock.unlock();
            }

            /* Read the data that have arrived. */
            synchronized (this.receiveQueue) {
                // The queue is polled again after the wake-up. If clearReceiveQueue emptied it in
                // between, buffer is null.
                buffer = (ResponseBuffer) this.receiveQueue.poll();
            }
        }
        // Returns the raw notification bytes, or null when no buffer was available.
        return (buffer != null) ? buffer.data : null;
    }

    /**
     * Calculates the XOR checksum over a range of the array.
     */
    public static byte computeChecksum(int offset, int length, byte[] array) {
        int index;
        byte crc;

        // XOR of length bytes starting at offset. For example, 0x01, 0x02, 0x07 gives 0x01^0x02 =
        // 0x03, then 0x03^0x07 = 0x04. A length of 0 yields 0, and the range must lie inside array
        // or indexing throws.
        crc = 0;
        for (index = 0; index < length; index++) {
            crc ^= array[offset + index];
        }
        return crc;
    }

    /**
     * Creates a new GATT object and connect it to the peer.
     */
    public final synchronized void connectGatt(long timeout)
            throws InterruptedException, TimeoutException, CardException2 {

        // Any previous GATT object is disconnected and closed first, so this terminal holds at
        // most one connection.
        disconnect();
        this.connectLock.lock();
        try {

            /* Create a Bluetooth LE connection. */
            this.gattConnected = false;
            // autoConnect is false, so Android attempts a direct connection. gattCallback is
            // registered here to receive the connection event and later GATT events.
            this.gatt = this.device.connectGatt(this.manager.context, false, this.gattCallback);
            // The platform returns null when it cannot create the GATT client.
            if (this.gatt == null) {
                throw new CardException2("Bluetooth LE not supported");
            }

            /* Wait for completion of Bluetooth LE connection process. */
            while (!this.gattConnected) {
                // A timeout of 0 or less waits indefinitely. A timed-out await ends the loop and
                // is reported below.
                if (timeout <= 0) {
                    this.connectCondition.await();
                } else if (!this.connectCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                    break;
                }
            }
            if (!this.gattConnected) {
                throw new TimeoutException("Operation timed out");
            }
            // The flag is reset for the next connectGatt. connectionState is not changed by this
            // method.
            this.gattConnected = false;
        } finally {
            this.connectLock.unlock();
        }
    }

    /**
     * Writes the value to the characteristic in chunks of at most 20 bytes.
     */
    public void writeChunked(BluetoothGattCharacteristic characteristic, byte[] value)
            throws InterruptedException, TimeoutException, CardException2 {
        int offset, remaining, length;
        byte[] chunk;

        offset = 0;
        // An empty value writes nothing. Each piece is sent by writeCharacteristic, which waits
        // for that write to complete before the next one starts, so the pieces reach the peer in
        // order.
        remaining = value.length;
        while (remaining > 0) {
            // Pieces are at most 20 bytes. A 45-byte value goes out as 20, 20 and 5 bytes taken at
            // offsets 0, 20 and 40.
            length = (remaining > 20) ? 20 : remaining;
            chunk = new byte[length];
            System.arraycopy(value, offset, chunk, 0, length);
            writeCharacteristic(characteristic, chunk);
            offset += length;
            remaining -= length;
        }
    }

    /**
     * Request to change the MTU (Maximum Transmission Unit) to the highest value (512 bytes).
     */
    public final void requestMtu() throws InterruptedException {
        this.mtuLock.lock();
        try {
            // Without a GATT object the call returns immediately.
            if (this.gatt != null) {

                /* Request a MTU change. */
                this.mtuDone = false;
                // Asks the peer for an MTU of 512. mtuDone was cleared just before, so only this
                // request's completion ends the wait.
                this.gatt.requestMtu(512);

                /* Wait for completion of the MTU change. */
                while (!this.mtuDone) {
                    // Each wait is limited to BLE_TIMEOUT. When it expires the method returns
                    // normally whether or not the change completed, and maxChunkSize is not
                    // updated here.
                    if (!this.mtuCondition.await(BLE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                        break;
                    }
                }
            }
        } finally {
            this.mtuLock.unlock();
        }
    }

    /**
     * Clears all entries in the received data queue.
     */
    public final void clearReceiveQueue() {
        synchronized (this.receiveQueue) {
            // Only the queue is emptied. dataReady keeps its value.
            this.receiveQueue.clear();
        }
    }

    /**
     * Handles the change of the data byte array from the card.
     */
    public final void onDataReceived(byte[] value) {
        ResponseBuffer buffer;

        /* Enqueue the received data. */
        buffer = new ResponseBuffer();
        // The buffer holds the given array itself, not a copy.
        buffer.data = value;
        synchronized (this.receiveQueue) {
            // Enqueuing happens before the signal, so a receiver woken below finds this buffer
            // unless another receiver or clearReceiveQueue takes it first.
            this.receiveQueue.offer(buffer);
        }

        /* Signal the receive data completion. */
        this.dataLock.lock();
        try {
            this.dataReady = true;
            // signal wakes only one waiting receiver, matching the one buffer added.
            this.dataCondition.signal();
        } finally {
            this.dataLock.unlock();
        }
    }

    /**
     * Signals the change of the card presence state.
     */
    public final void onCardPresenceChanged(int state, int previous) {
        // Only transitions across the absent/present threshold count. Previous 1 to state 2, or
        // previous 2 to state 0, signals, while previous 2 to state 6 does nothing.
        if (((previous > 1) && (state <= 1))
                || ((previous <= 1) && (state > 1))) {

            /* Wake up the threads waiting for the card. */
            getName();
            this.cardLock.lock();
            try {
                // cardChanged is set under cardLock, the same lock waitForCard holds while
                // clearing and testing it.
                this.cardChanged = true;
                this.cardCondition.signalAll();
            } finally {
                this.cardLock.unlock();
            }

            /* Notify the terminal manager. */
            if (this.notifier != null) {
                // The manager is told after the local waiters, and only when a notifier exists.
                this.notifier.signalChange();
            }
        }
    }

    /**
     * Disconnects from a peer and closes the GATT object.
     */
    public synchronized void disconnect() {
        // Without a GATT object only connectionState is reset.
        if (this.gatt != null) {

            /* Initiate the Bluetooth LE disconnection. */
            if (this.connectionState != BluetoothProfile.STATE_DISCONNECTED) {
                this.disconnectLock.lock();
                try {

                    this.gattDisconnected = false;
                    this.gatt.disconnect();

                    /* Wait for completion of Bluetooth LE disconnection process. */
                    while (!this.gattDisconnected) {
                        // Each await lasts at most BLE_TIMEOUT. If confirmation never arrives, the
                        // method still goes on to close the GATT object.
                        if (!this.disconnectCondition.await(BLE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                            break;
                        }
                    }
                    this.gattDisconnected = false;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                } finally {
                    this.disconnectLock.unlock();
                }
            }

            /* Close the GATT object. */
            this.gatt.close();
            this.gatt = null;
        }

        /* Update the connection state. */
        this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Writes the characteristic value to the peer.
     */
    public final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value)
            throws InterruptedException, TimeoutException, CardException2 {

        this.writeLock.lock();
        try {

            /* Initiate the Bluetooth LE write operation. */
            this.writeDone = false;
            // The target is recorded for the duration of the write and cleared afterwards whether
            // or not the write completed.
            this.writingCharacteristic = characteristic;
            // Below API 33 the value is stored in the characteristic and the boolean-returning
            // write is used. From API 33 the value is passed directly and the call returns a
            // BluetoothStatusCodes result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (!characteristic.setValue(value)) {
                    throw new CardException2("Characteristic failed to set the value");
                }
                if (!this.gatt.writeCharacteristic(characteristic)) {
                    throw new CardException2("Characteristic write not initiated");
                }
            } else {
                int result = this.gatt.writeCharacteristic(characteristic, value,
                        characteristic.getWriteType());
                if (result != BluetoothStatusCodes.SUCCESS) {
                    throw new CardException2("Characteristic write not initiated " +
                            "with error " + result);
                }
            }

            /* Wait for completion of Bluetooth LE data send operation. */
            while (!this.writeDone) {
                // Each await is bounded by BLE_TIMEOUT. Unlike reads, writes take no
                // caller-supplied timeout.
                if (!this.writeCondition.await(BLE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    break;
                }
            }
            this.writingCharacteristic = null;
            if (!this.writeDone) {
                throw new TimeoutException("Operation timed out");
            }

            /* Check the write status. */
            if (this.writeStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new CardException2("writeCharacteristic", this.writeStatus);
            }
            this.writeDone = false;
        } finally {
            this.writeLock.unlock();
        }
    }

    /**
     * Reads the characteristic value from the peer.
     */
    public final void readCharacteristic(BluetoothGattCharacteristic characteristic, long timeout)
            throws InterruptedException, TimeoutException, CardException2 {
        // Follows the same steps as writeCharacteristic, but under readLock, with the caller's
        // timeout. The method only reports success or failure and returns no value.
        this.readLock.lock();
        try {

            /* Initiate the Bluetooth LE read operation. */
            this.readDone = false;
            this.readingCharacteristic = characteristic;
            // False means the read was never queued, so no completion will come.
            if (!this.gatt.readCharacteristic(characteristic)) {
                throw new CardException2("Characteristic read not initiated");
            }

            /* Wait for completion of Bluetooth LE data read operation. */
            while (!this.readDone) {
                // A timeout of 0 or less waits indefinitely.
                if (timeout <= 0) {
                    this.readCondition.await();
                } else if (!this.readCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                    break;
                }
            }
            // The target is cleared whether or not the read completed.
            this.readingCharacteristic = null;
            if (!this.readDone) {
                throw new TimeoutException("Operation timed out");
            }

            /* Check the read status. */
            if (this.readStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new CardException2("readCharacteristic", this.readStatus);
            }
            this.readDone = false;
        } finally {
            this.readLock.unlock();
        }
    }

    /**
     * Enables or disables the notification for the characteristic.
     */
    public final void setNotification(BluetoothGattCharacteristic characteristic, boolean enable,
                                      long timeout) throws InterruptedException, TimeoutException, CardException2 {
        BluetoothGattDescriptor descriptor;

        // Notification setup requires a connected link and an existing GATT object. Otherwise it
        // fails before anything is sent to the peer.
        if (this.connectionState != BluetoothProfile.STATE_CONNECTED || this.gatt == null) {
            throw new CardException2('\0', 14);
        }

        /* Set the data notification to be enabled/disabled. */
        // Enabling locally only makes Android deliver notifications. The peer must also be told
        // through its configuration descriptor, which is written below.
        if (!this.gatt.setCharacteristicNotification(characteristic, enable)) {
            throw new CardException2("Characteristic failed to set the notification");
        }

        /* Find the client characteristic configuration descriptor for the notification. */
        descriptor = characteristic.getDescriptor(CCCD_UUID);
        // A characteristic without that descriptor cannot have notifications switched, so this
        // fails.
        if (descriptor == null) {
            throw new CardException2("Descriptor not found");
        }

        this.descriptorLock.lock();
        try {

            /* Initiate the Bluetooth LE write operation. */
            this.descriptorDone = false;
            // pendingDescriptor records the descriptor being written until the wait ends.
            this.pendingDescriptor = descriptor;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                byte[] value;
                if (enable) {
                    // The standard enable or disable value is chosen from enable. This older path
                    // stores it in the descriptor before writing, while the API 33 path passes it
                    // to writeDescriptor.
                    value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                } else {
                    value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                }
                if (!descriptor.setValue(value)) {
                    throw new CardException2("Descriptor failed to set the value");
                }
                if (!this.gatt.writeDescriptor(descriptor)) {
                    throw new CardException2("Descriptor write not initiated");
                }
            } else {
                byte[] value;
                if (enable) {
                    value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                } else {
                    value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                }
                int result = this.gatt.writeDescriptor(descriptor, value);
                if (result != BluetoothStatusCodes.SUCCESS) {
                    throw new CardException2("Descriptor write not initiated with error "
                            + result);
                }
            }

            /* Wait for completion of Bluetooth LE descriptor write operation. */
            while (!this.descriptorDone) {
                // A timeout of 0 or less waits indefinitely.
                if (timeout <= 0) {
                    this.descriptorCondition.await();
                } else if (!this.descriptorCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                    break;
                }
            }
            this.pendingDescriptor = null;
            if (!this.descriptorDone) {
                throw new TimeoutException("Operation timed out");
            }

            /* Check the write status. */
            if (this.descriptorStatus != BluetoothGatt.GATT_SUCCESS) {
                throw new CardException2("writeDescriptor", this.descriptorStatus);
            }
            this.descriptorDone = false;
        } finally {
            this.descriptorLock.unlock();
        }
    }

    /**
     * Waits until card is absent or present or timeout elapses.
     */
    public final boolean waitForCard(boolean present, long timeout) throws CardException {
        boolean succeeded, cp;

        // Negative timeouts are rejected. A timeout of 0 means wait without limit.
        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
        }

        // If the card is already in the wanted state, the method returns true without waiting.
        cp = this.isCardPresent();
        if (present == cp) {
            return true;
        }

        succeeded = false;
        while (present != cp) {

            /* Wait for an extract/insertion event. */
            this.cardLock.lock();
            try {
                // The flag is cleared under cardLock before each wait, so only presence changes
                // signalled after this point wake this thread.
                this.cardChanged = false;
                while (!this.cardChanged) {
                    // With timeout 0 the wait is unbounded. Otherwise each pass waits up to the
                    // full timeout again.
                    if (timeout == 0) {
                        this.cardCondition.await();
                    } else if (!this.cardCondition.await(timeout, TimeUnit.MILLISECONDS)) {
                        break;
                    }
                }

                // A timed-out wait leaves cardChanged false, and the method returns false.
                succeeded = this.cardChanged;
                if (!succeeded) {
                    break;
                }
                // Presence is read again because a signal only says that the state crossed the
                // threshold. For example, when waiting for presence, a card inserted and removed
                // before this check leaves cp false and the loop waits again.
                cp = this.isCardPresent();
            } catch (InterruptedException ie) {
                // Interruption is wrapped in CardException.
                throw new CardException("waitForCard() failed", ie);
            } finally {
                this.cardLock.unlock();
            }
        }
        return succeeded;
    }
}
