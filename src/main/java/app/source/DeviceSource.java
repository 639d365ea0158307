/*
 * Supplies one device on each call.
 */
package app.source;

public interface DeviceSource {
    Object get();
}
