/*
 * Robolectric shadow for BluetoothGatt that carries the app's GATT calls to the stand-in reader;
 * no part of the product. Results come back on the reader's radio thread.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;

@Implements(BluetoothGatt.class)
public class StandInGatt extends ShadowBluetoothGatt {
    @RealObject
    BluetoothGatt realGatt;
    StandInReader reader;

    @Override
    @Implementation
    protected boolean discoverServices() {
        reader.air.execute(() -> reader.callback.onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    @Implementation
    protected List<BluetoothGattService> getServices() {
        return reader.services;
    }

    @Override
    @Implementation
    protected boolean requestMtu(int mtu) {
        reader.air.execute(() -> reader.callback.onMtuChanged(realGatt, Math.min(mtu, 247), BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Override
    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // On Android this call only routes notifications locally and the device starts sending
        // after the descriptor write; here it alone makes the reader notify, and writeDescriptor
        // ignores its value.
        reader.air.execute(() -> {
            if (enable) {
                reader.notifying.add(characteristic);
            } else {
                reader.notifying.remove(characteristic);
            }
        });
        return true;
    }

    @Override
    @Implementation
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        reader.air.execute(() -> reader.callback.onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return BluetoothStatusCodes.SUCCESS;
    }

    @Override
    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        reader.air.execute(() -> {
            characteristic.setValue(reader.read(characteristic));
            reader.callback.onCharacteristicRead(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Override
    @Implementation
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        byte[] copy = value.clone();
        reader.air.execute(() -> {
            reader.callback.onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            reader.write(characteristic, copy);
        });
        return BluetoothStatusCodes.SUCCESS;
    }

    @Override
    @Implementation
    protected void disconnect() {
        reader.disconnect();
    }
}
