package com.company.product.utils.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class SerializationUtils {

    /**
     * Built once when the class loads. Gson instances are thread-safe, so every caller can share
     * this one.
     */
    private static final Gson SHARED_GSON = createGsonSerializer().create();

    private SerializationUtils() {
    }

    /**
     * A shared, thread-safe Gson built from {@link #createGsonSerializer()}.
     */
    public static Gson getSharedGsonInstance() {
        return SHARED_GSON;
    }

    /**
     * A new builder with HTML escaping off and pretty printing on, for callers to extend.
     */
    public static GsonBuilder createGsonSerializer() {
        return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting();
    }
}
