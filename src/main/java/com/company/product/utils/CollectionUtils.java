/*
 * Short builders for mutable collections from inline items; each call returns a new collection
 * that the caller owns and may change.
 */
package com.company.product.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    @SafeVarargs
    public static <T> ArrayList<T> arl(T... items) {
        // Copying into an ArrayList makes the list growable, which the fixed-size Arrays.asList
        // view is not.
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * A map built from alternating keys and values, in the given order:
     * map("k1", "v1", "k2", "v2").
     */
    public static LinkedHashMap<String, String> map(String... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs, got " + keysAndValues.length + " items");
        }
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // A repeated key keeps its first position but takes the later value: map("a", "1",
            // "a", "2") gives {a=2}.
            result.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    @SafeVarargs
    public static <T> HashSet<T> set(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
