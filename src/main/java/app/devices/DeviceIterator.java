/*
 * Walks a DeviceIterable without end: each step maps the iterable through its provider function,
 * which asks the source for the next device.
 */
package app.devices;

import java.util.Iterator;

public final class DeviceIterator implements Iterator {
    public final DeviceIterable iterable;

    public DeviceIterator(DeviceIterable iterable) {
        this.iterable = iterable;
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public Object next() {
        return this.iterable.mapper.apply(this.iterable);
    }
}
