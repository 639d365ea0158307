/*
 * Wakes a thread waiting in the manager when a terminal's card presence changes, by setting the
 * manager's changed flag and signalling its condition.
 */
package com.obvario.smartcardio;

/**
 * The CardChangeNotifier class lets a BluetoothCardTerminal signal a card
 * presence change to the BluetoothTerminalManager.
 */
public final class CardChangeNotifier {

    /**
     * The Bluetooth terminal manager.
     */
    public final BluetoothTerminalManager manager;

    /**
     * Constructs a CardChangeNotifier object with the specified card terminal
     * manager.
     *
     * @param manager the card terminal manager.
     */
    public CardChangeNotifier(BluetoothTerminalManager manager) {
        this.manager = manager;
    }

    /**
     * Signals the BluetoothTerminalManager that a terminal state has changed.
     */
    public final void signalChange() {
        // The flag is set under the manager's lock before signalling, so a waiter testing changed
        // under that lock cannot miss it. signal wakes one waiter.
        this.manager.lock.lock();
        try {
            this.manager.changed = true;
            this.manager.changedCondition.signal();
        } finally {
            this.manager.lock.unlock();
        }
    }
}
