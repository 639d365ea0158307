/*
 * A sequence of devices that can be walked with an iterator.
 */
package app.devices;

import java.util.Iterator;

public interface DeviceSequence {
    Iterator iterator();
}
