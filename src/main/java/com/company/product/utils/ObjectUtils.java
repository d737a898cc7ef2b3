package com.company.product.utils;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * @return the first argument that is not null, or null when all are
     */
    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        // A null array, as in firstNonNull((Object[]) null), gives null instead of throwing.
        if (values != null) {
            for (T value : values) {
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
