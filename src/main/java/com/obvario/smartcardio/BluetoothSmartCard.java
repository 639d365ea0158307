/*
 * Keeps one process-wide object that pairs a BluetoothTerminalManager with a TerminalFactory of
 * type "Bluetooth". The factory comes from a new AcsBluetooth provider and receives the manager as
 * its parameter. Either field can end up null: the manager when its construction throws
 * NullPointerException, the factory when the lookup throws NoSuchAlgorithmException.
 */
package com.obvario.smartcardio;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.smartcardio.TerminalFactory;

/**
 * A singleton access object. Create TerminalFactory instance. e.g.
 * <pre><code>{@code
 * TerminalFactory factory = BluetoothSmartCard.getInstance(context).getFactory();
 * }</pre></code>
 */
public final class BluetoothSmartCard {

    public static volatile BluetoothSmartCard instance = null;

    public final BluetoothTerminalManager manager;
    public final TerminalFactory factory;

    /**
     * Constructor
     */
    public BluetoothSmartCard(Context context) {
        BluetoothTerminalManager terminalManager;
        try {
            // A null context, or a device with no BluetoothManager or adapter, throws
            // NullPointerException, which leaves the manager null. The Factory constructor rejects
            // a null manager.
            terminalManager = new BluetoothTerminalManager(context.getApplicationContext());
        } catch (NullPointerException e) {
            terminalManager = null;
        }
        manager = terminalManager;
        Provider provider = new AcsBluetooth();
        TerminalFactory terminalFactory;
        try {
            terminalFactory = TerminalFactory.getInstance("Bluetooth", manager, provider);
        } catch (NoSuchAlgorithmException e) {
            terminalFactory = null;
        }
        factory = terminalFactory;
    }

    /**
     * Get an instance of BluetoothSmartCard.
     *
     * @param context Context
     * @return a BluetoothSmartCard
     */
    public static BluetoothSmartCard getInstance(Context context) {
        // Double-checked locking: the volatile field makes the fully built object visible to
        // threads that take the unlocked fast path. Only the first caller's context is used, and
        // contexts passed later are ignored.
        if (instance == null) {
            synchronized (BluetoothSmartCard.class) {
                if (instance == null) {
                    instance = new BluetoothSmartCard(context);
                }
            }
        }
        return instance;
    }

    /**
     * Get a TerminalFactory
     *
     * @return a factory object
     */
    public TerminalFactory getFactory() {
        return factory;
    }

    /**
     * Get a BluetoothTerminalManager
     *
     * @return a manager object
     */
    public BluetoothTerminalManager getManager() {
        return manager;
    }
}
