/*
 * Presents the manager's terminal list through the javax.smartcardio CardTerminals API. list
 * filters terminals by live card presence, or by each terminal's previous and current presence
 * snapshots for insertion and removal. waitForChange refreshes those snapshots on every terminal
 * before and after waiting on the manager. Until waitForChange has run once, insertion and removal
 * queries are answered as presence and absence.
 */
package com.obvario.smartcardio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminals;

/**
 * BluetoothCardTerminals is the collection of the Bluetooth card terminals
 * known to the terminal manager.
 */
public final class BluetoothCardTerminals extends CardTerminals {

    /**
     * The terminal manager object.
     */
    public final BluetoothTerminalManager manager;
    /**
     * The terminal list, shared with the terminal manager.
     */
    public final ArrayList terminals;
    /**
     * Set once waitForChange has been called. Until then, list treats
     * CARD_INSERTION as CARD_PRESENT and CARD_REMOVAL as CARD_ABSENT.
     */
    public boolean changeWaiting;

    public BluetoothCardTerminals(BluetoothTerminalManager manager) {
        this.manager = manager;
        // This is the same list object as manager.devices, so terminals registered by scans appear
        // here without copying.
        this.terminals = manager.devices;
    }

    /**
     * Returns an unmodifiable list of the terminals that match the specified
     * card state.
     *
     * @param state the wanted terminal's card state.
     * @return a list of BluetoothCardTerminal.
     * @throws CardException if the card state of a terminal cannot be queried.
     */
    @Override
    public final synchronized List list(State state) throws CardException {
        BluetoothCardTerminal terminal;
        ArrayList list;

        list = new ArrayList();
        // Called only to throw NullPointerException when state is null.
        state.getClass();

        /*
         * Before the first waitForChange, insertion and removal are tested as
         * presence and absence.
         */
        if (!this.changeWaiting) {
            if (state == State.CARD_INSERTION) {
                state = State.CARD_PRESENT;
            } else if (state == State.CARD_REMOVAL) {
                state = State.CARD_ABSENT;
            }
        }

        // Iterates under the list's monitor, which is also taken when scans add terminals.
        synchronized (this.terminals) {
            for (Object obj : this.terminals) {
                terminal = (BluetoothCardTerminal) obj;

                switch (state) {
                    case CARD_INSERTION:
                        // Insertion means the snapshot moved from 1 or below to above 1. For
                        // example, previousState 1 with currentState 2 is listed, while 2 with 6
                        // is not.
                        if ((terminal.previousState <= 1)
                                && (terminal.currentState > 1)) {
                            list.add(terminal);
                        }
                        break;
                    case CARD_REMOVAL:
                        if ((terminal.previousState > 1)
                                && (terminal.currentState <= 1)) {
                            list.add(terminal);
                        }
                        break;
                    case CARD_PRESENT:
                        // isCardPresent may bring the link up and block for the connection
                        // timeout. A CardException from any terminal aborts the whole listing.
                        if (terminal.isCardPresent()) {
                            list.add(terminal);
                        }
                        break;


                    case CARD_ABSENT:
                        if (!terminal.isCardPresent()) {
                            list.add(terminal);
                        }
                        break;
                    case ALL:
                        list.add(terminal);
                        break;
                    default:
                        throw new CardException("Unknown state: " + state);
                }
            }
        }
        // Callers receive a read-only view of the freshly built list.
        return Collections.unmodifiableList(list);
    }

    /**
     * Waits for a change in the CardTerminals and returns true if an event occurred.
     *
     * @throws CardException if the wait fails.
     */
    @Override
    public final synchronized boolean waitForChange(long timeout) throws CardException {
        boolean result = false;
        BluetoothCardTerminal terminal;

        if (timeout < 0) {
            throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
        }

        this.changeWaiting = true;
        synchronized (this.terminals) {
            // The first refresh makes currentState the pre-wait state. After a successful wait,
            // the second refresh moves it into previousState and stores the post-wait state, which
            // is what list compares for CARD_INSERTION and CARD_REMOVAL. A card inserted or
            // removed since the last call already shows here, and ends the call without waiting.
            for (Object obj : this.terminals) {
                terminal = (BluetoothCardTerminal) obj;
                terminal.updateState();
                result |= (terminal.previousState <= 1) != (terminal.currentState <= 1);
            }
        }
        if (result) {
            return true;
        }

        // The manager does the wait, and its result is returned unchanged.
        result = this.manager.waitForTerminalChange(timeout);
        // When the wait reports no change, the snapshots keep the values from the first refresh.
        if (result) {
            synchronized (this.terminals) {
                for (Object obj : this.terminals) {
                    terminal = (BluetoothCardTerminal) obj;
                    terminal.updateState();
                }
            }
        }
        return result;
    }
}
