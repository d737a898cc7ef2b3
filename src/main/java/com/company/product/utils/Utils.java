package com.company.product.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Set;

public final class Utils {

    private Utils() {
    }

    /**
     * The MD5 digest of the UTF-8 bytes of the text, as 32 lower-case hex digits.
     */
    public static String md5(String text) {
        try {
            // Every Java platform must provide MD5, so the catch is not expected to run. text must
            // not be null.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /**
     * The exception's simple class name and, when it has one, its message:
     * "FileNotFoundException: a.txt".
     */
    public static String getDescription(Throwable t) {
        if (t == null) {
            return "";
        }
        String message = t.getMessage();
        return message == null ? t.getClass().getSimpleName() : t.getClass().getSimpleName() + ": " + message;
    }

    /**
     * The full stack trace text, causes included.
     */
    public static String getFullDescription(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // Closing the PrintWriter flushes into the StringWriter before it is read.
        try (PrintWriter printer = new PrintWriter(writer)) {
            t.printStackTrace(printer);
        }
        return writer.toString();
    }

    /**
     * The innermost cause of the chain; the throwable itself when it has no cause.
     */
    public static Throwable getRootCause(Throwable t) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = t;
        // The identity set stops on a cause cycle: for A -> B -> A it returns A instead of looping
        // forever. A null t gives null.
        while (current != null && current.getCause() != null && seen.add(current)) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Sleeps for the given time; an interrupt ends the sleep early and stays flagged on the thread.
     */
    public static void sleepPeacefully(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restoring the flag lets callers' loops see the interrupt. A thread that is already
            // interrupted returns at once.
            Thread.currentThread().interrupt();
        }
    }
}
