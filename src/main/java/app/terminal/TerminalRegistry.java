/*
 * Keeps one shared registry that maps card terminal names to terminal entries and to worker
 * threads, plus a settable callback. Lookups and removals key both maps by CardTerminal.getName(),
 * so the two maps line up only when entries are added to both under the same name.
 */
package app.terminal;

import java.util.HashMap;

import javax.smartcardio.CardTerminal;

/**
 * This class stores the card terminal list, thread list, and a main activity callback.
 */
public final class TerminalRegistry {

    /**
     * Shared instance; the maps are plain HashMaps with no synchronization of their own.
     */
    public static final TerminalRegistry instance = new TerminalRegistry();

    public MainActivityCallback listener;
    public final HashMap terminals = new HashMap<>();
    public final HashMap threads = new HashMap<>();

    /**
     * Returns true if the card terminal exists in the list.
     *
     * @param terminal Card terminal.
     * @return True if the card terminal exists in the list.
     */
    public final boolean hasTerminal(CardTerminal terminal) {
        if (terminal == null) {
            throw new IllegalArgumentException("Terminal must not be null");
        }

        return terminals.containsKey(terminal.getName());
    }

    /**
     * Removes a card terminal with the thread from the lists.
     *
     * @param terminal Card terminal.
     */
    public final void removeTerminal(CardTerminal terminal) {
        // Removal interrupts the thread stored under the name before dropping both entries; a null
        // terminal throws from hasTerminal, and an unknown name does nothing.
        if (hasTerminal(terminal)) {
            Thread thread = (Thread) threads.get(terminal.getName());

            if (thread != null) {
                thread.interrupt();
            }

            threads.remove(terminal.getName());
            terminals.remove(terminal.getName());
        }
    }
}
