/*
 * Enables the given menu item when run; InfoTask posts it to the UI thread after a terminal query.
 * Every taskId value leads to the same setEnabled(true) call.
 */
package app.terminal;

import android.view.MenuItem;

public final class MenuEnableTask implements Runnable {
    public final int taskId;
    public final MenuItem menuItem;

    public MenuEnableTask(int taskId, MenuItem menuItem) {
        this.taskId = taskId;
        this.menuItem = menuItem;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                menuItem.setEnabled(true);
                break;
            case 1:
                menuItem.setEnabled(true);
                break;
            default:
                menuItem.setEnabled(true);
        }
    }
}
