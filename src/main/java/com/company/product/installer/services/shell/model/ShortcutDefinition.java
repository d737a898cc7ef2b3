/*
 * Pairs a Shortcut entry from the configuration with the two folders it is resolved against. The
 * folders are stored here, and every other shortcut property is read from the Shortcut each time
 * its getter is called.
 */
package com.company.product.installer.services.shell.model;

import com.company.product.installer.services.config.dto.Shortcut;

import java.io.File;

/**
 * A shortcut of the install script placed in a folder: the shortcut file goes into
 * shortcutFileFolder and points into installFolder.
 */
public class ShortcutDefinition {

    private final File shortcutFileFolder;
    private final File installFolder;
    private final Shortcut shortcut;

    /**
     * Takes the arguments as given with no null checks. A null shortcut fails only later, with a
     * NullPointerException from the first delegating getter.
     */
    public ShortcutDefinition(File shortcutFileFolder, File installFolder, Shortcut shortcut) {
        this.shortcutFileFolder = shortcutFileFolder;
        this.installFolder = installFolder;
        this.shortcut = shortcut;
    }

    public File getShortcutFileFolder() {
        return shortcutFileFolder;
    }

    public File getInstallFolder() {
        return installFolder;
    }

    public String getDisplay() {
        return shortcut.getDisplay();
    }

    public String getDescription() {
        return shortcut.getDescription();
    }

    public String getExec() {
        return shortcut.getExec();
    }

    public String getArguments() {
        return shortcut.getArguments();
    }

    public String getFolder() {
        return shortcut.getFolder();
    }

    public boolean isElevate() {
        return shortcut.isElevate();
    }

    public boolean isUninstaller() {
        return shortcut.isUninstaller();
    }

    public String getIcon() {
        return shortcut.getIcon();
    }

    /**
     * Passed through as is, with no range check on the icon index here.
     */
    public int getIconIndex() {
        return shortcut.getIconIndex();
    }
}
