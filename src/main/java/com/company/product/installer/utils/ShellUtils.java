package com.company.product.installer.utils;

import java.util.Arrays;

public class ShellUtils {

    /**
     * Returns the arguments the program acts on: launchers may pass empty or blank arguments,
     * which are dropped, and the others are trimmed.
     */
    public static String[] getCommandLineArguments(String[] args) {
        // A null array gives an empty one, never null.
        if (args == null) {
            return new String[0];
        }
        // Example: [" a ", "", null, "  "] gives ["a"]. The order of the kept arguments is
        // unchanged.
        return Arrays.stream(args)
                .filter(arg -> arg != null && !arg.trim().isEmpty())
                .map(String::trim)
                .toArray(String[]::new);
    }
}
