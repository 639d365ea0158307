/*
 * Wraps a DeviceSource as a one-argument function. apply throws through Checks when its argument
 * is null, and otherwise returns whatever the source's get yields.
 */
package app.devices;

import app.function.UnaryFunction;
import app.runtime.AbstractFunction;
import app.runtime.Checks;
import app.source.DeviceSource;

public final class ProviderFunction extends AbstractFunction implements UnaryFunction {
    public final DeviceSource source;

    public ProviderFunction(DeviceSource deviceSource) {
        super(1);
        this.source = deviceSource;
    }

    // The argument is only checked; the result always comes from the source.
    @Override
    public Object apply(Object obj) {
        Checks.checkNotNull("it", obj);
        return this.source.get();
    }
}
