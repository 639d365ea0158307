package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;


import com.obvario.smartcardio.BluetoothTerminalManager;
import com.obvario.smartcardio.BluetoothCardTerminal;

import crypto.AesCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.CardException;

/**
 * Implementation of a GATT device.
 */
public class GattCardReader extends BluetoothCardTerminal {

    /**
     * Control service's UUID.
     */
    public static final UUID CONTROL_SERVICE_UUID = UUID.fromString("");

    /**
     * Control characteristic's UUIDs.
     */
    public static final UUID RAW_INFO_CHAR_UUID = UUID.fromString("");
    public static final UUID VENDOR_INFO_CHAR_UUID = UUID.fromString("");
    public static final UUID PRODUCT_INFO_CHAR_UUID = UUID.fromString("");
    public static final UUID VERSION_CHAR_UUID = UUID.fromString("");
    public static final UUID SERIAL_CHAR_UUID = UUID.fromString("");
    public static final UUID STATUS_CHAR_UUID = UUID.fromString("");
    public static final UUID BATTERY_CHAR_UUID = UUID.fromString("");

    /**
     * UUID of the service holding the battery level characteristic.
     */
    public static final UUID SECURE_SERVICE_UUID = UUID.fromString("");

    /**
     * Battery level characteristic's UUID.
     */
    public static final UUID SECURE_CHAR_UUID = UUID.fromString("");

    /**
     * Secure service's UUID.
     */
    public static final UUID SECURE_SERVICE_UUID2 = UUID.fromString("");

    /**
     * Characteristic's UUIDs.
     */
    public static final UUID TX_CHAR_UUID = UUID.fromString("");
    public static final UUID RX_CHAR_UUID = UUID.fromString("");

    public static final UUID[] NOTIFY_CHAR_UUIDS2 = {
            SECURE_SERVICE_UUID2
    };

    /**
     * Service's UUID that protocol will be used
     */
    public UUID mSecureServiceUuid = SECURE_SERVICE_UUID2;
    /**
     * Characteristic's UUID that used to write
     */
    public UUID mSecureCharUuid = TX_CHAR_UUID;
    /**
     * Characteristic's UUID that used to receive notification
     */
    public UUID mSecureNotifyUuid = RX_CHAR_UUID;

    /**
     * Control characteristics.
     */
    public BluetoothGattCharacteristic mRawInfoCharacteristic;
    public BluetoothGattCharacteristic mVendorInfoCharacteristic;
    public BluetoothGattCharacteristic mProductInfoCharacteristic;
    public BluetoothGattCharacteristic mVersionCharacteristic;
    public BluetoothGattCharacteristic mSerialCharacteristic;
    public BluetoothGattCharacteristic mStatusCharacteristic;
    public BluetoothGattCharacteristic mBatteryInfoCharacteristic;
    public BluetoothGattCharacteristic mBatteryCharacteristic;

    /**
     * Secure characteristic.
     */
    public BluetoothGattCharacteristic mTxCharacteristic;
    public BluetoothGattCharacteristic mRxCharacteristic;

    /**
     * The sequence number.
     */
    public byte mSequenceNumber;

    /**
     * The frame buffer for receiving data frame.
     */
    public final ByteArrayOutputStream mFrameBuffer = new ByteArrayOutputStream();

    /**
     * The pending receiving data frames.
     */
    public int mPendingFrameCount;

    /**
     * The length of the last frame.
     */
    public int mLastFrameLength;

    /**
     * The authentication flag.
     */
    public boolean mAuthenticated;

    /**
     * The master key.
     */
    public final byte[] mMasterKey = {};

    /**
     * The session key.
     */
    public final byte[] mSessionKey = new byte[16];

    /**
     * The extended APDU support flag.
     */
    public boolean mExtendedApduSupported;

    /**
     * The battery level.
     */
    public int mBatteryLevel = -1;
    public final Object mBatteryMutex = new Object();

    /**
     * The frame format:
     * <ul>
     * <li>
     * Byte 0 - Message Type (MT): It defines which message type is used.</li>
     *
     * <li>
     * Byte 1 - 2 - Data length:
     * It contains number of bytes sent in data part of the message.
     * The most significant byte is sent first (Big Endian). It is set to 0
     * if no data field is sent.
     * </li>
     *
     * <li>
     * Byte 3 - Always 0.
     * </li>
     *
     * <li>
     * Byte 4 - Sequence number (SEQ):
     * It is a unique number for each command sent to a reader.
     * </li>
     *
     * <li>
     * Byte 5 - Message dependent parameter.
     * </li>
     *
     * <li>
     * Byte 6 - Checksum:
     * It is the checksum of bytes 0 to 5 combined with the checksum of the
     * data field.
     * </li>
     *
     * <li>
     * Byte 7 .. Data:
     * It contains byte sent or received and depends on the sent/received
     * message.
     * </li>
     * </ul>
     *
     * @param msgType the message type.
     * @param seq the sequence number.
     * @param rfu the message parameter.
     * @param data the data.
     * @param offset the data offset.
     * @param dataLength the data length.
     * @return the frame data.
     */
    public static byte[] buildFrame(final byte msgType, final byte seq, final byte rfu,
            final byte[] data, final int offset, final int dataLength) {

        // Create the frame.
        byte[] frame = new byte[data == null || dataLength <= 0
                                          ? 7 : dataLength + 7];
        frame[0] = msgType;
        frame[1] = (byte)((dataLength >> 8) & 0xFF);
        frame[2] = (byte)(dataLength & 0xFF);
        frame[3] = 0x00;
        frame[4] = seq;
        frame[5] = rfu;
        frame[6] = BluetoothCardTerminal.computeChecksum(0, 6, frame);
        if (data != null && dataLength > 0) {
            frame[6] ^= BluetoothCardTerminal.computeChecksum(offset, dataLength, data);
            System.arraycopy(data, offset, frame, 7, dataLength);
        }
        return frame;
    }

    /**
     * Constructor
     *
     * @param manager the Bluetooth terminal manager.
     * @param device the Bluetooth device.
     * @param name the name of the reader.
     */
    public GattCardReader(
            final BluetoothTerminalManager manager, final BluetoothDevice device,
            final String name) {
        super(manager, device, name);
        this.stateHolder.preferredProtocols = 2;
        this.stateHolder.state = 0;
        this.stateHolder.timeoutMs = 4000;
        this.stateHolder.maxFrameSize = 10752;
        this.stateHolder.baudRate = 129032;
    }

    @Override
    public final int queryStatus(
            final int preferredProtocols, final long timeoutInMilliseconds)
            throws CardException2 {

        // Check if the preferred protocols matches with the terminal.
        if ((this.stateHolder.preferredProtocols & preferredProtocols) == 0) {
            throw new CardException2("Preferred protocols does not match with the terminal");
        }

        // Select the protocol supported by both the caller and the card.
        if ((preferredProtocols & 2) != 0
                && (this.parser.flags & 2) != 0) {
            this.parser.waitIndex = 2;
        } else if ((preferredProtocols & 1) != 0
                   && (this.parser.flags & 1) != 0) {
            this.parser.waitIndex = 1;
        } else {
            throw new CardException2("Preferred protocols does not match with the card");
        }

        // Update the state.
        synchronized (this.stateHolder) {
            this.stateHolder.state = 6;
        }

        // Return the wait index.
        return this.parser.waitIndex;
    }

    @Override
    public final synchronized String readString(final int infoId, final long timeoutInMilliseconds)
            throws CardException {

        // Start connecting if necessary.
        initialize();

        try {

            // Select the characteristic for the requested information.
            boolean hexMode = false;
            BluetoothGattCharacteristic characteristic = null;
            switch (infoId) {

            // Get raw/vendor/product information.
            case BluetoothTerminalManager.DEVICE_INFO_SYSTEM_ID:
                characteristic = mRawInfoCharacteristic;
                hexMode = true;
                break;

            case BluetoothTerminalManager.DEVICE_INFO_MODEL_NUMBER_STRING:
                characteristic = mVendorInfoCharacteristic;
                break;

            case BluetoothTerminalManager.DEVICE_INFO_SERIAL_NUMBER_STRING:
                characteristic = mProductInfoCharacteristic;
                break;

            // Get device version and serial number.
            case BluetoothTerminalManager.DEVICE_INFO_FIRMWARE_REVISION_STRING:
                characteristic = mVersionCharacteristic;
                break;

            case BluetoothTerminalManager.DEVICE_INFO_HARDWARE_REVISION_STRING:
                characteristic = mSerialCharacteristic;
                break;

            // Get device status.
            case BluetoothTerminalManager.DEVICE_INFO_SOFTWARE_REVISION_STRING:
                characteristic = mStatusCharacteristic;
                break;

            // Get device battery information.
            case BluetoothTerminalManager.DEVICE_INFO_MANUFACTURER_NAME_STRING:
                characteristic = mBatteryInfoCharacteristic;
                break;

            default:
                break;
            }

            // Read the response.
            String info = null;
            if (characteristic != null) {
                readCharacteristic(characteristic, timeoutInMilliseconds);
                byte value[] = characteristic.getValue();
                info = "";
                if (value != null && value.length > 0) {
                    if (hexMode) {
                        info = HexUtil.toHex(value);
                    } else {
                        try {
                            info = new String(value, "UTF-8");
                        } catch (UnsupportedEncodingException exception) {
                        }
                    }
                }

            }

            return info;

        } catch (final ConnectionFailedException exception) {
            throw new CardException("getDeviceInfo() failed", exception);
        } catch (final InterruptedException exception) {
            throw new CardException("getDeviceInfo() failed", exception);
        } catch (final TimeoutException exception) {
            throw new CardException("getDeviceInfo() failed", exception);
        }
    }

    @Override
    public final void waitForConnect(final long timeoutInMilliseconds)
            throws InterruptedException, TimeoutException, CardException2 {

        if (this.connectionState == BluetoothProfile.STATE_DISCONNECTED) {

            // Reset the variables.
            mRawInfoCharacteristic = null;
            mVendorInfoCharacteristic = null;
            mProductInfoCharacteristic = null;
            mVersionCharacteristic = null;
            mSerialCharacteristic = null;
            mStatusCharacteristic = null;
            mBatteryInfoCharacteristic = null;
            mBatteryCharacteristic = null;
            mTxCharacteristic = null;
            mRxCharacteristic = null;
            mSequenceNumber = 0;
            mFrameBuffer.reset();
            mPendingFrameCount = 0;
            mLastFrameLength = 0;
            mAuthenticated = false;
            mBatteryLevel = -1;
            mExtendedApduSupported = false;
            synchronized (this.stateHolder) {
                this.stateHolder.state = 0;
            }

            // Connect to the GATT server.
            connectGatt(timeoutInMilliseconds);

            // Discover services.
            discoverServices(timeoutInMilliseconds);

            // Get the characteristics from the services.
            List<BluetoothGattService> services = null;
            BluetoothGatt gatt = this.gatt;
            if (gatt != null) {
                services = gatt.getServices();
            }
            if (services != null) {
                for (final BluetoothGattService service : services) {

                    // Check the service's UUID.
                    final UUID serviceUuid = service.getUuid();
                    if (serviceUuid != null) {

                        if (serviceUuid.equals(CONTROL_SERVICE_UUID)) {

                            // Get the control characteristics.
                            mRawInfoCharacteristic =
                                    service.getCharacteristic(RAW_INFO_CHAR_UUID);
                            mVendorInfoCharacteristic =
                                    service.getCharacteristic(VENDOR_INFO_CHAR_UUID);
                            mProductInfoCharacteristic =
                                    service.getCharacteristic(PRODUCT_INFO_CHAR_UUID);
                            mVersionCharacteristic =
                                    service.getCharacteristic(VERSION_CHAR_UUID);
                            mSerialCharacteristic =
                                    service.getCharacteristic(SERIAL_CHAR_UUID);
                            mStatusCharacteristic =
                                    service.getCharacteristic(STATUS_CHAR_UUID);
                            mBatteryInfoCharacteristic =
                                    service.getCharacteristic(BATTERY_CHAR_UUID);

                        } else if (serviceUuid.equals(SECURE_SERVICE_UUID)) {

                            // Get the battery level characteristic.
                            mBatteryCharacteristic =
                                    service.getCharacteristic(SECURE_CHAR_UUID);
                        } else if(serviceUuid.equals(mSecureServiceUuid)){
                            // Get the write and notify characteristic.
                            mTxCharacteristic =
                                    service.getCharacteristic(mSecureCharUuid);
                            mRxCharacteristic =
                                    service.getCharacteristic(mSecureNotifyUuid);
                        }
                    }
                }
            }

            // The required characteristics must be available.
            if (mVersionCharacteristic == null || mBatteryCharacteristic == null
                    || mTxCharacteristic == null || mRxCharacteristic == null) {
                throw new CardException2('\0', 4);
            }

            // Enable the notifications.
            setNotification(mBatteryCharacteristic, true, timeoutInMilliseconds);
            setNotification(mRxCharacteristic, true, timeoutInMilliseconds);

            // Parse the version string if it is available.
            readCharacteristic(mVersionCharacteristic, timeoutInMilliseconds);
            byte[] data = mVersionCharacteristic.getValue();
            String version = "";
            if (data != null && data.length > 0) {
                try {
                    version = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException exception) {
                }
            }
            String[] tokens = { "" };
            int index = 0;
            for (int i = 0; i < version.length(); i++) {
                char c = version.charAt(i);
                if (index < tokens.length) {
                    if (c == '.') {
                        index++;
                    } else if (c >= '0' && c <= '9') {
                        tokens[index] += c;
                    }
                }
            }
            int major = Integer.parseInt(tokens[0]);

            // Determine the extended APDU support.
            mExtendedApduSupported = true;
            if (major == 0 || major == 1 || major == 3) {
                mExtendedApduSupported = false;
            }
        }

        // Authentication is required if it has not been authenticated.
        if (!mAuthenticated) {

            final byte masterKey[] = mMasterKey;
            int length;

            // Create a buffer for C-APDU and R-APDU
            byte buf[] = new byte[5 + 32];

            // Send the [GET MUTUAL AUTHENTICATION DATA] command to the reader.
            buf[0] = (byte)0xE0;
            buf[1] = (byte)0x00;
            buf[2] = (byte)0x00;
            buf[3] = (byte)0x45;
            buf[4] = (byte)0x00;
            length = 5;
            byte rsp[] = transmitControl(buf, length, timeoutInMilliseconds);

            // Check whether it is successful.
            if (rsp.length < 5 + 16
                    || (rsp[0] & 0xFF) != 0xE1
                    || (rsp[3] & 0xFF) != 0x45
                    || (rsp[4] & 0xFF) != 0) {
                throw new CardException2('\0', 22);
            }

            // Decrypt the challenge from the response data.
            byte challenge[] = new byte[16];
            try {
                AesCipher.decrypt(masterKey, rsp, 5, 16, challenge, 0);
            } catch (GeneralSecurityException exception) {
                throw new CardException2('\0', 22);
            }

            // Generate a random data.
            SecureRandom random = new SecureRandom();
            byte random1[] = new byte[16];
            random.nextBytes(random1);

            // Concat the random data and challenge.
            byte plainText[] = new byte[16 * 2];
            System.arraycopy(random1, 0, plainText, 0, random1.length);
            System.arraycopy(challenge, 0, plainText, random1.length, challenge.length);

            // Decrypt the concatenated data into the command buffer.
            try {
                AesCipher.decrypt(masterKey, plainText, 0, plainText.length, buf, 5);
            } catch (GeneralSecurityException exception) {
                throw new CardException2('\0', 22);
            }

            // Send the [MUTUAL AUTHENTICATE] command to the reader.
            buf[0] = (byte)0xE0;
            buf[1] = (byte)0x00;
            buf[2] = (byte)0x00;
            buf[3] = (byte)0x46;
            buf[4] = (byte)0x00;
            length = 5 + 32;
            rsp = transmitControl(buf, length, timeoutInMilliseconds);

            // Check whether it is successful.
            if (rsp.length < 5 + 16
                    || (rsp[0] & 0xFF) != 0xE1
                    || (rsp[3] & 0xFF) != 0x46
                    || (rsp[4] & 0xFF) != 0) {
                throw new CardException2('\0', 22);
            }

            // Decrypt the random data from the response data.
            byte random2[] = new byte[16];
            try {
                AesCipher.decrypt(masterKey, rsp, 5, 16, random2, 0);
            } catch (GeneralSecurityException exception) {
                throw new CardException2('\0', 22);
            }

            // Compare the random data.
            if (!Arrays.equals(random1, random2)) {
                throw new CardException2('\0', 22);
            }

            // Generate a new session key.
            System.arraycopy(
                    challenge, 0, mSessionKey, 0,
                    16 / 2);
            System.arraycopy(
                    random1, 0, mSessionKey, 16 / 2,
                    16 / 2);

            // Set the authentication flag.
            mAuthenticated = true;

            // Send a control command, then synchronize the state.
            transmitControl(new byte[] {}, 5, timeoutInMilliseconds);
            syncState(timeoutInMilliseconds);
        }
    }

    @Override
    public final byte[] readAtr(final long timeoutInMilliseconds)
            throws InterruptedException, TimeoutException, CardException2 {

        // Reset the ATR.
        this.parser.reset();

        byte[] data = buildFrame(
                (byte) 0x63, mSequenceNumber++,
                (byte) 0x00, null, 0, 0);
        sendAndReceive((byte) 0x81, timeoutInMilliseconds, data);

        Thread.sleep(10);

        data = buildFrame(
                (byte) 0x62, mSequenceNumber++,
                (byte) 0x00, null, 0, 0);
        byte[] frame = sendAndReceive(
                (byte) 0x80, timeoutInMilliseconds, data);

        // Get the ATR from data block response.
        int atrLength = frame.length - 7;
        if (atrLength <= 0) {
            throw new CardException2('\0', 3);
        }
        byte[] atr = new byte[atrLength];
        System.arraycopy(frame, 7, atr, 0, atr.length);

        // Set the ATR.
        this.parser.atr = atr.clone();

        // Parse the ATR.
        synchronized (this.stateHolder) {
            this.parser.parseAtr();
        }

        return atr;
    }

    @Override
    public final synchronized int getBatteryLevel(final long timeoutInMilliseconds)
            throws CardException {

        // Start connecting if necessary.
        initialize();

        // Get the cached battery level.
        int batteryLevel;
        synchronized (mBatteryMutex) {
            batteryLevel = mBatteryLevel;
        }
        if (batteryLevel < 0) {

            try {

                // Read battery level from the device.
                readCharacteristic(mBatteryCharacteristic, timeoutInMilliseconds);
                byte[] value = mBatteryCharacteristic.getValue();
                if (value != null && value.length > 0) {

                    // Decode the battery level.
                    batteryLevel = value[0] & 255;
                } else {
                    throw new CardException2(
                            "Response length is incorrect");
                }

                // Update the battery level. Otherwise, use the previous value.
                synchronized (mBatteryMutex) {
                    if (mBatteryLevel < 0) {
                        mBatteryLevel = batteryLevel;
                    } else {
                        batteryLevel = mBatteryLevel;
                    }
                }

                // Return the battery level.
                return batteryLevel;

            } catch (final ConnectionFailedException exception) {
                throw new CardException(
                        "getBatteryLevel() failed", exception);
            } catch (final InterruptedException exception) {
                throw new CardException(
                        "getBatteryLevel() failed", exception);
            } catch (final TimeoutException exception) {
                throw new CardException(
                        "getBatteryLevel() failed", exception);
            }
        }

        // Return the cached battery level.
        return batteryLevel;
    }

    /**
     * Transmits a data block.
     *
     * @param data the data block.
     * @param timeoutInMilliseconds the timeout in milliseconds.
     * @return the result data.
     * @throws InterruptedException when the transmit process is interrupted.
     * @throws TimeoutException when the operation times out.
     * @throws CardException2 when there is an error.
     */
    public final AtrData exchangeChunk(final AtrData data,
            final long timeoutInMilliseconds) throws InterruptedException, TimeoutException,
            CardException2 {

        byte[] msg = buildFrame(
                (byte) 0x6F, mSequenceNumber++, data.blockType,
                data.data, data.offset, data.length);

        byte[] frame = sendAndReceive(
                (byte) 0x80, timeoutInMilliseconds, msg);

        // Create the result data.
        AtrData result = new AtrData();
        result.blockType = frame[5];
        result.length = frame.length - 7;
        result.data = new byte[result.length];
        if (result.length > 0) {
            System.arraycopy(frame, 7, result.data, 0, result.length);
        }

        return result;
    }

    /**
     * Send and receive a data block.
     *
     * @param respType the response type.
     * @param timeoutInMilliseconds the timeout in milliseconds.
     * @param msg the message.
     * @return the response data.
     * @throws InterruptedException when the transmit process is interrupted.
     * @throws TimeoutException when the operation times out.
     * @throws CardException2 when there is an error.
     */
    public final byte[] sendAndReceive(
            final byte respType, final long timeoutInMilliseconds,
            final byte[] msg)
            throws InterruptedException, TimeoutException, CardException2 {

        byte[] data;
        int dataLength;
        byte[] encMsg;

        // Get and check the connection state.
        if (this.connectionState != BluetoothProfile.STATE_CONNECTED) {
            throw new CardException2('\0', 14);
        }

        // Check whether the characteristics are available.
        if (mTxCharacteristic == null || mRxCharacteristic == null) {
            throw new CardException2('\0', 4);
        }

        // Encrypt the message if it has been authenticated.
        encMsg = msg;
        if (mAuthenticated) {
            try {
            	encMsg = AesCipher.encrypt(
            			mSessionKey, msg);
            } catch (final GeneralSecurityException exception) {
            	encMsg = null;
            }
        }

        // Create the data block command.
        dataLength = 0;
        if (encMsg != null && encMsg.length > 0) {
            dataLength = encMsg.length;
        }
        data = new byte[5 + dataLength];
        data[0] = 0x05;
        data[1] = (byte)((dataLength >> 8) & 0xFF);
        data[2] = (byte)(dataLength & 0xFF);
        if (encMsg != null && encMsg.length > 0) {
            System.arraycopy(
                    encMsg, 0, data, 3, encMsg.length);
        }
        data[3 + dataLength] =
                BluetoothCardTerminal.computeChecksum(1, dataLength + 2, data);
        data[3 + dataLength + 1] = 0x0A;

        // Send the command.
        int count = 10;
        clearReceiveQueue();
        writeChunked(mTxCharacteristic, data);

        // Receive the response.
        byte[] result = null;
        boolean fail = true;
        while (fail) {

            // Receive the data.
            result = receiveData(timeoutInMilliseconds);

            // Check the response.
            if (result != null) {
                fail = result[4] != msg[4];
                if (fail) {
                    if (--count <= 0) {
                        throw new CardException2(
                                        "Invalid sequence number: "
                                        + result[4]
                                        + " (" + msg[4] + ")");
                    }
                }
            }
        }

        // Check the slot status and the command status.
        if (result[0] == 0x51) {
            throw new CardException2(result[5] & 0xFF, 1);
        }
        if (((result[5] & 0xFF) >> 6 & 0x03) == 1) {
            throw new CardException2(1000, 1);
        }

        // Check the message type.
        if (result[0] != respType) {
            throw new CardException2(
                    "Unexpected message type: "
                    + result[0]
                    + " (" + respType + ")");
        }

        return result;
    }

    /**
     * Transmit a control message.
     *
     * @param data the message data.
     * @param length the message data length.
     * @param timeoutInMilliseconds the timeout in milliseconds.
     * @return the response data.
     * @throws InterruptedException when the transmit process is interrupted.
     * @throws TimeoutException when the operation times out.
     * @throws CardException2 when there is an error.
     */
    public final
    byte[] transmitControl(
            final byte[] data, final int length, final long timeoutInMilliseconds)
            throws InterruptedException, TimeoutException, CardException2 {

        // Send and receive.
        final byte[] frame = sendAndReceive(
                (byte) 0x83, timeoutInMilliseconds, buildFrame(
                        (byte) 0x6B, mSequenceNumber++, (byte)0x00,
                        data, 0, length));

        // Copy the response data.
        int resultLength = frame.length - 7;
        byte[] result = new byte[resultLength];
        if (resultLength > 0) {
            System.arraycopy(
                    frame, 7, result, 0, result.length);
        }

        return result;
    }

    /**
     * Synchronize the state.
     *
     * @param timeoutInMilliseconds the timeout in milliseconds.
     * @throws InterruptedException when the transmit process is interrupted.
     * @throws TimeoutException when the operation times out.
     * @throws CardException2 when there is an error.
     */
    public final void syncState(final long timeoutInMilliseconds)
            throws InterruptedException, TimeoutException, CardException2 {

        byte[] data = buildFrame(
                (byte) 0x65, mSequenceNumber++, (byte) 0x00,
                null, 0, 0);

        byte[] frame = sendAndReceive(
                (byte) 0x81, timeoutInMilliseconds, data);

        // Get the card status.
        int cardStatus = frame[5] & 0xFF;

        // Update the state.
        synchronized (this.stateHolder) {
            if (cardStatus == 0
                    || cardStatus == 1) {
                if (this.stateHolder.state <= 1) {
                    this.stateHolder.state = 2;
                }
            } else if (cardStatus == 2) {
                this.stateHolder.state = 1;
            } else {
                this.stateHolder.state = 0;
            }
        }
    }

    @Override
    public int getProtocolType() {
        return 1;
    }

    @Override
    public final synchronized void disconnect() {
        if (this.connectionState == BluetoothProfile.STATE_CONNECTED) {
            if (this.mBatteryCharacteristic != null) {
                try {
                    setNotification(this.mBatteryCharacteristic, false, 5000L);
                } catch (ConnectionFailedException exception) {
                } catch (InterruptedException exception) {
                } catch (TimeoutException exception) {
                }
            }
            if (this.mRxCharacteristic != null) {
                try {
                    setNotification(this.mRxCharacteristic, false, 5000L);
                } catch (ConnectionFailedException exception) {
                } catch (InterruptedException exception) {
                } catch (TimeoutException exception) {
                }
            }
        }
        super.disconnect();
    }

    @Override
    public final byte[] transmitApdu(final byte[] leApdu,
            final int leApduLen,
            final long timeoutInMilliseconds) throws InterruptedException, TimeoutException, CardException2 {
        int index;

        // Get the flags.
        if (mExtendedApduSupported) {

            // Send the first block of at most 256 bytes.
            int apduSize;
            byte blockType;
            if (leApduLen > 256) {
                apduSize = 256;
                blockType = 1;
            } else {
                apduSize = leApduLen;
                blockType = 0;
            }

            final AtrData atrData = new AtrData();
            atrData.data = leApdu;
            atrData.offset = 0;
            atrData.length = apduSize;
            atrData.blockType = blockType;
            AtrData response = exchangeChunk(atrData, timeoutInMilliseconds);

            // Send the remaining blocks.
            int remain = leApduLen - apduSize;
            index = apduSize;
            while (remain > 0) {
                byte nextBlockType = 2;
                if (remain > 256) {
                    apduSize = 256;
                    nextBlockType = 3;
                } else {
                    apduSize = remain;
                }

                // Transmit the data block.
                atrData.offset = index;
                atrData.length = apduSize;
                atrData.blockType = nextBlockType;
                response = exchangeChunk(atrData, timeoutInMilliseconds);

                remain -= apduSize;
                index += apduSize;
            }

            // Receive the response APDU (R-APDU).
            atrData.data = null;
            atrData.offset = 0;
            atrData.length = 0;
            atrData.blockType = 16;
            boolean fail = false;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (!fail) {

                // Update the message buffer.
                if (response.data != null && response.length > 0) {
                    try {
                        baos.write(response.data);
                    } catch (IOException exception) {
                    }
                }

                switch (response.blockType) {

                // There is more data to be received.
                case 16:
                case 1:
                case 3:
                    response = exchangeChunk(atrData, timeoutInMilliseconds);
                    break;

                default:
                    fail = true;
                    break;
                }
            }

            // Get the response data.
            return baos.toByteArray();
        }

        final byte[] data = buildFrame(
                (byte) 0x6F, mSequenceNumber++, (byte) 0x00,
                leApdu, 0, leApduLen);

        final byte[] frame = sendAndReceive(
                (byte) 0x80, timeoutInMilliseconds, data);

        // Copy the response data.
        int resultLength = frame.length - 7;
        final byte[] result = new byte[resultLength];
        if (resultLength > 0) {
            System.arraycopy(
                    frame, 7, result, 0, resultLength);
        }

        return result;

    }

    @Override
    public final byte[] transmitRaw(final int controlCode, final byte[] data,
            final int dataLength, final long timeoutInMilliseconds) throws InterruptedException, TimeoutException,
            CardException2 {

        if (controlCode != 3500) {
            throw new IllegalArgumentException(
                    "Invalid control code: " + controlCode);
        }

        return transmitControl(data, dataLength, timeoutInMilliseconds);
    }

    @Override
    public final void sendData(final byte[] data){

        byte[] key = data;

        // Set the master key.
        byte masterKey[] = mMasterKey;
        if (key == null) {
            byte keys[] = {};
            System.arraycopy(keys, 0, masterKey, 0, 16);
        } else if (key.length == 16) {
            System.arraycopy(key, 0, masterKey, 0, key.length);
        } else {
            throw new IllegalArgumentException(
                    "Key length must be 16 bytes");
        }
    }

    @Override
    public final void onCharacteristicNotify(final BluetoothGattCharacteristic characteristic) {

        // Get the received data.
        byte value[] = characteristic.getValue();

        if (value != null && value.length > 0) {

            if (characteristic == mBatteryCharacteristic) {

                // Update the battery level.
                int batteryLevel;
                synchronized (mBatteryMutex) {
                    batteryLevel = value[0] & 0xFF;
                    mBatteryLevel = batteryLevel;
                }

            } else if (characteristic == mRxCharacteristic) {
                // Update the frame buffer.
                switch (mPendingFrameCount) {
                case 0:
                    if (value.length <= 2 || value[0] != (byte)0x05) {

                        // Invalid.
                        return;
                    }

                    // Calculate the pending frames.
                    int frameLength = (value[1] & 0xFF) << 8;
                    frameLength |= (value[2] & 0xFF);
                    frameLength += 5;
                    mLastFrameLength = frameLength % 20;
                    if (mLastFrameLength == 0) {
                        mLastFrameLength = 20;
                    }
                    mPendingFrameCount = frameLength / 20;
                    if (mLastFrameLength != 20)
                    {
                        mPendingFrameCount++;
                    }

                    // Update the frame buffer.
                    mFrameBuffer.reset();
                    try {
                        mFrameBuffer.write(value);
                    } catch (final IOException exception) {
                    }

                    // Check if this is the last pending frame.
                    if (mPendingFrameCount == 1) {

                        // Data frame has been received.
                        mPendingFrameCount = 0;
                    } else {
                        if (mPendingFrameCount > 1) {

                            // More data.
                            mPendingFrameCount--;
                        }

                        // Receive more data.
                        return;
                    }
                    break;

                case 1:
                    mPendingFrameCount = 0;
                    if (value.length != mLastFrameLength) {

                        // Invalid.
                        return;
                    }

                    try {
                        mFrameBuffer.write(value);
                    } catch (final IOException exception) {
                    }
                    break;

                default:
                    if (mPendingFrameCount > 1) {
                        if (value.length == 20) {
                            mPendingFrameCount--;

                            try {
                                mFrameBuffer.write(value);
                            } catch (final IOException exception) {
                            }

                            // Receive more data.
                            return;
                        } else {
                            mPendingFrameCount = 0;
                        }
                    }

                    // Invalid.
                    return;
                }

                // Parse the data frame.
                byte[] frame = null;
                byte data[] = mFrameBuffer.toByteArray();
                if (data != null && data.length >= 6) {
                    byte checksum = BluetoothCardTerminal.computeChecksum(
                            1, data.length - 3, data);
                    if (checksum == data[data.length - 2]) {
                        if (mAuthenticated) {

                            // Encrypted.
                            int resultLength = data.length - 3 - 2;
                            if (resultLength >= 16) {

                                // Decrypt the data frame.
                                byte[] result = new byte[resultLength];
                                try {
                                    AesCipher.decrypt(
                                            mSessionKey, data, 3,
                                            result.length, result, 0);
                                } catch (GeneralSecurityException exception) {

                                    // Invalid.
                                    return;
                                }
                                int realFrameLength =
                                        ((result[1] & 0xFF) << 8 | result[2] & 0xFF) + 7;
                                resultLength = realFrameLength < result.length
                                        ? realFrameLength : result.length;
                                frame = new byte[resultLength];
                                System.arraycopy(
                                        result, 0, frame, 0, frame.length);
                            }
                        } else {

                            // Not Encrypted.
                            int resultLength = data.length - 3 - 2;
                            byte[] result = new byte[resultLength];
                            System.arraycopy(
                                    data, 3, result, 0, result.length);
                            frame = result;
                        }
                        if (frame != null && frame.length >= 7) {
                            checksum = BluetoothCardTerminal.computeChecksum(
                                    0, 6, frame);
                            if (frame.length - 7 > 0) {
                                checksum ^= BluetoothCardTerminal.computeChecksum(
                                        7,
                                        frame.length - 7,
                                        frame);
                            }
                            if (checksum != frame[6]) {

                                // Invalid.
                                frame = null;
                            }
                        } else {

                            // Invalid.
                            frame = null;
                        }
                    }
                }

                if (frame != null) {

                    // Process the response frame.
                    switch (frame[0]) {

                    case 0x52:
                        break;

                    case 0x50:
                        // Get the card status.
                        int oldState;
                        int newState;
                        synchronized (this.stateHolder) {

                            // Get the state.
                            oldState = this.stateHolder.state;

                            // Update the state.
                            int cardStatus = frame[5];
                            if (cardStatus == 2) {
                                this.stateHolder.state = 1;
                            } else if (cardStatus == 3 && oldState <= 1) {
                                this.stateHolder.state = 2;
                            }

                            // Get the new state.
                            newState = this.stateHolder.state;
                        }

                        // Call the callback method to notify the state changed.
                        onCardPresenceChanged(oldState, newState);
                        break;

                    default:

                        // Call the callback method to notify the data received.
                        onDataReceived(frame);
                        break;
                    }
                }
            }
        }
    }

}
