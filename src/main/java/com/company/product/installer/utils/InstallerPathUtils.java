package com.company.product.installer.utils;

public class InstallerPathUtils {

    private static final String INVALID_WINDOWS_PATH_CHARACTERS = "<>\"|?*";

    /**
     * Tells whether a Windows install path holds a character that Windows does not allow in a
     * path: one of <>"|?*, a control character, or a colon other than the drive's, as in "C:".
     */
    public static boolean containsInvalidInstallerPathCharacters(String path) {
        // A null path throws NullPointerException.
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // In "C:\Apps" the colon at index 1 is the drive's. In "C:\a:b" the colon at index 4
            // is rejected. Tab and other characters below 32 are rejected too.
            if (c < 32 || INVALID_WINDOWS_PATH_CHARACTERS.indexOf(c) >= 0 || (c == ':' && i != 1)) {
                return true;
            }
        }
        return false;
    }
}
