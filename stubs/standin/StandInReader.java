/*
 * Stand-in for a Bluetooth LE smart-card reader of type 0, a device these machines lack; it is no
 * part of the product. Under Robolectric it advertises the reader's security service, accepts the
 * GATT connection (through StandInGatt), and computes each answer from the frames it receives:
 * mutual authentication with the reader key (16 bytes of FF), card state, power-on with an ATR,
 * protocol selection, APDUs to a small card, escape commands, battery and device-information reads.
 * Frames are command id, length (little endian, data plus checksum), data and an XOR checksum.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.bluetooth.BluetoothCardReader;

public final class StandInReader {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "Stand-in reader";
    public static final String FIRMWARE = "1.12";
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The reader's own key; the app's default master key is the same 16 bytes of FF. */
    final byte[] key = new byte[16];
    final SecureRandom random = new SecureRandom();
    /** Radio thread: every GATT callback is delivered from here, as a real stack would. */
    final ExecutorService air = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "stand-in reader");
        thread.setDaemon(true);
        return thread;
    });
    final List<BluetoothGattService> services = new ArrayList<>();
    final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    final BluetoothGattCharacteristic writeChar, replyChar, eventChar, batteryChar;
    BluetoothGatt gatt;
    BluetoothGattCallback callback;
    byte[] challenge;
    byte[] sessionKey;
    boolean cardPresent = true;
    boolean powered;
    /** Battery status byte: 0 no battery, 254 full, 255 on USB power, anything else low. */
    public int battery = 254;

    StandInReader() {
        Arrays.fill(key, (byte) -1);
        BluetoothGattService main = service(BluetoothCardReader.MAIN_SERVICE_UUID);
        for (UUID uuid : new UUID[]{BluetoothCardReader.MAIN_CHAR_1_UUID, BluetoothCardReader.MAIN_CHAR_2_UUID,
                BluetoothCardReader.MAIN_CHAR_3_UUID, BluetoothCardReader.MAIN_CHAR_4_UUID}) {
            main.addCharacteristic(characteristic(uuid));
        }
        batteryChar = characteristic(BluetoothCardReader.BATTERY_LEVEL_UUID);
        service(BluetoothCardReader.BATTERY_SERVICE_UUID).addCharacteristic(batteryChar);
        BluetoothGattService security = service(BluetoothCardReader.SECURITY_SERVICE_UUID);
        writeChar = characteristic(BluetoothCardReader.SECURITY_CHAR_1_UUID);
        replyChar = characteristic(BluetoothCardReader.SECURITY_CHAR_2_UUID);
        eventChar = characteristic(BluetoothCardReader.SECURITY_CHAR_3_UUID);
        security.addCharacteristic(writeChar);
        security.addCharacteristic(replyChar);
        security.addCharacteristic(eventChar);
    }

    /**
     * Switches Bluetooth on and puts a reader in reach: the scanner reports its advertisement, and
     * a GATT connection to it lands here.
     */
    public static StandInReader install(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        StandInReader reader = new StandInReader();
        // Any connectGatt to this address is handed to connect instead of a radio link; connect
        // answers every attempt with STATE_CONNECTED and status 0, never with a failure as a real
        // connection may.
        shadowOf(device).setGattConnectionInterceptor(reader::connect);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 1, 6, 17, 7}, 0, 5);
        byte[] uuid = uuidBytes(BluetoothCardReader.SECURITY_SERVICE_UUID);
        ad.write(uuid, 0, 16);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        ad.write(name.length + 1);
        ad.write(9);
        ad.write(name, 0, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50, 0));
        return reader;
    }

    /** Inserts or removes the card and tells the app through the event characteristic. */
    public void setCardPresent(boolean present) {
        air.execute(() -> {
            cardPresent = present;
            powered = false;
            notify(eventChar, new byte[]{80, (byte) (present ? 3 : 2)});
        });
    }

    void connect(BluetoothGatt gatt) {
        ((StandInGatt) org.robolectric.shadow.api.Shadow.extract(gatt)).reader = this;
        this.gatt = gatt;
        this.callback = ((StandInGatt) org.robolectric.shadow.api.Shadow.extract(gatt)).getGattCallback();
        air.execute(() -> {
            challenge = null;
            sessionKey = null;
            notifying.clear();
            incoming.reset();
            callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        });
    }

    void disconnect() {
        // Only the callback hears of the disconnect; the session key and notification set stay as
        // they are until the next connect resets them.
        air.execute(() -> callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** The value a read of the characteristic returns. */
    byte[] read(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        String text = uuid.equals(BluetoothCardReader.MAIN_CHAR_1_UUID) ? NAME
                : uuid.equals(BluetoothCardReader.MAIN_CHAR_2_UUID) ? ADDRESS.replace(":", "")
                : uuid.equals(BluetoothCardReader.MAIN_CHAR_3_UUID) ? FIRMWARE
                : uuid.equals(BluetoothCardReader.MAIN_CHAR_4_UUID) ? "Stand-in" : null;
        // Any characteristic other than the four main ones, the security ones included, reads as
        // the battery byte.
        return text != null ? text.getBytes(StandardCharsets.UTF_8) : new byte[]{(byte) battery};
    }

    /** Collects written pieces until a whole frame is in, then answers it. */
    void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic != writeChar) {
            return;
        }
        incoming.write(value, 0, value.length);
        byte[] frame = incoming.toByteArray();
        if (frame.length >= 3 && frame.length >= (frame[1] & 255 | (frame[2] & 255) << 8) + 3) {
            incoming.reset();
            send(answer(frame));
        }
    }

    byte[] answer(byte[] frame) {
        int id = frame[0] & 255;
        if (checksum(frame, frame.length - 1) != frame[frame.length - 1]) {
            return error(id, 1);
        }
        byte[] data = Arrays.copyOfRange(frame, 3, frame.length - 1);
        try {
            switch (id) {
                case 112:
                    challenge = new byte[16];
                    random.nextBytes(challenge);
                    sessionKey = null;
                    return frame(32, aes(Cipher.ENCRYPT_MODE, key, challenge));
                case 113: {
                    byte[] plain = aes(Cipher.ENCRYPT_MODE, key, data);
                    if (challenge == null || data.length != 32
                            || !Arrays.equals(challenge, Arrays.copyOfRange(plain, 16, 32))) {
                        challenge = null;
                        return error(id, 8);
                    }
                    byte[] nonce = Arrays.copyOf(plain, 16);
                    sessionKey = new byte[16];
                    System.arraycopy(challenge, 0, sessionKey, 0, 8);
                    System.arraycopy(nonce, 0, sessionKey, 8, 8);
                    return frame(33, aes(Cipher.ENCRYPT_MODE, key, nonce));
                }
                case 114: {
                    if (sessionKey == null || data.length == 0 || data.length % 16 != 0) {
                        return error(id, 6);
                    }
                    byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey, data);
                    int length = Math.min((inner[1] & 255 | (inner[2] & 255) << 8) + 3, inner.length);
                    byte[] reply = answer(Arrays.copyOf(inner, length));
                    return frame(34, aes(Cipher.ENCRYPT_MODE, sessionKey, Arrays.copyOf(reply, (reply.length + 15) / 16 * 16)));
                }
                default:
                    return sessionKey == null ? error(id, 6) : command(id, data);
            }
        } catch (GeneralSecurityException e) {
            return error(id, 3);
        }
    }

    /** The card and reader commands, allowed once authenticated. */
    byte[] command(int id, byte[] data) {
        switch (id) {
            case 101:
                return frame(20, new byte[]{(byte) (!cardPresent ? 1 : powered ? 3 : 2)});
            case 99:
                powered = false;
                return frame(19, new byte[0]);
            case 98:
                if (!cardPresent) {
                    return error(id, 5);
                }
                powered = true;
                return frame(18, StandInCard.ATR);
            case 97:
                return powered && data.length > 0 && data[0] <= 1 ? frame(22, new byte[0]) : error(id, powered ? 3 : 5);
            case 111:
                return powered ? frame(17, StandInCard.process(data, random)) : error(id, 5);
            case 107:
                // Escape E0 00 00 18 00 reads the firmware version; nothing else is known.
                if (Arrays.equals(data, new byte[]{(byte) 0xE0, 0, 0, 0x18, 0})) {
                    byte[] version = FIRMWARE.getBytes(StandardCharsets.US_ASCII);
                    byte[] reply = Arrays.copyOf(new byte[]{(byte) 0xE1, 0, 0, 0, (byte) version.length}, 5 + version.length);
                    System.arraycopy(version, 0, reply, 5, version.length);
                    return frame(21, reply);
                }
                return error(id, 3);
            default:
                return error(id, 4);
        }
    }

    /** Notifies a reply in pieces of at most 20 bytes, the way the app reassembles it. */
    void send(byte[] reply) {
        // Pieces are cut at 20 bytes, the payload of the default 23-byte ATT MTU, even after
        // requestMtu has reported a larger one.
        for (int offset = 0; offset < reply.length; offset += 20) {
            notify(replyChar, Arrays.copyOfRange(reply, offset, Math.min(offset + 20, reply.length)));
        }
    }

    void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        // A notification is dropped unless setCharacteristicNotification enabled it; with no
        // callback yet, as before the first connect, setCardPresent changes the state without
        // telling anyone.
        if (callback != null && notifying.contains(characteristic)) {
            characteristic.setValue(value);
            callback.onCharacteristicChanged(gatt, characteristic);
        }
    }

    static byte[] frame(int id, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) id;
        frame[1] = (byte) (data.length + 1);
        frame[2] = (byte) ((data.length + 1) >> 8);
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    /** An error reply: the command's reply id with bit 7 set, and the error code. */
    static byte[] error(int commandId, int code) {
        int[] commands = {112, 113, 114, 101, 99, 98, 97, 111, 107, 103};
        int[] replies = {32, 33, 34, 20, 19, 18, 22, 17, 21, 23};
        int reply = commandId - 80;
        for (int i = 0; i < commands.length; i++) {
            reply = commands[i] == commandId ? replies[i] : reply;
        }
        return frame(reply | 128, new byte[]{(byte) code});
    }

    static byte checksum(byte[] frame, int length) {
        byte sum = 0;
        for (int i = 0; i < length; i++) {
            sum ^= frame[i];
        }
        return sum;
    }

    static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    static byte[] uuidBytes(UUID uuid) {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (uuid.getLeastSignificantBits() >> (8 * i));
            bytes[8 + i] = (byte) (uuid.getMostSignificantBits() >> (8 * i));
        }
        return bytes;
    }

    BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    static BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }
}
