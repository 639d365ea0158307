/*
 * Holds five timeouts in milliseconds, each starting at DEFAULT_TIMEOUT, which is 10000 ms, or ten
 * seconds. BluetoothTerminalManager.getTimeouts returns a terminal's own instance, so changes made
 * here apply to that terminal. Getters return the stored field, and each setter rejects negative
 * values with IllegalArgumentException while storing zero or any positive value unchanged.
 */
package com.obvario.smartcardio;

/**
 * Class for setting and getting timeout values for reader events. <code>TerminalTimeouts</code>
 * sets and gets timeout values in milliseconds.
 */
@SuppressWarnings("WeakerAccess")
public class TerminalTimeouts {
    public static final long DEFAULT_TIMEOUT = 10000L;
    /**
     * The fields are public, so assigning to them directly skips the setters' negative check and
     * can store any long.
     */
    public long connectionTimeout = DEFAULT_TIMEOUT;
    public long powerTimeout = DEFAULT_TIMEOUT;
    public long protocolTimeout = DEFAULT_TIMEOUT;
    public long apduTimeout = DEFAULT_TIMEOUT;
    public long controlTimeout = DEFAULT_TIMEOUT;

    /**
     * Gets the current apduTimeout value set in this <code>TerminalTimeouts</code> object.
     */
    public long getApduTimeout() {
        return this.apduTimeout;
    }

    /**
     * Gets the current connectionTimeout value set in this <code>TerminalTimeouts</code> object.
     */
    public long getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * Gets the current ControlTimeout value set in this <code>TerminalTimeouts</code> object.
     */
    public long getControlTimeout() {
        return this.controlTimeout;
    }

    /**
     * Gets the current PowerTimeout value set in this <code>TerminalTimeouts</code> object.
     */
    public long getPowerTimeout() {
        return this.powerTimeout;
    }

    /**
     * Gets the current ProtocolTimeout value set in this <code>TerminalTimeouts</code> object.
     */
    public long getProtocolTimeout() {
        return this.protocolTimeout;
    }

    /**
     * Constructs a <code>TerminalTimeouts</code> object.
     */
    public TerminalTimeouts() {
    }

    /**
     * Sets the apdutimeout value in this <code>TerminalTimeouts</code> object.
     *
     * @param value the apdutimeout value.
     */
    public void setApduTimeout(long value) {
        // Only negative values are refused. For example, -1 throws with a message ending in "-1",
        // while 0 is stored as is.
        if (value < 0) {
            throw new IllegalArgumentException("Timeout must not be negative: " + value);
        } else {
            this.apduTimeout = value;
        }
    }

    /**
     * Sets the connectionTimeout value in this <code>TerminalTimeouts</code> object.
     *
     * @param value the connectionTimeout value.
     */
    public void setConnectionTimeout(long value) {
        // The same rule as the other setters applies: a value of 0 passes the check and replaces
        // the 10000 default.
        if (value < 0) {
            throw new IllegalArgumentException("Timeout must not be negative: " + value);
        } else {
            this.connectionTimeout = value;
        }
    }

    /**
     * Sets the ControlTimeout value in this <code>TerminalTimeouts</code> object.
     *
     * @param value the ControlTimeout value.
     */
    public void setControlTimeout(long value) {
        // A rejected value leaves the earlier setting in place, because the field is written only
        // in the else branch.
        if (value < 0) {
            throw new IllegalArgumentException("Timeout must not be negative: " + value);
        } else {
            this.controlTimeout = value;
        }
    }

    /**
     * Sets the PowerTimeout value in this <code>TerminalTimeouts</code> object.
     *
     * @param value the PowerTimeout value.
     */
    public void setPowerTimeout(long value) {
        // No upper limit is enforced, so any non-negative long up to Long.MAX_VALUE is accepted
        // and stored.
        if (value < 0) {
            throw new IllegalArgumentException("Timeout must not be negative: " + value);
        } else {
            this.powerTimeout = value;
        }
    }

    /**
     * Sets the protocolTimeout value in this <code>TerminalTimeouts</code> object.
     *
     * @param value the protocolTimeout value.
     */
    public void setProtocolTimeout(long value) {
        // For example, setProtocolTimeout(2500) stores 2500, while setProtocolTimeout(-5) throws
        // "Timeout must not be negative: -5" and keeps the old value.
        if (value < 0) {
            throw new IllegalArgumentException("Timeout must not be negative: " + value);
        } else {
            this.protocolTimeout = value;
        }
    }
}
