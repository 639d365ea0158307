/*
 * Provides a full-screen file picker built from a plain Dialog and a ListView. The constructor
 * wires FileListItemClickListener to the list and opens the app's external files directory. Each
 * showDirectory call replaces currentDir and the adapter, and the click listener either calls back
 * into showDirectory or writes the chosen path and dismisses the dialog. The caller sets listener
 * and shows the dialog.
 */
package app.terminal;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * This class represents a file browser dialog.
 */
public final class FileBrowserDialog {

    public final Activity activity;
    public final Dialog dialog;
    public final ListView listView;
    public File currentDir;
    public MainActivityCallback listener;

    /**
     * Constructor for creating a file browser dialog.
     *
     * @param activity Activity.
     */
    public FileBrowserDialog(Activity activity) {
        this.activity = activity;
        this.dialog = new Dialog(activity);
        this.listView = new ListView(activity);
        this.listView.setOnItemClickListener(new FileListItemClickListener(this));
        this.dialog.setContentView(this.listView);
        // Resize the dialog to full screen
        if (this.dialog.getWindow() != null) {
            this.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // getExternalFilesDir can return null, for example when storage is not available;
        // showDirectory then leaves the list empty and currentDir unset.
        showDirectory(activity.getExternalFilesDir(null));
    }

    /**
     * Shows the directory and lists any subdirectories and files.
     *
     * @param directory Directory.
     */
    public final void showDirectory(File directory) {
        if (directory != null) {
            // currentDir changes even if the directory turns out to be missing or unlistable, and
            // the old listing then stays on screen.
            currentDir = directory;

            if (currentDir.exists()) {
                FileFilter directoryFilter = new DirectoryFilter();
                FileFilter fileFilter = new FileOnlyFilter(this);
                File[] directories = currentDir.listFiles(directoryFilter);
                File[] files = currentDir.listFiles(fileFilter);

                // listFiles returns null on an I/O error or when the path is not a directory; then
                // nothing is shown.
                if (directories != null && files != null) {
                    String[] names;
                    int index = 0;

                    // A root directory gets no ".." entry; otherwise slot 0 holds ".." and the
                    // array is one larger. For example, 2 folders and 3 files under a non-root
                    // path give 6 names: "..", the 2 folders, then the 3 files.
                    if (currentDir.getParentFile() == null) {
                        names = new String[directories.length + files.length];
                    } else {
                        names = new String[directories.length + files.length + 1];
                        names[index++] = "..";
                    }

                    // Sorting uses File's path order, so each group is ordered by path, and
                    // directories still come before files.
                    Arrays.sort(directories);
                    Arrays.sort(files);

                    for (File subdirectory : directories) {
                        names[index++] = subdirectory.getName();
                    }

                    for (File file : files) {
                        names[index++] = file.getName();
                    }

                    dialog.setTitle(currentDir.getPath());

                    ListAdapter listAdapter = new ArrayAdapter<>(
                            activity, android.R.layout.simple_list_item_1, names);
                    listView.setAdapter(listAdapter);
                }
            }
        }
    }
}
