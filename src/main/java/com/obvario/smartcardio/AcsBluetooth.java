/*
 * Registers a JCA security provider that maps the TerminalFactory type "Bluetooth" to the nested
 * Factory. javax.smartcardio builds that Factory with the parameter given to
 * TerminalFactory.getInstance. Factory requires a non-null BluetoothTerminalManager and builds a
 * new BluetoothCardTerminals around it on every engineTerminals call.
 */
package com.obvario.smartcardio;

import java.security.Provider;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * This class implements the Bluetooth provider of Bluetooth readers. An instance of it can be
 * obtained through the {@code TerminalFactory} from the {@code "Bluetooth"} factory type.
 * <p>
 * An instance of {@link BluetoothTerminalManager} must be supplied when {@code getInstance}
 * is called.
 *
 * @see BluetoothTerminalManager
 * @see CardTerminal
 */
@SuppressWarnings({"serial", "JavadocReference"})
public final class AcsBluetooth extends Provider {
    private static final long serialVersionUID = -6918878807915829533L;

    public AcsBluetooth() {
        super("AcsBluetooth", 0.1, "Example Bluetooth provider");

        // The value must be the nested class's binary name, with '$', because the provider
        // framework loads the class reflectively from this string.
        put("TerminalFactory.Bluetooth", "com.obvario.smartcardio.AcsBluetooth$Factory");
    }

    @SuppressWarnings("WeakerAccess")
    public static final class Factory extends TerminalFactorySpi {
        public final BluetoothTerminalManager manager;

        /**
         * Accepts the manager as an untyped parameter.
         */
        public Factory(Object o) {
            // A parameter of any other type fails here with ClassCastException. A null passes the
            // cast and is then rejected by the null check.
            this((BluetoothTerminalManager) o);
        }

        public Factory(BluetoothTerminalManager manager) {
            if (manager == null) {
                throw new IllegalArgumentException("Manager must not be null");
            } else {
                this.manager = manager;
            }
        }

        @Override
        public CardTerminals engineTerminals() {
            return new BluetoothCardTerminals(this.manager);
        }
    }
}
