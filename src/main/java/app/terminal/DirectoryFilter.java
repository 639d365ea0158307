/*
 * Accepts only readable directories, so unreadable folders are left out of the browser listing.
 */
package app.terminal;

import java.io.File;
import java.io.FileFilter;

/**
 * This class implements a file filter for directories.
 */
public final class DirectoryFilter implements FileFilter {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(File file) {
        return file.isDirectory() && file.canRead();
    }
}
