/*
 * Handles a tap in the file browser list: ".." moves to the parent of the current directory, a
 * directory name opens that directory, and any other entry writes its absolute path into the
 * activity's file text view and closes the dialog.
 */
package app.terminal;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
 * This class implements a listener for clicking items in a file list.
 */
public final class FileListItemClickListener implements AdapterView.OnItemClickListener {

    public final FileBrowserDialog browser;

    /**
     * Constructor for creating a file list item click listener.
     *
     * @param browser File browser dialog.
     */
    public FileListItemClickListener(FileBrowserDialog browser) {
        this.browser = browser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        String name = (String) browser.listView.getItemAtPosition(position);
        File file;

        // ".." is the entry showDirectory adds only when the current directory has a parent.
        if (name.equals("..")) {
            file = browser.currentDir.getParentFile();
        } else {
            file = new File(browser.currentDir, name);
        }

        if (file.isDirectory()) {
            browser.showDirectory(file);
        } else {
            // With no listener the choice is dropped, but the dialog still closes.
            if (browser.listener != null) {
                browser.listener.activity.fileTextView.setText(file.getAbsolutePath());
            }
            browser.dialog.dismiss();
        }
    }
}
