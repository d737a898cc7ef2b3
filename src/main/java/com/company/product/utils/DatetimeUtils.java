package com.company.product.utils;

import org.joda.time.DateTime;

public final class DatetimeUtils {

    private DatetimeUtils() {
    }

    /**
     * Now, in the system's default time zone.
     */
    public static DateTime getCurrentDatetime() {
        // Each call gives a new instant, so two calls can differ.
        return DateTime.now();
    }
}
