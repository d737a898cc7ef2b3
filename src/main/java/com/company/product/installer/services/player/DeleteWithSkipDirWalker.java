package com.company.product.installer.services.player;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

/**
 * Empties a folder but for the skipped paths: a skipped file or folder is kept whole, and so are
 * the folders on the way to it.
 */
public class DeleteWithSkipDirWalker {

    /**
     * Matched as exact strings against getAbsolutePath, so each entry must be written in that same
     * absolute form.
     */
    private final Set<String> skipAbsPaths;

    public DeleteWithSkipDirWalker(Set<String> skipAbsPaths) {
        this.skipAbsPaths = skipAbsPaths;
    }

    /**
     * Returns false when something that is not skipped could not be deleted.
     */
    public boolean start(File folder) {
        boolean deleted = true;
        File[] children = folder.listFiles();
        // listFiles returns null for a non-folder or on an I/O error, and that counts as a
        // failure.
        if (children == null) {
            return false;
        }
        for (File child : children) {
            // &= does not short-circuit, so siblings are still deleted after one fails.
            deleted &= walk(child);
        }
        return deleted;
    }

    private boolean walk(File file) {
        if (skipAbsPaths.contains(file.getAbsolutePath())) {
            return true;
        }
        // A link to a folder is deleted as a link; the folder it points to is left untouched.
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            // A failure below keeps this folder, and it makes every ancestor report failure too.
            if (!start(file)) {
                return false;
            }
            // a folder that holds a skipped path stays
            return holdsSkippedPath(file) || file.delete();
        }
        return file.delete();
    }

    private boolean holdsSkippedPath(File folder) {
        // The separator stops /a/b from counting as a holder of /a/bc.
        String prefix = folder.getAbsolutePath() + File.separator;
        for (String path : skipAbsPaths) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
