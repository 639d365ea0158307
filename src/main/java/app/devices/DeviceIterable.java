/*
 * Pairs a device source with a ProviderFunction and returns a new DeviceIterator over this object
 * each time iteration begins.
 */
package app.devices;

import app.source.DeviceSource;

import java.util.Iterator;

public final class DeviceIterable implements DeviceSequence {
    public final DeviceSource source;

    public final ProviderFunction mapper;

    public DeviceIterable(DeviceSource deviceSource, ProviderFunction providerFunction) {
        this.source = deviceSource;
        this.mapper = providerFunction;
    }

    @Override
    public Iterator iterator() {
        return new DeviceIterator(this);
    }
}
