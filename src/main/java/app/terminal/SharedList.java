/*
 * Exposes one process-wide ArrayList through the static INSTANCE created at class initialization;
 * the list has no synchronization.
 */
package app.terminal;

import java.util.ArrayList;

public final class SharedList {
    public static final SharedList INSTANCE;
    public final ArrayList items;

    static {
        INSTANCE = new SharedList();
    }

    public SharedList() {
        items = new ArrayList();
    }
}
