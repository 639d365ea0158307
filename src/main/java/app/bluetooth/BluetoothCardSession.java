/*
 * Defines a Bluetooth reader session that holds one service UUID, two further UUIDs and a
 * one-element array of the service UUID; it reports protocol type 3 and passes manager, device and
 * name to GattCardReader unchanged.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.obvario.smartcardio.BluetoothTerminalManager;

import java.util.UUID;

public final class BluetoothCardSession extends GattCardReader {
	public static final UUID SERVICE_UUID =
		UUID.fromString("3C4AFFF0-4783-3DE5-A983-D348718EF133");

	public static final UUID NOTIFY_CHAR_UUID2 =
		UUID.fromString("3C4AFFF1-4783-3DE5-A983-D348718EF133");

	public static final UUID WRITE_CHAR_UUID =
		UUID.fromString("3C4AFFF2-4783-3DE5-A983-D348718EF133");

	public static final UUID[] SERVICE_UUIDS = {
		SERVICE_UUID
	};

	@Override
	public final int getProtocolType() {
		return 3;
	}

	public BluetoothCardSession(BluetoothTerminalManager mgr, BluetoothDevice device, String name) {
		super(mgr, device, name);
	}
}
