package com.company.product.utils;

import java.util.Locale;

public final class RenderingUtils {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB", "PB", "EB"};

    private RenderingUtils() {
    }

    /**
     * A byte count in binary units with one decimal, e.g. 1610612736 gives "1.5 GB" and 512
     * gives "512 B".
     */
    public static String prettyBytes(long bytes) {
        // Math.abs(Long.MIN_VALUE) stays negative, so MAX_VALUE takes its place.
        long abs = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (abs < 1024) {
            return bytes + " B";
        }
        // The index of the highest set bit, divided by 10. For 1610612736 = 1.5 * 2^30 that is bit
        // 30, giving unit 3, "GB". The maximum is 6, "EB".
        int unit = (63 - Long.numberOfLeadingZeros(abs)) / 10;
        double value = bytes / Math.pow(1024, unit);
        // The sign is kept: -2048 gives "-2.0 KB". Locale.ROOT always prints a dot.
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit - 1]);
    }
}
