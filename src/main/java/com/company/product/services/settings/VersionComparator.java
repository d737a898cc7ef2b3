package com.company.product.services.settings;

import java.math.BigInteger;

/**
 * Compares dotted versions such as "10.4.0.52013" part by part, numerically; a missing part
 * counts as 0, so "1.2" equals "1.2.0". A part with a non-numeric tail ("3-beta") is compared by
 * its leading digits first, then by the tail as text.
 */
public final class VersionComparator {

    private VersionComparator() {
    }

    /**
     * @return a negative number, zero or a positive number as v1 is lower than, equal to or
     *         higher than v2
     */
    public static int compare(String v1, String v2) {
        // v1 and v2 must not be null. split drops trailing empty parts, so "1.2." compares as
        // "1.2".
        String[] parts1 = v1.trim().split("\\.");
        String[] parts2 = v2.trim().split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // A missing part is compared as "", which comparePart reads as 0 with no tail.
            int result = comparePart(i < parts1.length ? parts1[i] : "", i < parts2.length ? parts2[i] : "");
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int comparePart(String p1, String p2) {
        int digits1 = leadingDigits(p1);
        int digits2 = leadingDigits(p2);
        // BigInteger makes "10" rank above "9", and a part longer than a long cannot overflow.
        int result = number(p1, digits1).compareTo(number(p2, digits2));
        // Equal numbers fall back to the tail as text: "3-beta" vs "3" compares "-beta" with "",
        // so "3-beta" ranks higher.
        return result != 0 ? result : p1.substring(digits1).compareTo(p2.substring(digits2));
    }

    private static int leadingDigits(String part) {
        int i = 0;
        // Only ASCII 0-9 count, so number() always gets plain decimal text.
        while (i < part.length() && part.charAt(i) >= '0' && part.charAt(i) <= '9') {
            i++;
        }
        return i;
    }

    private static BigInteger number(String part, int digits) {
        return digits == 0 ? BigInteger.ZERO : new BigInteger(part.substring(0, digits));
    }
}
