/*
 * Accepts entries that are readable and not directories; together with DirectoryFilter it splits a
 * folder's readable contents into the two groups the file browser lists, with directories placed
 * before files.
 */
package app.terminal;

import java.io.File;
import java.io.FileFilter;

/**
 * This class implements a file filter for files.
 */
public final class FileOnlyFilter implements FileFilter {

    public final FileBrowserDialog browser;

    /**
     * Constructor for creating a file filter for files only.
     *
     * @param browser File browser dialog.
     */
    public FileOnlyFilter(FileBrowserDialog browser) {
        this.browser = browser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(File file) {
        return !file.isDirectory() && file.canRead();
    }
}
