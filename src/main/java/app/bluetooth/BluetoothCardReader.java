/*
 * Drives a smart-card reader over Bluetooth LE GATT. Commands are written to one characteristic
 * and replies come back in fragments on another. waitForConnect(long) finds the reader's services, sets the
 * feature flags from the firmware version and runs a handshake with authKey that fills sessionKey.
 * After that, sendCommandAndReceive encrypts each outgoing frame and
 * onCharacteristicNotify(BluetoothGattCharacteristic) decrypts incoming frames with id 34. ATR, protocol selection,
 * APDU, control and card-state exchanges all go through buildFrame and sendCommandAndReceive,
 * while device info and battery level are read straight from characteristics. The notification
 * handler shares the reassembly fields, the battery cache under batteryLock and this.stateHolder.state under
 * a lock on this.stateHolder with the request methods.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;


import com.obvario.smartcardio.BluetoothTerminalManager;
import com.obvario.smartcardio.BluetoothCardTerminal;

import crypto.AesCipher;

import app.card.PpsParameters;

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

public final class BluetoothCardReader extends BluetoothCardTerminal {
    /**
     * waitForConnect(long) compares each discovered service with the three service UUIDs here and looks up each
     * characteristic UUID only inside the service it is listed under, so a matching characteristic
     * under another service is not picked up.
     */
    public static final UUID MAIN_SERVICE_UUID       = UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID MAIN_CHAR_1_UUID        = UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID MAIN_CHAR_2_UUID        = UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID MAIN_CHAR_3_UUID        = UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID MAIN_CHAR_4_UUID        = UUID.fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID BATTERY_SERVICE_UUID    = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID BATTERY_LEVEL_UUID      = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID SECURITY_SERVICE_UUID   = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID SECURITY_CHAR_2_UUID    = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID SECURITY_CHAR_1_UUID    = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    public static final UUID SECURITY_CHAR_3_UUID    = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Lists only the security service, not the main or battery service.
     */
    public static final UUID[] SUPPORTED_SERVICE_UUIDS = { SECURITY_SERVICE_UUID };

    /**
     * Read on request by readString(int, long); infoChar3 is also read once in waitForConnect(long) for the firmware
     * version string that sets the feature flags, and it is the only one of the four that waitForConnect(long)
     * requires.
     */
    public BluetoothGattCharacteristic infoChar1;
    public BluetoothGattCharacteristic infoChar2;
    public BluetoothGattCharacteristic infoChar3;
    public BluetoothGattCharacteristic infoChar4;
    public BluetoothGattCharacteristic batteryCharacteristic;
    /**
     * authWriteChar receives every outgoing frame, authResponseChar delivers reply fragments and
     * authEventChar delivers messages with first byte 80 that update this.stateHolder.state; waitForConnect(long) fails
     * if any of the three is missing.
     */
    public BluetoothGattCharacteristic authWriteChar;
    public BluetoothGattCharacteristic authResponseChar;
    public BluetoothGattCharacteristic authEventChar;

    /**
     * Reassembly state for authResponseChar, reset by waitForConnect(long) and otherwise written only by
     * onCharacteristicNotify(BluetoothGattCharacteristic): fragmentsRemaining counts fragments still expected, with 0
     * meaning the next value starts a new frame, and lastFragmentLength is the exact size the
     * final fragment must have.
     */
    public final ByteArrayOutputStream receivedBuffer = new ByteArrayOutputStream();
    public int fragmentsRemaining;
    public int lastFragmentLength;

    /**
     * Once true, sendCommandAndReceive encrypts frames with sessionKey, reply frames with id 34
     * are decrypted, and waitForConnect(long) skips the handshake.
     */
    public boolean authenticated;
    /**
     * Key for the handshake in waitForConnect(long); sendData(byte[]) overwrites it in place, and passing null
     * restores these sixteen 0xFF bytes.
     */
    public final byte[] authKey = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Filled by the handshake with the first 8 bytes of the reader's value followed by the first 8
     * bytes of the local random nonce.
     */
    public final byte[] sessionKey = new byte[16];

    /**
     * Battery cache shared between battery notifications and getBatteryStatus(long); both fields are read and
     * written under batteryLock so a level and its known flag change together.
     */
    public int batteryLevel;
    public boolean batteryKnown;
    public final Object batteryLock = new Object();

    /**
     * Set from the firmware version in waitForConnect(long): t1ProtocolSupported enables the protocol-select
     * exchange in queryStatus(int, long) and readAtr(long), and extendedApduSupported switches transmitApdu(byte[], int,
     * long) to chained chunks.
     */
    public boolean t1ProtocolSupported;
    public boolean extendedApduSupported;

    /**
     * preferredProtocols 3 has both bit 1 and bit 2 set, the two protocol bits queryStatus(int, long) can
     * choose from, so a caller may request either.
     */
    public BluetoothCardReader(BluetoothTerminalManager manager, BluetoothDevice device, String name) {
        super(manager, device, name);
        this.stateHolder.preferredProtocols = 3;
        this.stateHolder.state = 0;
        this.stateHolder.timeoutMs = 4800;
        this.stateHolder.maxFrameSize = 12903;
        this.stateHolder.baudRate = 600000;
    }

    // Frame layout: command id, little-endian length (data + checksum byte), data, checksum.
    public static byte[] buildFrame(byte commandId, byte[] data, int dataLength) {
        // With no data the frame is four bytes and the length field is 1, counting only the
        // checksum; for example command 112 gives 112, 1, 0 and then the checksum.
        if (data == null || dataLength <= 0) {
            byte[] frame = new byte[4];
            frame[0] = commandId;
            frame[1] = (byte)(1 & 255);
            frame[2] = (byte)((1 >> 8) & 255);
            frame[3] = BluetoothCardTerminal.computeChecksum(0, 3, frame);
            return frame;
        }
        // Worked example: dataLength 300 gives a 304-byte frame and len 301, stored as 45 then 1
        // (45 + 1 * 256 = 301).
        byte[] frame = new byte[dataLength + 4];
        frame[0] = commandId;
        int len = dataLength + 1;
        frame[1] = (byte)(len & 255);
        frame[2] = (byte)((len >> 8) & 255);
        // Only the first dataLength bytes of data are copied, so data must hold at least that many
        // or arraycopy throws; any bytes beyond dataLength are left out of the frame.
        System.arraycopy(data, 0, frame, 3, dataLength);
        // The last byte is the value BluetoothCardTerminal.a returns for every byte before it, header included;
        // onCharacteristicNotify(BluetoothGattCharacteristic) checks received frames with the same call.
        frame[frame.length - 1] = BluetoothCardTerminal.computeChecksum(0, frame.length - 1, frame);
        return frame;
    }

    @Override
    public final int queryStatus(int preferredProtocols, long timeout) throws InterruptedException, CardException2 {
        // The requested bits must overlap this.stateHolder.preferredProtocols, or no protocol can be chosen.
        if ((this.stateHolder.preferredProtocols & preferredProtocols) == 0) {
            throw new CardException2("Preferred protocols does not match with the terminal");
        }
        int selected;
        // Bit 2 wins when both the caller and this.parser.flags allow it; otherwise bit 1 must be set
        // on both sides. Example: preferredProtocols 3 with flags 1 selects 1, while
        // preferredProtocols 2 with flags 1 throws.
        if ((preferredProtocols & 2) != 0 && (this.parser.flags & 2) != 0) {
            selected = 2;
        } else if ((preferredProtocols & 1) == 0 || (this.parser.flags & 1) == 0) {
            throw new CardException2("Preferred protocols does not match with the card");
        } else {
            selected = 1;
        }
        // Only firmware with t1ProtocolSupported gets a protocol-select exchange; the loop runs at
        // most twice, because negotiate is cleared before the retry.
        if (t1ProtocolSupported) {
            PpsParameters state = this.parser.protocolState;
            while (true) {
                if ((selected & 2) != 0) {
                    this.parser.waitIndex = 2;
                } else {
                    this.parser.waitIndex = 1;
                }
                boolean success = false;
                try {
                    // The callee doesn't declare these checked exceptions; the dead throws let them be caught.
                    if (false) {
                        throw (ConnectionFailedException) null;
                    }
                    if (false) {
                        throw (TimeoutException) null;
                    }
                    // sendProtocolSelect builds its block from the waitIndex set just above, so
                    // that assignment must come first. Only ConnectionFailedException and
                    // TimeoutException count as failure here; any other exception leaves this
                    // method.
                    sendProtocolSelect(timeout);
                    success = true;
                } catch (ConnectionFailedException | TimeoutException e) {
                }
                if (success) {
                    // On success the clock and bit-rate indexes that were sent are copied into
                    // this.parser, and state 6 marks the selection done; readAtr(long) checks for 6 to repeat
                    // the exchange after a new ATR.
                    this.parser.bitRateIndex = state.bitRateIndex;
                    this.parser.clockIndex = state.clockIndex;
                    synchronized (this.stateHolder) {
                        this.stateHolder.state = 6;
                    }
                    break;
                }
                // One more attempt after a reset, if still allowed.
                if (state.negotiate != 0) {
                    state.negotiate = 0;
                    try {
                        powerOn();
                        continue;
                    } catch (ConnectionFailedException | TimeoutException e2) {
                    }
                }
                // Both attempts failed or powerOn() threw, so waitIndex 0 is returned to report that no
                // protocol was set.
                this.parser.waitIndex = 0;
                break;
            }
        } else {
            // Without the exchange, the choice is recorded and state 6 is set at once.
            this.parser.waitIndex = selected;
            synchronized (this.stateHolder) {
                this.stateHolder.state = 6;
            }
        }
        // Returns 1 or 2 for the chosen protocol, or 0 when the exchange failed.
        return this.parser.waitIndex;
    }

    @Override
    public final synchronized String readString(int infoId, long timeout) throws CardException {
        initialize();
        try {
            BluetoothGattCharacteristic characteristic = null;
            // Each of four ids picks one characteristic. Any other id, or a characteristic that
            // waitForConnect(long) did not find, returns null without contacting the reader.
            switch (infoId) {
                case BluetoothTerminalManager.DEVICE_INFO_MODEL_NUMBER_STRING:
                    characteristic = this.infoChar1;
                    break;
                case BluetoothTerminalManager.DEVICE_INFO_SERIAL_NUMBER_STRING:
                    characteristic = this.infoChar2;
                    break;
                case BluetoothTerminalManager.DEVICE_INFO_FIRMWARE_REVISION_STRING:
                    characteristic = this.infoChar3;
                    break;
                case BluetoothTerminalManager.DEVICE_INFO_MANUFACTURER_NAME_STRING:
                    characteristic = this.infoChar4;
                    break;
            }
            if (characteristic == null) {
                return null;
            }
            readCharacteristic(characteristic, timeout);
            byte[] data = characteristic.getValue();
            String result = "";
            // An empty or absent value gives the empty string, so null from this method means only
            // an unknown id or a missing characteristic.
            if (data != null && data.length > 0) {
                try {
                    result = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            return result;
        } catch (ConnectionFailedException | InterruptedException | TimeoutException e2) {
            // Connection, interrupt and timeout failures are wrapped in CardException with the
            // cause kept.
            throw new CardException("getDeviceInfo() failed", e2);
        }
    }

    @Override
    public final void waitForConnect(long timeout) throws InterruptedException, TimeoutException, CardException2 {
        // The setup below runs only when this.connectionState is 0; for any other value only the handshake check
        // at the end runs. The fields cleared here are filled again by the service scan and
        // firmware parse that follow.
        if (this.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            this.infoChar1 = null;
            this.infoChar2 = null;
            this.infoChar3 = null;
            this.infoChar4 = null;
            this.batteryCharacteristic = null;
            this.authWriteChar = null;
            this.authResponseChar = null;
            this.receivedBuffer.reset();
            this.fragmentsRemaining = 0;
            this.lastFragmentLength = 0;
            this.authenticated = false;
            this.batteryLevel = 0;
            this.batteryKnown = false;
            this.t1ProtocolSupported = false;
            this.extendedApduSupported = false;
            synchronized (this.stateHolder) {
                this.stateHolder.state = 0;
            }
            connectGatt(timeout);
            discoverServices(timeout);
            BluetoothGatt gatt = this.gatt;
            List<BluetoothGattService> services = gatt == null ? null : gatt.getServices();
            if (services != null) {
                // Services matching none of the three UUIDs are ignored. getCharacteristic returns
                // null when a service lacks that characteristic, and the check after the loop
                // catches this for the required ones.
                for (BluetoothGattService service : services) {
                    UUID serviceUuid = service.getUuid();
                    if (serviceUuid != null) {
                        if (serviceUuid.equals(MAIN_SERVICE_UUID)) {
                            this.infoChar1 = service.getCharacteristic(MAIN_CHAR_1_UUID);
                            this.infoChar2 = service.getCharacteristic(MAIN_CHAR_2_UUID);
                            this.infoChar3 = service.getCharacteristic(MAIN_CHAR_3_UUID);
                            this.infoChar4 = service.getCharacteristic(MAIN_CHAR_4_UUID);
                        } else if (serviceUuid.equals(BATTERY_SERVICE_UUID)) {
                            this.batteryCharacteristic = service.getCharacteristic(BATTERY_LEVEL_UUID);
                        } else if (serviceUuid.equals(SECURITY_SERVICE_UUID)) {
                            this.authWriteChar = service.getCharacteristic(SECURITY_CHAR_1_UUID);
                            this.authResponseChar = service.getCharacteristic(SECURITY_CHAR_2_UUID);
                            this.authEventChar = service.getCharacteristic(SECURITY_CHAR_3_UUID);
                        }
                    }
                }
            }
            // infoChar1, infoChar2 and infoChar4 may be absent. The five checked here are required
            // and throw code 4, the same code sendCommandAndReceive uses when the auth
            // characteristics are missing.
            if (this.infoChar3 == null || this.batteryCharacteristic == null || this.authWriteChar == null || this.authResponseChar == null || this.authEventChar == null) {
                throw new CardException2((char) 0, 4);
            }
            // These three characteristics are passed to setNotification with true here and with false and 5000
            // in disconnect() before super.disconnect().
            setNotification(this.batteryCharacteristic, true, timeout);
            setNotification(this.authResponseChar, true, timeout);
            setNotification(this.authEventChar, true, timeout);
            // The firmware string is read before any command is sent, so the feature flags are set
            // before the handshake and before any APDU.
            readCharacteristic(this.infoChar3, timeout);
            byte[] data = this.infoChar3.getValue();
            String firmwareStr = "";
            if (data != null && data.length > 0) {
                try {
                    firmwareStr = new String(data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            }
            String[] parts = {"", ""};
            int idx = 0;
            // Only digits are kept: those before the first dot form the major part, those between
            // the first and second dot form the minor part, and everything after the second dot is
            // ignored. Example: "v3.12.1" gives "3" and "12".
            for (int i = 0; i < firmwareStr.length(); i++) {
                char ch = firmwareStr.charAt(i);
                if (idx < 2) {
                    if (ch == '.') {
                        idx++;
                    } else if (ch >= '0' && ch <= '9') {
                        parts[idx] = parts[idx] + ch;
                    }
                }
            }
            // parseInt throws NumberFormatException when a part has no digits, so an empty value,
            // or "3" with no dot, makes waitForConnect(long) fail here.
            int major = 0 + Integer.parseInt(parts[0]);
            int minor = 0 + Integer.parseInt(parts[1]);
            this.extendedApduSupported = false;
            this.t1ProtocolSupported = false;
            // By major version: 0 enables nothing; 1 needs minor 12 for T1 and 20 for both flags;
            // 2 needs 2 for T1 and 10 for both; 3 needs 2 for extended only and 10 for both; 6
            // gives T1 at any minor and both from 1; every other major enables both. Example: 1.15
            // gives T1 only, 3.5 gives extended only.
            if (major != 0) {
                if (major != 1) {
                    if (major != 2) {
                        if (major != 3) {
                            if (major != 6) {
                                this.t1ProtocolSupported = true;
                                this.extendedApduSupported = true;
                            } else if (minor >= 1) {
                                this.t1ProtocolSupported = true;
                                this.extendedApduSupported = true;
                            } else if (minor >= 0) {
                                this.t1ProtocolSupported = true;
                            }
                        } else if (minor >= 10) {
                            this.t1ProtocolSupported = true;
                            this.extendedApduSupported = true;
                        } else if (minor >= 2) {
                            this.extendedApduSupported = true;
                        }
                    } else if (minor >= 10) {
                        this.t1ProtocolSupported = true;
                        this.extendedApduSupported = true;
                    } else if (minor >= 2) {
                        this.t1ProtocolSupported = true;
                    }
                } else if (minor >= 20) {
                    this.t1ProtocolSupported = true;
                    this.extendedApduSupported = true;
                } else if (minor >= 12) {
                    this.t1ProtocolSupported = true;
                }
            }
        }
        // Handshake with authKey: the reader sends a 16-byte value, the local side returns it
        // together with a fresh random nonce, and the reader must answer with that nonce.
        if (!this.authenticated) {
            byte[] response = sendCommandAndReceive((byte) 32, timeout, buildFrame((byte) 112, null, 0));
            // 20 bytes covers the 3-byte header, one 16-byte block at offset 3 and the checksum.
            // Anything shorter fails with code 22, the code used for every handshake failure here.
            if (response.length < 20) {
                throw new CardException2((char) 0, 22);
            }
            byte[] encrypted = new byte[16];
            try {
                if (false) {
                    throw (GeneralSecurityException) null;
                }
                // The reader's value ends up in encrypted; its first 8 bytes later become the
                // first half of sessionKey.
                AesCipher.decrypt(this.authKey, response, 3, 16, encrypted, 0);
            } catch (GeneralSecurityException e2) {
                throw new CardException2((char) 0, 22);
            }
            // A fresh 16-byte nonce from SecureRandom goes first in the 32-byte block, with the
            // reader's value after it.
            byte[] nonce2 = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(nonce2);
            byte[] data2 = new byte[32];
            byte[] encrypted2 = new byte[32];
            System.arraycopy(nonce2, 0, data2, 0, 16);
            System.arraycopy(encrypted, 0, data2, 16, 16);
            try {
                if (false) {
                    throw (GeneralSecurityException) null;
                }
                // The 32-byte block is run through AesCipher.decrypt with authKey, and the output
                // is sent as the data of command 113.
                AesCipher.decrypt(this.authKey, data2, 0, 32, encrypted2, 0);
            } catch (GeneralSecurityException e3) {
                throw new CardException2((char) 0, 22);
            }
            // Like the first reply, this one needs at least 20 bytes before the 16 bytes at offset
            // 3 are read.
            byte[] response2 = sendCommandAndReceive((byte) 33, timeout, buildFrame((byte) 113, encrypted2, 32));
            if (response2.length < 20) {
                throw new CardException2((char) 0, 22);
            }
            byte[] decrypted = new byte[16];
            try {
                if (false) {
                    throw (GeneralSecurityException) null;
                }
                AesCipher.decrypt(this.authKey, response2, 3, 16, decrypted, 0);
            } catch (GeneralSecurityException e4) {
                throw new CardException2((char) 0, 22);
            }
            // The handshake succeeds only if the reader's answer, processed with authKey, equals
            // the nonce that was sent. A mismatch throws code 22 and leaves authenticated false,
            // so the next waitForConnect(long) call tries again.
            if (!Arrays.equals(nonce2, decrypted)) {
                throw new CardException2((char) 0, 22);
            }
            // sessionKey is bytes 0 to 7 of the reader's value followed by bytes 0 to 7 of the
            // nonce.
            System.arraycopy(encrypted, 0, this.sessionKey, 0, 8);
            System.arraycopy(nonce2, 0, this.sessionKey, 8, 8);
            // authenticated is set before readCardState so that its command is already encrypted
            // with the new sessionKey.
            this.authenticated = true;
            readCardState(timeout);
        }
    }

    @Override
    public final byte[] readAtr(long timeout) throws InterruptedException, CardException2 {
        this.parser.reset();
        // Command 99 is sent first, then after a 10 ms pause command 98, whose reply carries the
        // ATR. The first reply's content is ignored, though an error reply to it still throws.
        sendCommandAndReceive((byte) 19, timeout, buildFrame((byte) 99, null, 0));
        Thread.sleep(10L);
        byte[] response = sendCommandAndReceive((byte) 18, timeout, buildFrame((byte) 98, null, 0));
        // The ATR sits between the 3-byte header and the checksum: a 24-byte reply gives a 20-byte
        // ATR from offset 3. A reply of 4 bytes or fewer holds no ATR and throws code 3.
        int atrLen = response.length - 4;
        if (atrLen <= 0) {
            throw new CardException2((char) 0, 3);
        }
        byte[] atr = new byte[atrLen];
        System.arraycopy(response, 3, atr, 0, atrLen);
        // this.parser keeps its own copy, so changes the caller makes to the returned array do not
        // reach it.
        this.parser.atr = atr.clone();
        synchronized (this.stateHolder) {
            this.parser.parseAtr();
            // Parsing and the optional re-select run under the lock on this.stateHolder, which the event
            // handler also takes, so this.stateHolder.state cannot change between the check for 6 and the
            // exchange.
            if (this.t1ProtocolSupported && this.stateHolder.state == 6) {
                sendProtocolSelect(timeout);
            }
        }
        return atr;
    }

    @Override
    public final int getBatteryStatus(long timeout) throws CardException {
        int battery;
        // Synchronized on this like readString(int, long), while the battery fields use batteryLock so the
        // notification handler can update them without this lock.
        synchronized (this) {
            initialize();
            boolean cached = false;
            synchronized (this.batteryLock) {
                battery = this.batteryLevel;
                cached = this.batteryKnown;
            }
            // A level already cached from a battery notification is used without reading the
            // characteristic.
            if (!cached) {
                try {
                    readCharacteristic(this.batteryCharacteristic, timeout);
                    byte[] data = this.batteryCharacteristic.getValue();
                    if (data == null || data.length <= 0) {
                        throw new CardException2("Response length is incorrect");
                    }
                    int battery2 = data[0] & 255;
                    // If a notification set the level during the read, its value is kept over the
                    // one just read.
                    synchronized (this.batteryLock) {
                        if (!this.batteryKnown) {
                            this.batteryKnown = true;
                            this.batteryLevel = battery2;
                        } else {
                            battery2 = this.batteryLevel;
                        }
                        battery = battery2;
                    }
                } catch (ConnectionFailedException | InterruptedException | TimeoutException e) {
                    throw new CardException("getBatteryStatus() failed", e);
                }
            }
            // Maps the raw level to a status: 0 gives 1, 254 gives 3, 255 gives 4, and any other
            // value, such as 80, gives 2.
            if (battery == 0) {
                return BluetoothTerminalManager.BATTERY_STATUS_NONE;
            }
            if (battery != 254) {
                if (battery != 255) {
                    return BluetoothTerminalManager.BATTERY_STATUS_LOW;
                }
                return BluetoothTerminalManager.BATTERY_STATUS_USB_PLUGGED;
            }
            return BluetoothTerminalManager.BATTERY_STATUS_FULL;
        }
    }

    /**
     * Sends one chained APDU chunk as command 103, with a payload of the chain byte followed by
     * extraTime bytes of bytes starting at index baseTime; with extraTime 0 or null bytes only the
     * chain byte goes out. The reply is returned as a new AtrData with the same fields.
     */
    public final AtrData sendApduChunk(AtrData apdu, long timeout) {
        int chunkLen = apdu.extraTime + 1;
        byte[] apduData = new byte[chunkLen];
        apduData[0] = apdu.checksum;
        if (apdu.bytes != null && apdu.extraTime > 0) {
            System.arraycopy(apdu.bytes, apdu.baseTime, apduData, 1, apdu.extraTime);
        }
        byte[] frame = buildFrame((byte) 103, apduData, chunkLen);
        byte[] response = sendCommandAndReceive((byte) 23, timeout, frame);
        AtrData result = new AtrData();
        // Reply layout is a 3-byte header, the chain byte at 3, data from 4, then the checksum, so
        // a 30-byte reply gives 25 data bytes. The chain byte is read only when the reply is
        // longer than 4 bytes, and replies of 5 bytes or fewer give no data.
        if (response.length > 4) {
            result.checksum = response[3];
        }
        result.extraTime = response.length - 5;
        if (result.extraTime < 0) {
            result.extraTime = 0;
        }
        result.bytes = new byte[result.extraTime];
        if (result.extraTime > 0) {
            System.arraycopy(response, 4, result.bytes, 0, result.extraTime);
        }
        return result;
    }

    /**
     * Writes one frame to authWriteChar and waits for the reply with id expectedResponse, which in
     * every call in this class is the command id minus 80. Callers treat the result as a frame
     * with a 3-byte header and a trailing checksum, and strip those themselves.
     */
    public final byte[] sendCommandAndReceive(byte expectedResponse, long timeout, byte[] frame) {
        try {
            // Fails with code 14 unless this.connectionState is 2, and with code 4 until waitForConnect(long) has found both
            // auth characteristics.
            if (this.connectionState != BluetoothProfile.STATE_CONNECTED) {
                throw new CardException2((char) 0, 14);
            }
            if (this.authWriteChar == null || this.authResponseChar == null) {
                throw new CardException2((char) 0, 4);
            }
            // After the handshake, the whole frame is encrypted with sessionKey and sent as the
            // data of a command-114 frame; the reply is still matched against expectedResponse.
            if (this.authenticated) {
                byte[] encrypted = null;
                try {
                    if (false) {
                        throw (GeneralSecurityException) null;
                    }
                    encrypted = AesCipher.encrypt(this.sessionKey, frame);
                } catch (GeneralSecurityException e) {
                }
                frame = buildFrame((byte) 114, encrypted, encrypted == null ? 0 : encrypted.length);
            }
            clearReceiveQueue();
            writeChunked(this.authWriteChar, frame);
            int retryCount = 10;
            boolean done = false;
            byte[] result = null;
            long currentTimeout = timeout;
            // Each wait uses the given timeout unless the previous message asked for more time.
            // Null results loop again without counting against retryCount.
            while (!done) {
                result = receiveData(currentTimeout);
                currentTimeout = timeout;
                if (result != null) {
                    // The low 7 bits of byte 0 hold the message id and the top bit marks an error
                    // reply. Example: byte 0x91 is id 17 with the error bit set, meaning a failed
                    // reply to command 111.
                    byte msgType = (byte)(result[0] & 127);
                    if (msgType == expectedResponse) {
                        // An error reply throws with the code from byte 3, or -1 when the reply
                        // has 4 bytes or fewer; codes outside 1 to 10 are reported as Unknown
                        // error.
                        if ((result[0] & 128) != 0) {
                            int errorCode = -1;
                            if (result.length > 4) {
                                errorCode = result[3] & 255;
                            }
                            String message;
                            switch (errorCode) {
                                case 1:
                                    message = "Invalid checksum";
                                    break;
                                case 2:
                                    message = "Invalid data length";
                                    break;
                                case 3:
                                    message = "Invalid command";
                                    break;
                                case 4:
                                    message = "Unknown command ID";
                                    break;
                                case 5:
                                    message = "Card operation failed";
                                    break;
                                case 6:
                                    message = "Authentication is required";
                                    break;
                                case 7:
                                    message = "Low battery";
                                    break;
                                case 8:
                                    message = "Authentication failed";
                                    break;
                                case 9:
                                    message = "Maximum authentication retries exceeded";
                                    break;
                                case 10:
                                    message = "T=1 card operation failed";
                                    break;
                                default:
                                    message = "Unknown error";
                                    break;
                            }
                            throw new CardException2("Error " + errorCode + ": " + message);
                        }
                        done = true;
                    } else if (msgType == 24 && result.length > 5) {
                        // The reader asks for more time: the next wait is a multiple of the timeout.
                        int elapsedTicks = result[4] & 255;
                        // Example: byte 4 equal to 3 with timeout 2000 makes only the next wait
                        // 6000; the wait after that goes back to 2000. A value of 0 leaves the
                        // timeout unchanged.
                        if (elapsedTicks > 0) {
                            currentTimeout = elapsedTicks * timeout;
                        }
                    } else {
                        // Messages with any other id are skipped, and the tenth such message
                        // throws with both the received and the expected id.
                        retryCount--;
                        if (retryCount <= 0) {
                            throw new CardException2("Unexpected message type: " + ((int) msgType) + " (" + ((int) expectedResponse) + ")");
                        }
                    }
                }
            }
            return result;
        } catch (Throwable thrown) {
            // Every throwable, including checked ones such as InterruptedException and
            // TimeoutException, is rethrown unchanged rather than wrapped, so callers can catch
            // exceptions this method does not declare.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the parameter block for this.parser.waitIndex and sends it as command 97, expecting reply
     * 22. Callers must set waitIndex to 1 or 2 first, because any other value throws
     * IllegalArgumentException before anything is sent.
     */
    public final void sendProtocolSelect(long timeout) {
        AtrParser protocolInfo = this.parser;
        PpsParameters state = protocolInfo.protocolState;
        byte[] ppsData;
        switch (protocolInfo.waitIndex) {
            case 1:
                // Six bytes for protocol 1: a leading 0, then clockIndex in the high nibble with
                // bitRateIndex in the low one, 2 or 0 from directConvention, guardTime,
                // waitingInteger and a trailing 0. Example: clockIndex 1 and bitRateIndex 3 give
                // 0x13.
                ppsData = new byte[]{
                        0,
                        (byte)((state.clockIndex << 4) | state.bitRateIndex),
                        (byte)(protocolInfo.directConvention ? 2 : 0),
                        (byte)protocolInfo.guardTime,
                        (byte)protocolInfo.ppsParams.value,
                        0};
                break;
            case 2:
                T1Params t1Params = protocolInfo.t1Params;
                int ifscValue = t1Params.ifsc;
                // An ifsc of 0 or 255 is replaced by 32 before it is sent.
                if (ifscValue == 0 || ifscValue == 255) {
                    ifscValue = 32;
                }
                // Eight bytes for protocol 2: a leading 1, the same clock and bit-rate byte, 18 or
                // 16 ORed with edc, guardTime, bwi in the high nibble with cwi in the low one, 0,
                // ifsc and a trailing 0. Example: bwi 4 and cwi 5 give 0x45.
                ppsData = new byte[]{
                        1,
                        (byte)((state.clockIndex << 4) | state.bitRateIndex),
                        (byte)((protocolInfo.directConvention ? 18 : 16) | t1Params.edc),
                        (byte)protocolInfo.guardTime,
                        (byte)((t1Params.bwi << 4) | t1Params.cwi),
                        0,
                        (byte)ifscValue,
                        0};
                break;
            default:
                throw new IllegalArgumentException("Invalid selected protocol");
        }
        byte[] frame = buildFrame((byte) 97, ppsData, ppsData.length);
        sendCommandAndReceive((byte) 22, timeout, frame);
    }

    /**
     * Sends command 101, expecting reply 20, and maps the code in byte 3 onto this.stateHolder.state; a
     * reply of 4 bytes or fewer counts as code 0.
     */
    public final void readCardState(long timeout) {
        byte[] response = sendCommandAndReceive((byte) 20, timeout, buildFrame((byte) 101, null, 0));
        int state = response.length > 4 ? response[3] & 255 : 0;
        synchronized (this.stateHolder) {
            switch (state) {
                case 1:
                    this.stateHolder.state = 1;
                    break;
                case 2:
                case 3:
                    // Codes 2 and 3 raise the state to 2 only from 0 or 1, so a higher state such
                    // as 6 from queryStatus(int, long) is kept; code 1 sets 1 and any other code resets to
                    // 0.
                    if (this.stateHolder.state <= 1) {
                        this.stateHolder.state = 2;
                        break;
                    }
                    break;
                default:
                    this.stateHolder.state = 0;
                    break;
            }
        }
    }

    @Override
    public final int getProtocolType() {
        return 0;
    }

    /**
     * Runs the cleanup only while this.connectionState is 2: each of the three characteristics set up in waitForConnect(long)
     * is passed to setNotification with false and 5000. Failures of the three caught kinds are swallowed, so the
     * next characteristic is still tried and super.disconnect() is still reached.
     */
    @Override
    public final synchronized void disconnect() {
        if (this.connectionState == BluetoothProfile.STATE_CONNECTED) {
            if (this.batteryCharacteristic != null) {
                try {
                    setNotification(this.batteryCharacteristic, false, 5000L);
                } catch (ConnectionFailedException ex) {
                    ex.getMessage();
                } catch (InterruptedException e) {
                } catch (TimeoutException e2) {
                }
            }
            if (this.authResponseChar != null) {
                try {
                    setNotification(this.authResponseChar, false, 5000L);
                } catch (ConnectionFailedException ex2) {
                    ex2.getMessage();
                } catch (InterruptedException e3) {
                } catch (TimeoutException e4) {
                }
            }
            if (this.authEventChar != null) {
                try {
                    setNotification(this.authEventChar, false, 5000L);
                } catch (ConnectionFailedException ex3) {
                    ex3.getMessage();
                } catch (InterruptedException e5) {
                } catch (TimeoutException e6) {
                }
            }
        }
        super.disconnect();
    }

    /**
     * Sends an APDU and returns the response without its header or checksum. Without
     * extendedApduSupported, the APDU goes out as one command-111 frame; otherwise it is split
     * into chunks through sendApduChunk and the response is collected from chained replies.
     */
    @Override
    public final byte[] transmitApdu(byte[] command, int length, long timeout) {
        int sent;
        byte chainMode;
        if (!this.extendedApduSupported) {
            byte[] frame = buildFrame((byte) 111, command, length);
            byte[] response = sendCommandAndReceive((byte) 17, timeout, frame);
            // The response is the reply minus its 3-byte header and checksum, so a 6-byte reply
            // gives 2 bytes.
            byte[] result = new byte[response.length - 4];
            if (result.length > 0) {
                System.arraycopy(response, 3, result, 0, result.length);
            }
            return result;
        }
        // Commands longer than 261 bytes go out in chained chunks.
        if (length > 261) {
            // Chain byte 1 marks a first chunk with more to follow, and 0 marks a command that
            // fits in one chunk.
            sent = 261;
            chainMode = 1;
        } else {
            sent = length;
            chainMode = 0;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AtrData sendBuffer = new AtrData();
        sendBuffer.bytes = command;
        sendBuffer.baseTime = 0;
        sendBuffer.extraTime = sent;
        sendBuffer.checksum = chainMode;
        AtrData result = sendApduChunk(sendBuffer, timeout);
        int offset = sent;
        int remaining = length - sent;
        // Later chunks use 3 while more follows and 2 for the last one. Example: length 600 sends
        // 261 bytes with 1, then 261 with 3, then 78 with 2.
        while (remaining > 0) {
            if (remaining > 261) {
                chainMode = 3;
                sent = 261;
            } else {
                chainMode = 2;
                sent = remaining;
            }
            sendBuffer.baseTime = offset;
            sendBuffer.extraTime = sent;
            sendBuffer.checksum = chainMode;
            // Each reply overwrites result, so only the reply to the final chunk starts the
            // response.
            result = sendApduChunk(sendBuffer, timeout);
            remaining -= sent;
            offset += sent;
        }
        // Empty chunk that asks the reader for the next part of the response.
        sendBuffer.bytes = null;
        sendBuffer.baseTime = 0;
        sendBuffer.extraTime = 0;
        sendBuffer.checksum = 16;
        boolean complete = false;
        // Each reply's data is appended. Chain byte 1, 3 or 16 asks for the next part with the
        // empty chunk, while 0, 2 or any other value ends the loop. Example: replies with 1 and
        // then 0 give two data parts joined in order.
        while (!complete) {
            if (result.bytes != null && result.extraTime > 0) {
                try {
                    output.write(result.bytes);
                } catch (IOException e) {
                }
            }
            switch (result.checksum) {
                case 0:
                    complete = true;
                    break;
                case 1:
                case 3:
                case 16:
                    result = sendApduChunk(sendBuffer, timeout);
                    break;
                case 2:
                    complete = true;
                    break;
                default:
                    complete = true;
                    break;
            }
        }
        return output.toByteArray();
    }

    /**
     * The new key takes effect only at the next handshake, which waitForConnect(long) runs only while
     * authenticated is false; sessionKey is left as it is.
     */
    @Override
    public final void sendData(byte[] key) {
        if (key == null) {
            Arrays.fill(this.authKey, (byte)-1);
        } else if (key.length != 16) {
            throw new IllegalArgumentException("Key length must be 16 bytes");
        } else {
            // A non-null key must be exactly 16 bytes and is copied into the existing authKey
            // array.
            System.arraycopy(key, 0, this.authKey, 0, key.length);
        }
    }

    /**
     * Dispatches on the identity of the characteristic object: battery values go to the cache,
     * reply fragments are reassembled, checked and, for id 34, decrypted before the frame is
     * passed to onDataReceived, and event messages update this.stateHolder.state. Empty values are ignored.
     */
    @Override
    public final void onCharacteristicNotify(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            UUID charUuid = characteristic.getUuid();
            String uuidStr = charUuid.toString();
            if (characteristic == this.batteryCharacteristic) {
                byte headerBits = data[0];
                synchronized (this.batteryLock) {
                    this.batteryKnown = true;
                    this.batteryLevel = data[0] & 255;
                }
            } else if (characteristic == this.authResponseChar) {
                // Responses arrive in 20-byte notifications; collect them until the frame is complete.
                if (this.fragmentsRemaining == 0) {
                    if (data.length <= 2) {
                        return;
                    }
                    // Bytes 1 and 2 hold the little-endian length from buildFrame's layout, and
                    // adding 3 for the header gives the whole frame. Example: 40 and 0 give 43
                    // bytes, so lastFragmentLength is 3 and fragmentsRemaining 3: two full 20-byte
                    // values, then one of 3.
                    int totalLen = ((data[1] & 255) | ((data[2] & 255) << 8)) + 3;
                    this.lastFragmentLength = totalLen % 20;
                    if (this.lastFragmentLength == 0) {
                        this.lastFragmentLength = 20;
                    }
                    this.fragmentsRemaining = totalLen / 20;
                    if (this.lastFragmentLength != 20) {
                        this.fragmentsRemaining++;
                    }
                    this.receivedBuffer.reset();
                    try {
                        this.receivedBuffer.write(data);
                    } catch (IOException e) {
                    }
                    // A frame of 20 bytes or less fits in this value and is processed at once;
                    // otherwise one fragment has been used up.
                    if (this.fragmentsRemaining == 1) {
                        this.fragmentsRemaining = 0;
                    } else if (this.fragmentsRemaining > 1) {
                        this.fragmentsRemaining--;
                        return;
                    } else {
                        return;
                    }
                } else if (this.fragmentsRemaining == 1) {
                    this.fragmentsRemaining = 0;
                    // A final fragment of the wrong size drops the whole frame. The counter is
                    // already 0, so the next value starts a new frame.
                    if (data.length != this.lastFragmentLength) {
                        return;
                    }
                    try {
                        this.receivedBuffer.write(data);
                    } catch (IOException e2) {
                    }
                } else if (this.fragmentsRemaining > 1) {
                    // A middle fragment must be exactly 20 bytes; any other size abandons the
                    // frame.
                    if (data.length != 20) {
                        this.fragmentsRemaining = 0;
                        return;
                    }
                    this.fragmentsRemaining--;
                    try {
                        this.receivedBuffer.write(data);
                        return;
                    } catch (IOException e3) {
                        return;
                    }
                } else {
                    return;
                }
                byte[] message = this.receivedBuffer.toByteArray();
                // The assembled frame must be at least 4 bytes and end with the BluetoothCardTerminal.a value of the
                // bytes before it; otherwise it is dropped.
                if (message != null && message.length >= 4 && BluetoothCardTerminal.computeChecksum(0, message.length - 1, message) == message[message.length - 1]) {
                    // Frames with any id other than 34 are passed on as received. Id 34 wraps an
                    // encrypted frame and is accepted only after authentication.
                    if (message[0] != 34) {
                        data = message;
                    } else if (this.authenticated) {
                        // The encrypted part lies between the 3-byte header and the checksum and
                        // must be at least 16 bytes.
                        int encLen = message.length - 4;
                        if (encLen < 16) {
                            data = null;
                        } else {
                            byte[] decrypted = new byte[encLen];
                            try {
                                if (false) {
                                    throw (GeneralSecurityException) null;
                                }
                                AesCipher.decrypt(this.sessionKey, message, 3, decrypted.length, decrypted, 0);
                            } catch (GeneralSecurityException e4) {
                            }
                            // The inner frame's own length field plus 3 gives how many decrypted
                            // bytes to keep, capped at the decrypted size. Example: 32 decrypted
                            // bytes with an inner length of 9 keep the first 12.
                            int innerLen = ((decrypted[1] & 255) | ((decrypted[2] & 255) << 8)) + 3;
                            if (innerLen >= decrypted.length) {
                                innerLen = decrypted.length;
                            }
                            data = new byte[innerLen];
                            System.arraycopy(decrypted, 0, data, 0, data.length);
                        }
                        // The inner frame must pass the same size and checksum test as the outer
                        // one.
                        if (data == null || data.length < 4 || BluetoothCardTerminal.computeChecksum(0, data.length - 1, data) != data[data.length - 1]) {
                            data = null;
                        }
                    } else {
                        data = null;
                    }
                } else {
                    data = null;
                }
                // Only a frame that passed every check reaches onDataReceived; a dropped frame produces no
                // call.
                if (data != null) {
                    onDataReceived(data);
                    return;
                }
                return;
            } else if (characteristic == this.authEventChar && data.length > 1) {
                int msgType = data[0];
                if (msgType == 80) {
                    int evtCode = data[1];
                    int oldState = 0;
                    int newState = 0;
                    synchronized (this.stateHolder) {
                        oldState = this.stateHolder.state;
                        // Event 2 sets state 1, and event 3 raises the state to 2 only from 0 or
                        // 1, matching readCardState; other codes leave the state unchanged.
                        switch (evtCode) {
                            case 2:
                                this.stateHolder.state = 1;
                                break;
                            case 3:
                                if (this.stateHolder.state <= 1) {
                                    this.stateHolder.state = 2;
                                    break;
                                }
                                break;
                        }
                        newState = this.stateHolder.state;
                    }
                    // onCardPresenceChanged(oldState, newState) is called after the lock on this.stateHolder is released, and is
                    // called even when the state did not change.
                    onCardPresenceChanged(oldState, newState);
                }
            }
        }
    }

    @Override
    public final byte[] transmitRaw(int controlCode, byte[] command, int length, long timeout) {
        // Only control code 3500 is accepted; any other throws IllegalArgumentException before
        // anything is sent. The command goes out as command 107, expecting reply 21, and the reply
        // comes back without its header and checksum.
        if (controlCode != 3500) {
            throw new IllegalArgumentException("Invalid control code: " + controlCode);
        }
        byte[] frame = buildFrame((byte) 107, command, length);
        byte[] response = sendCommandAndReceive((byte) 21, timeout, frame);
        byte[] result = new byte[response.length - 4];
        if (result.length > 0) {
            System.arraycopy(response, 3, result, 0, result.length);
        }
        return result;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time and the original throwable
        // propagates. The declared return type lets callers write throw sneakyThrow(...), so the
        // compiler sees that path end.
        throw (T) thrown;
    }
}
