/*
 * Null-or-empty check for strings; whitespace-only text counts as non-empty.
 */
package com.company.product.utils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
