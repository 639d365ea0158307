package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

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

import lombok.SneakyThrows;

import app.card.PpsParameters;

/**
 * Bluetooth LE reader that communicates over GATT (Generic Attribute Profile).
 */
public class GattApduReader
extends BluetoothCardTerminal {

    public final static UUID SERVICE_UUID = UUID.fromString("");
    public final static UUID WRITE_CHAR_UUID = UUID.fromString("");
    public final static UUID NOTIFY_CHAR_UUID = UUID.fromString("");

    public final static UUID[] SERVICE_UUIDS = new UUID[]{ SERVICE_UUID };
    public final BluetoothCardTerminal[] slots = new BluetoothCardTerminal[2];

    public byte sequenceNumber = 0;

    public BluetoothGattCharacteristic writeCharacteristic = null;
    public BluetoothGattCharacteristic notifyCharacteristic = null;

    public byte frameSequence = 0;
    public boolean authenticated = false;
    public boolean useExtendedApdu = false;
    public boolean secureChannel = false;
    public boolean extendedVersion = false;

    public final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    public final byte[] key = {};
    public final byte[] sessionKey = new byte[16];

    public GattApduReader(BluetoothTerminalManager manager, BluetoothDevice device, String name) {
        super(manager, device, name);
    }

    @Override
    public byte[] readAtr(long timeout) throws InterruptedException, CardException2 {
        return null;
    }

    @Override
    public byte[] transmitRaw(int opcode, byte[] bytes, int length, long timeoutMillis) {
        byte[] bytes2;
        switch (opcode) {
            case 3500: {
                bytes2 = transmitRaw(bytes, length, timeoutMillis);
                break;
            }
            case 4000: {
                byte[] command = buildCommand((byte) 68, this.sequenceNumber++, bytes, length);
                byte[] response = this.transceiveBin((byte) 84, timeoutMillis, command);
                bytes2 = new byte[response.length - 5];
                if (bytes2.length <= 0) break;
                System.arraycopy(response, 4, bytes2, 0, bytes2.length);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid control code: " + opcode);
            }
        }
        return bytes2;
    }

    @Override
    public int queryStatus(int flags, long timeoutMillis) throws InterruptedException, CardException2 {
        return 0;
    }

    @Override
    public byte[] transmitApdu(byte[] commandApdu, int length, long timeoutMillis) throws CardException2 {
        return null;
    }

    public final void requestStatus(long timeoutMillis) throws CardException2 {
        byte[] command = buildCommand((byte) -127, this.sequenceNumber++, null, 0);
        byte[] response = this.transceiveBin((byte) -111, timeoutMillis, command);

        if (response.length < 6) {
            throw new CardException2("Response length is too short");
        }

        int error = response[4] & 255;
        if (error != 0) {
            throw new CardException2(error, 18);
        }
    }

    public final byte[] readStatusData(byte subCommand, long timeoutMillis) throws CardException2 {
        byte[] command = buildCommand((byte) -96, this.sequenceNumber++, new byte[]{1}, 1);
        byte[] response = this.transceiveBin((byte) -80, timeoutMillis, command);

        if (response.length < 7) {
            throw new CardException2("Response length is too short");
        }

        int error = response[5] & 255;
        if (error != 0) {
            throw new CardException2(error, 18);
        }

        byte[] statusData = new byte[response.length - 7];
        if (statusData.length <= 0) {
            throw new CardException2('\0', 3);
        }

        System.arraycopy(response, 6, statusData, 0, statusData.length);
        return statusData;
    }

    @Override
    public void sendData(byte[] data) {
        if (data == null) {
            System.arraycopy(new byte[]{}, 0, this.key, 0, 16);
        } else {
            if (data.length != 16) {
                throw new IllegalArgumentException("Key length must be 16 bytes");
            }
            System.arraycopy(data, 0, this.key, 0, data.length);
        }
    }

    @Override
    public synchronized void disconnect() {
        getName();
        if (getConnectionState() == 2) {
            BluetoothGattCharacteristic characteristic = notifyCharacteristic;
            if (characteristic != null) {
                try {
                    setNotification(characteristic, false, 5000L);
                } catch (CardException2 e) {
                    e.getMessage();
                } catch (InterruptedException e) {
                } catch (TimeoutException e) {
                }
            }
        }
        super.disconnect();
    }

    @Override
    public final int getProtocolType() {
        return 2;
    }

    @Override
    public void waitForConnect(long timeoutMillis) throws InterruptedException, TimeoutException, CardException2 {

        if (getConnectionState() == 0) {
            writeCharacteristic = null;
            notifyCharacteristic = null;

            sequenceNumber = 0;
            synchronized (receiveBuffer) {
                receiveBuffer.reset();
            }

            frameSequence = 0;
            authenticated = false;

            useExtendedApdu = false;
            secureChannel = false;
            extendedVersion = false;

            for (BluetoothCardTerminal slot : slots) {
                synchronized (slot.stateHolder) {
                    slot.stateHolder.state = 0;
                }
            }

            connectGatt(timeoutMillis);
            discoverServices(timeoutMillis);

            BluetoothGatt gatt = this.gatt;
            List<BluetoothGattService> services = (gatt != null) ? gatt.getServices() : null;
            if (services != null) {
                for (BluetoothGattService service : services) {
                    UUID uuid = service.getUuid();
                    if (uuid == null || !uuid.equals(SERVICE_UUID)) {
                        continue;
                    }
                    writeCharacteristic = service.getCharacteristic(WRITE_CHAR_UUID);
                    notifyCharacteristic = service.getCharacteristic(NOTIFY_CHAR_UUID);
                }
            }

            if (writeCharacteristic == null || notifyCharacteristic == null) {
                throw new CardException2('\0', 4);
            }

            setNotification(notifyCharacteristic, true, timeoutMillis);

            byte[] response = transmitRaw(new byte[]{}, 5, timeoutMillis);

            String modelName = "";
            if (response.length > 5) {
                try {
                    modelName = new String(response, 5, response.length - 5, "US-ASCII");
                } catch (UnsupportedEncodingException e2) {
                }
            }

            // Firmware version "major.minor.build" taken from the digits of the reply
            int partIndex = 0;
            String[] parts = {"", "", ""};
            for (int i = 0; i < modelName.length(); ++i) {
                char ch = modelName.charAt(i);
                if (partIndex >= parts.length) {
                    continue;
                }
                if (ch == '.') {
                    ++partIndex;
                    continue;
                }
                if (ch >= '0' && ch <= '9') {
                    parts[partIndex] = parts[partIndex] + ch;
                    continue;
                }
                for (int j = 0; j < parts.length; ++j) {
                    parts[j] = "";
                }
                partIndex = 0;
            }

            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int build = Integer.parseInt(parts[2]);

            useExtendedApdu = major > 1 || major == 1 && minor >= 6;
            secureChannel = major > 1;
            extendedVersion = major > 2 || major == 2 && (minor > 2 || minor == 2 && build >= 11);
        }

        if (!authenticated) {
            if (secureChannel) {
                byte[] masterKey = this.key;
                byte[] sessionKey = this.sessionKey;

                byte[] challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);

                byte[] authRequest = new byte[17];
                authRequest[0] = 1;
                try {
                    AesCipher.encrypt(masterKey, challenge, 0, 16, authRequest, 1);
                } catch (GeneralSecurityException e) {
                    throw new CardException2('\0', 22);
                }

                byte[] command4 = buildCommand((byte) 96, this.sequenceNumber++, authRequest, 17);
                byte[] response3 = this.transceiveBin((byte) 112, timeoutMillis, command4);

                if (response3.length < 37) {
                    throw new CardException2('\0', 22);
                }

                byte[] responseData = new byte[32];
                try {
                    AesCipher.decrypt(masterKey, response3, 4, responseData.length, responseData, 0);
                } catch (GeneralSecurityException e) {
                    throw new CardException2('\0', 22);
                }

                byte[] rotatedChallenge = new byte[16];
                System.arraycopy(responseData, 1, rotatedChallenge, 0, rotatedChallenge.length - 1);
                rotatedChallenge[rotatedChallenge.length - 1] = responseData[0];

                if (!Arrays.equals(challenge, rotatedChallenge)) {
                    throw new CardException2('\0', 22);
                }

                authRequest[0] = 2;
                try {
                    AesCipher.encrypt(masterKey, responseData, 16, 16, authRequest, 1);
                } catch (GeneralSecurityException e) {
                    throw new CardException2('\0', 22);
                }

                byte[] command6 = buildCommand((byte) 96, this.sequenceNumber++, authRequest, 17);
                byte[] response5 = this.transceiveBin((byte) 112, timeoutMillis, command6);

                if (response5.length < 6) {
                    throw new CardException2('\0', 22);
                }

                if (response5[4] != (byte) -86) {
                    throw new CardException2('\0', 22);
                }

                sessionKey[0] = (byte) (responseData[1] ^ responseData[5]);
                sessionKey[1] = (byte) (responseData[2] ^ responseData[6]);
                sessionKey[2] = (byte) (responseData[3] ^ responseData[7]);
                sessionKey[3] = (byte) (responseData[4] ^ responseData[8]);
                sessionKey[4] = (byte) (responseData[16] ^ responseData[20]);
                sessionKey[5] = (byte) (responseData[17] ^ responseData[21]);
                sessionKey[6] = (byte) (responseData[18] ^ responseData[22]);
                sessionKey[7] = (byte) (responseData[19] ^ responseData[23]);
                sessionKey[8] = (byte) (responseData[9] ^ responseData[13]);
                sessionKey[9] = (byte) (responseData[10] ^ responseData[14]);
                sessionKey[10] = (byte) (responseData[11] ^ responseData[15]);
                sessionKey[11] = (byte) (responseData[12] ^ responseData[0]);
                sessionKey[12] = (byte) (responseData[24] ^ responseData[28]);
                sessionKey[13] = (byte) (responseData[25] ^ responseData[29]);
                sessionKey[14] = (byte) (responseData[26] ^ responseData[30]);
                sessionKey[15] = (byte) (responseData[27] ^ responseData[31]);

                authenticated = true;

            } else {
                authenticated = true;
            }

            if (extendedVersion) {
                transmitRaw(new byte[]{}, 5, timeoutMillis);
                updateSlotStatus(timeoutMillis);
            } else {
                for (BluetoothCardTerminal slot : slots) {
                    synchronized (slot.stateHolder) {
                        slot.stateHolder.state = 2;
                    }
                }
            }
        }
    }

    @Override
    public final void onCharacteristicNotify(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (value != null && value.length > 0) {
            characteristic.getUuid().toString();
            if (characteristic == notifyCharacteristic) {
                value = this.extractFrame(value);
                while (value != null) {
                    if (value[4] == 5) {
                        if (value.length > 7 && value[5] == 80) {
                            for (int i = 0; i < slots.length; ++i) {
                                BluetoothCardTerminal slot;
                                int oldState;
                                int newState;
                                synchronized (slots[i].stateHolder) {
                                    slot = slots[i];
                                    ProtocolState holder = slot.stateHolder;
                                    oldState = holder.state;
                                    if ((1 << i * 2 & value[6]) != 0) {
                                        if (oldState <= 1) {
                                            holder.state = 2;
                                        }
                                    } else {
                                        holder.state = 1;
                                    }
                                    newState = holder.state;
                                }
                                slot.onCardPresenceChanged(oldState, newState);
                            }
                        }
                    } else {
                        onDataReceived(value);
                    }
                    value = this.extractFrame(null);
                }
            }
        }
    }

    public final byte[] extractFrame(byte[] bytes) {
        synchronized (receiveBuffer) {
            if (bytes != null && bytes.length > 0) {
                try {
                    receiveBuffer.write(bytes);
                } catch (IOException e) {
                }
            }

            if (receiveBuffer.size() < 3) {
                return null;
            }
            byte[] array = receiveBuffer.toByteArray();

            int startIndex = -1;
            for (int i = 0; i < array.length; ++i) {
                if (array[i] != 2) {
                    continue;
                }
                startIndex = i;
                break;
            }
            if (startIndex < 0) {
                receiveBuffer.reset();
                return null;
            }

            // wait until the two length bytes after the start byte have arrived
            if (array.length < startIndex + 3) {
                return null;
            }

            int expectedLength = (array[startIndex + 1] & 255) << 8 | array[startIndex + 2] & 255;
            expectedLength += 6;
            if (array.length < startIndex + expectedLength) {
                return null;
            }

            byte[] result = new byte[expectedLength];
            System.arraycopy(array, startIndex, result, 0, expectedLength);

            int remainingLength = array.length - (startIndex + expectedLength);
            if (remainingLength <= 0) {
                receiveBuffer.reset();
            } else {
                byte[] remainingBytes = new byte[remainingLength];
                System.arraycopy(array, startIndex + expectedLength, remainingBytes, 0, remainingBytes.length);
                receiveBuffer.reset();
                try {
                    receiveBuffer.write(remainingBytes);
                } catch (IOException e) {
                }
            }
            return result;
        }
    }

    @SneakyThrows
    public final byte[] transceiveBin(byte responseType, long timeoutMillis, byte[] command) {
        if (getConnectionState() != 2) {
            throw new CardException2('\0', 14);
        }
        if (writeCharacteristic == null || notifyCharacteristic == null) {
            throw new CardException2('\0', 4);
        }

        byte[] payload;
        int frameType;
        if (this.secureChannel && this.authenticated) {
            try {
                payload = AesCipher.encrypt(this.sessionKey, command);
            } catch (GeneralSecurityException e) {
                throw new CardException2("Command encryption failed");
            }
            frameType = 1;
        } else {
            payload = command;
            frameType = 0;
        }
        byte[] frame = buildFrame(this.frameSequence, (byte) frameType, payload);
        if (++this.frameSequence < 0) {
            this.frameSequence = 0;
        }

        // state 1: send the frame, 2: wait for the acknowledgement,
        // 3: wait for the response, 4: check and return the response
        int state = 1;
        int timeoutRetryCount = 10;
        byte[] frame2 = null;
        while (true) {
            boolean sendNak = false;
            switch (state) {
                case 1: {
                    clearReceiveQueue();
                    synchronized (this.receiveBuffer) {
                        this.receiveBuffer.reset();
                    }
                    writeChunked(this.writeCharacteristic, frame);
                    state = 2;
                    break;
                }
                case 2: {
                    boolean timedOut = false;
                    try {
                        frame2 = receiveData(3000L);
                    } catch (TimeoutException e) {
                        if (--timeoutRetryCount < 0) {
                            throw e;
                        }
                        timedOut = true;
                    }
                    if (timedOut) {
                        sendNak = true;
                        break;
                    }
                    if (frame2 == null) {
                        break;
                    }
                    if (frame2.length < 6 || BluetoothCardTerminal.computeChecksum(1, frame2.length - 2, frame2) != frame2[frame2.length - 1]) {
                        if (--timeoutRetryCount < 0) {
                            throw new CardException2("Frame length or checksum is incorrect");
                        }
                        sendNak = true;
                        break;
                    }
                    byte type = frame2[4];
                    if (type == 2) {
                        if (frame2[3] == frame[3]) {
                            timeoutRetryCount = (int) (timeoutMillis / 3000L + 1L);
                            state = 3;
                        } else {
                            if (--timeoutRetryCount < 0) {
                                throw new CardException2("Invalid sequence number: " + (int) frame2[3] + " (" + (int) frame[3] + ")");
                            }
                            state = 1;
                        }
                    } else if (type == 3) {
                        if (--timeoutRetryCount < 0) {
                            throw new CardException2("Invalid frame type: " + (int) frame2[4]);
                        }
                        byte sequence = frame2[3];
                        if (sequence != frame[3]) {
                            this.frameSequence = sequence;
                            frame = buildFrame(sequence, (byte) frameType, payload);
                            if (++this.frameSequence < 0) {
                                this.frameSequence = 0;
                            }
                        }
                        state = 1;
                    } else if (type != 0 && type != 1) {
                        if (--timeoutRetryCount < 0) {
                            throw new CardException2("Invalid frame type: " + (int) frame2[4]);
                        }
                        state = 1;
                    } else if (frame2[3] == frame[3]) {
                        state = 4;
                    } else {
                        if (--timeoutRetryCount < 0) {
                            throw new CardException2("Invalid sequence number: " + (int) frame2[3] + " (" + (int) frame[3] + ")");
                        }
                        state = 1;
                    }
                    break;
                }
                case 3: {
                    boolean timedOut = false;
                    try {
                        frame2 = receiveData(3000L);
                    } catch (TimeoutException e) {
                        if (--timeoutRetryCount < 0) {
                            throw e;
                        }
                        timedOut = true;
                    }
                    if (timedOut) {
                        sendNak = true;
                        break;
                    }
                    if (frame2 == null) {
                        break;
                    }
                    if (frame2.length < 6 || BluetoothCardTerminal.computeChecksum(1, frame2.length - 2, frame2) != frame2[frame2.length - 1]) {
                        if (--timeoutRetryCount < 0) {
                            throw new CardException2("Frame length or checksum is incorrect");
                        }
                        sendNak = true;
                        break;
                    }
                    if (frame2[3] != frame[3]) {
                        if (--timeoutRetryCount < 0) {
                            throw new CardException2("Invalid sequence number: " + (int) frame2[3] + " (" + (int) frame[3] + ")");
                        }
                    } else if (frame2[4] != 0 && frame2[4] != 1) {
                        if (--timeoutRetryCount < 0) {
                            throw new CardException2("Invalid frame type: " + (int) frame2[4]);
                        }
                    } else {
                        state = 4;
                    }
                    break;
                }
                default: {
                    if (frame2 == null) {
                        throw new CardException2("Response frame is null");
                    }
                    byte[] response;
                    if (frame2[4] == 1) {
                        int i = frame2.length - 6;
                        if (i < 16) {
                            throw new CardException2("Response length is incorrect");
                        }
                        byte[] decrypted = new byte[i];
                        try {
                            AesCipher.decrypt(this.sessionKey, frame2, 5, i, decrypted, 0);
                        } catch (GeneralSecurityException e2) {
                            throw new CardException2("Response decryption failed");
                        }
                        int responseLength = ((decrypted[2] & 255) << 8 | decrypted[3] & 255) + 5;
                        if (responseLength < i) {
                            i = responseLength;
                        }
                        response = new byte[i];
                        System.arraycopy(decrypted, 0, response, 0, i);
                    } else {
                        int i = frame2.length - 6;
                        response = new byte[i];
                        System.arraycopy(frame2, 5, response, 0, i);
                    }
                    if (response.length < 5 || BluetoothCardTerminal.computeChecksum(0, response.length - 1, response) != response[response.length - 1]) {
                        throw new CardException2("Response length or checksum is incorrect");
                    }
                    if (response[0] != responseType) {
                        throw new CardException2("Unexpected message type: " + (int) response[0] + " (" + (int) responseType + ")");
                    }
                    return response;
                }
            }
            if (sendNak) {
                clearReceiveQueue();
                synchronized (this.receiveBuffer) {
                    this.receiveBuffer.reset();
                }
                byte[] command4 = buildFrame(frame[3], (byte) 3, null);
                writeChunked(this.writeCharacteristic, command4);
            }
        }
    }

    public final AtrData transceiveApdu(AtrData command, long timeoutMS) throws CardException2 {
        byte[] bytes = new byte[2 + command.length];
        bytes[0] = 1;
        bytes[1] = command.checksum;
        if (command.data != null && command.length > 0) {
            System.arraycopy(command.data, command.offset, bytes, 2, command.length);
        }
        byte[] command2 = buildCommand((byte) -92, this.sequenceNumber++, bytes, bytes.length);
        byte[] response = this.transceiveBin((byte) -76, timeoutMS, command2);
        if (response.length < 7) {
            throw new CardException2("Response length is too short");
        }
        int n = response[5] & 255;
        if (n != 0) {
            throw new CardException2(n, 18);
        }
        if (response.length < 8) {
            throw new CardException2("Response length is too short");
        }
        AtrData response2 = new AtrData();
        response2.checksum = response[6];
        response2.length = response.length - 8;
        response2.data = new byte[response2.length];
        if (response2.length > 0) {
            System.arraycopy(response, 7, response2.data, 0, response2.length);
        }
        return response2;
    }

    public final AtrData transceiveCompact(AtrData request, long timeoutMillis) throws CardException2 {
        byte[] data = new byte[1 + request.length];
        data[0] = request.checksum;

        if (request.data != null && request.length > 0) {
            System.arraycopy(request.data, request.offset, data, 1, request.length);
        }

        byte[] command = buildCommand((byte) 131, this.sequenceNumber++, data, data.length);
        byte[] response = this.transceiveBin((byte) -109, timeoutMillis, command);
        if (response.length < 6) {
            throw new CardException2("Response length is too short");
        }

        int statusCode = response[4] & 255;
        if (statusCode != 0) {
            throw new CardException2(statusCode, 18);
        }

        if (response.length < 7) {
            throw new CardException2("Response length is too short");
        }

        AtrData result = new AtrData();
        result.checksum = response[5];
        result.length = response.length - 7;
        result.data = new byte[result.length];
        if (result.length > 0) {
            System.arraycopy(response, 6, result.data, 0, result.length);
        }
        return result;
    }

    public final void sendByteCommand(byte commandType, long timeoutMillis) throws CardException2 {
        byte[] data = new byte[]{(byte) 1};
        byte[] command = buildCommand((byte) 161, this.sequenceNumber++, data, data.length);
        byte[] response = this.transceiveBin((byte) -79, timeoutMillis, command);

        if (response.length < 7) {
            throw new CardException2("Response length is too short");
        }

        int statusCode = response[5] & 255;
        if (statusCode != 0) {
            throw new CardException2(statusCode, 18);
        }
    }

    public final void setProtocolParameters(AtrParser parser, long timeoutMillis) throws CardException2 {
        byte[] parameters = new byte[5];
        int selectedProtocol = parser.waitIndex;
        PpsParameters config = parser.protocolState;

        parameters[0] = 1;
        parameters[1] = (byte) (config.clockIndex << 4 | config.bitRateIndex);

        if (selectedProtocol == 1) {
            Counter pps = parser.ppsParams;
            parameters[2] = 0;
            parameters[3] = (byte) parser.guardTime;
            parameters[4] = (byte) pps.value;
        } else if (selectedProtocol == 2) {
            T1Params t1 = parser.t1Params;
            parameters[2] = 1;
            parameters[3] = (byte) parser.guardTime;
            parameters[4] = (byte) (t1.bwi << 4 | t1.cwi);
        } else {
            throw new IllegalArgumentException("Invalid selected protocol");
        }

        byte[] command = buildCommand((byte) 163, this.sequenceNumber++, parameters, parameters.length);
        byte[] response = this.transceiveBin((byte) -77, timeoutMillis, command);

        if (response.length < 7) {
            throw new CardException2("Response length is too short");
        }

        int statusCode = response[5] & 255;
        if (statusCode != 0) {
            throw new CardException2(statusCode, 18);
        }
    }

    public final byte[] readBlock(byte blockNumber, byte option, int length, long timeoutMillis) throws CardException2 {
        byte[] header = new byte[]{blockNumber, option, 0, 0, 0, (byte) (length & 255)};
        byte[] command = buildCommand((byte) -128, this.sequenceNumber++, header, header.length);
        byte[] response = this.transceiveBin((byte) -112, timeoutMillis, command);

        if (response.length < 6) {
            throw new CardException2("Response length is too short");
        }

        int statusCode = response[4] & 255;
        if (statusCode != 0) {
            throw new CardException2(statusCode, 18);
        }

        byte[] data = new byte[response.length - 6];
        if (data.length <= 0) {
            throw new CardException2('\0', 3);
        }

        System.arraycopy(response, 5, data, 0, data.length);
        return data;
    }

    public static byte[] buildFrame(byte sequence, byte type, byte[] data) {
        int dataLength = (data != null && data.length > 0) ? data.length : 0;
        byte[] frame = new byte[6 + dataLength];

        frame[0] = 2;
        frame[1] = (byte) ((dataLength >> 8) & 255);
        frame[2] = (byte) (dataLength & 255);
        frame[3] = sequence;
        frame[4] = type;

        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, frame, 5, data.length);
        }

        frame[frame.length - 1] = BluetoothCardTerminal.computeChecksum(1, dataLength + 4, frame);
        return frame;
    }

    public static byte[] buildCommand(byte commandType, byte sequenceNumber, byte[] data, int dataLength) {
        byte[] command = new byte[data != null && dataLength > 0 ? 5 + dataLength : 5];

        command[0] = commandType;
        command[1] = sequenceNumber;
        command[2] = (byte) ((dataLength >> 8) & 255);
        command[3] = (byte) (dataLength & 255);

        if (data != null && dataLength > 0) {
            System.arraycopy(data, 0, command, 4, dataLength);
        }

        command[command.length - 1] = BluetoothCardTerminal.computeChecksum(0, command.length - 1, command);
        return command;
    }

    public final byte[] transmitChunked(byte[] data, int length, long timeOut) throws CardException2 {
        byte[] response;
        if (this.useExtendedApdu) {
            int p2;
            byte p1;
            if (length > 261) {
                p2 = 261;
                p1 = 1;
            } else {
                p2 = length;
                p1 = 0;
            }

            AtrData atrCmd = new AtrData();
            atrCmd.data = data;
            atrCmd.offset = 0;
            atrCmd.length = p2;
            atrCmd.checksum = p1;

            AtrData response2 = this.transceiveApdu(atrCmd, timeOut);
            int remainingLength = length - p2;
            int offset = p2;

            while (remainingLength > 0) {
                if (remainingLength > 261) {
                    p2 = 261;
                    p1 = 3;
                } else {
                    p2 = remainingLength;
                    p1 = 2;
                }

                atrCmd.offset = offset;
                atrCmd.length = p2;
                atrCmd.checksum = p1;

                response2 = this.transceiveApdu(atrCmd, timeOut);
                remainingLength -= p2;
                offset += p2;
            }

            atrCmd.data = null;
            atrCmd.offset = 0;
            atrCmd.length = 0;
            atrCmd.checksum = 16;

            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            p1 = 0;

            while (p1 == 0) {
                if (response2.data != null && response2.length > 0) {
                    try {
                        outputBuffer.write(response2.data);
                    } catch (IOException e) {
                    }
                }

                switch (response2.checksum) {
                    case 0:
                    case 2:
                        p1 = 1;
                        break;

                    case 1:
                    case 3:
                    case 16:
                        response2 = this.transceiveApdu(atrCmd, timeOut);
                        break;

                    default: {
                        p1 = 1;
                    }
                }
            }

            response = outputBuffer.toByteArray();
        } else {
            int actualLength = length + 1;
            byte[] buffer = new byte[actualLength];
            buffer[0] = 1;
            System.arraycopy(data, 0, buffer, 1, length);

            byte[] command = buildCommand((byte) -94, this.sequenceNumber++, buffer, actualLength);
            byte[] apduResponse = this.transceiveBin((byte) -78, timeOut, command);

            if (apduResponse.length < 7) {
                throw new CardException2("Response length is too short");
            }

            int errorCode = apduResponse[5] & 0xFF;
            if (errorCode != 0) {
                throw new CardException2(errorCode, 18);
            }

            byte[] outputBuffer = new byte[apduResponse.length - 7];
            if (outputBuffer.length > 0) {
                System.arraycopy(apduResponse, 6, outputBuffer, 0, outputBuffer.length);
            }

            response = outputBuffer;
        }

        return response;
    }

    public final byte[] transmitChunkedCompact(byte[] data, int length, long timeOut) throws CardException2 {
        byte[] response;
        if (this.useExtendedApdu) {
            int cmdP2;
            byte cmdP1;
            if (length > 261) {
                cmdP2 = 261;
                cmdP1 = 1;
            } else {
                cmdP2 = length;
                cmdP1 = 0;
            }

            AtrData atrCmd = new AtrData();
            atrCmd.data = data;
            atrCmd.offset = 0;
            atrCmd.length = cmdP2;
            atrCmd.checksum = cmdP1;

            AtrData response2 = this.transceiveCompact(atrCmd, timeOut);
            int remainingLength = length - cmdP2;
            int offset = cmdP2;

            while (remainingLength > 0) {
                if (remainingLength > 261) {
                    cmdP2 = 261;
                    cmdP1 = 3;
                } else {
                    cmdP2 = remainingLength;
                    cmdP1 = 2;
                }

                atrCmd.offset = offset;
                atrCmd.length = cmdP2;
                atrCmd.checksum = cmdP1;

                response2 = this.transceiveCompact(atrCmd, timeOut);
                remainingLength -= cmdP2;
                offset += cmdP2;
            }

            atrCmd.data = null;
            atrCmd.offset = 0;
            atrCmd.length = 0;
            atrCmd.checksum = 16;

            ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
            boolean responseComplete = false;

            while (!responseComplete) {
                if (response2.data != null && response2.length > 0) {
                    try {
                        outputBuffer.write(response2.data);
                    } catch (IOException e) {
                    }
                }

                switch (response2.checksum) {
                    case 0:
                    case 2:
                        responseComplete = true;
                        break;

                    case 1:
                    case 3:
                    case 16:
                        response2 = this.transceiveCompact(atrCmd, timeOut);
                        break;

                    default: {
                        responseComplete = true;
                    }
                }
            }

            response = outputBuffer.toByteArray();
        } else {
            byte[] sequenceCmd = buildCommand((byte) -126, this.sequenceNumber++, data, length);
            byte[] atrResponse = this.transceiveBin((byte) -110, timeOut, sequenceCmd);

            if (atrResponse.length < 6) {
                throw new CardException2("Response length is too short");
            }

            int errorCode = atrResponse[4] & 0xFF;
            if (errorCode != 0) {
                throw new CardException2(errorCode, 18);
            }

            byte[] outputBuffer = new byte[atrResponse.length - 6];
            if (outputBuffer.length > 0) {
                System.arraycopy(atrResponse, 5, outputBuffer, 0, outputBuffer.length);
            }

            response = outputBuffer;
        }

        return response;
    }

    public final byte[] transmitRaw(byte[] data, int length, long timeOut) {
        byte[] command = buildCommand((byte) -64, this.sequenceNumber++, data, length);
        byte[] response = this.transceiveBin((byte) -48, timeOut, command);

        byte[] resultBuffer = new byte[response.length - 5];
        if (resultBuffer.length > 0) {
            System.arraycopy(response, 4, resultBuffer, 0, resultBuffer.length);
        }

        return resultBuffer;
    }

    public final void updateSlotStatus(long readTimeout)
            throws CardException2 {
        for (int i = 0; i < this.slots.length; ++i) {
            byte[] data = new byte[]{i == 0 ? (byte) 1 : 0};
            byte[] command = buildCommand((byte) -63, this.sequenceNumber++, data, data.length);
            byte[] response = this.transceiveBin((byte) -47, readTimeout, command);
            if (response.length < 6) {
                throw new CardException2("Response length is too short");
            }
            int status = response[4] & 255;
            synchronized (slots[i].stateHolder) {
                switch (status) {
                    case 0:
                    case 1: {
                        if (this.slots[i].stateHolder.state > 1) break;
                        this.slots[i].stateHolder.state = 2;
                        break;
                    }
                    case 2: {
                        this.slots[i].stateHolder.state = 1;
                        break;
                    }
                    default: {
                        this.slots[i].stateHolder.state = 0;
                        break;
                    }
                }
            }
        }
    }
}
