package com.company.product.services.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

/**
 * Localized messages from the "i18n/messages" bundle in the current default locale, falling
 * back to en_US for keys or locales the bundle lacks, and to the key itself when no bundle
 * holds it. Messages are MessageFormat patterns when arguments are given.
 */
public final class Lang {

    public static final Locale US_LOCALE = new Locale("en", "US");

    static final String BUNDLE_BASE_NAME = "i18n/messages";
    /**
     * Without fallback, getBundle never switches to the JVM default locale. The parent chain, as
     * in messages_de_DE, messages_de, messages, is still searched.
     */
    static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /**
     * Volatile so a locale set on one thread is used by get on every other thread.
     */
    private static volatile Locale defaultLocale = US_LOCALE;

    private Lang() {
    }

    public static Locale getDefaultLocale() {
        return defaultLocale;
    }

    public static void setDefaultLocale(Locale locale) {
        defaultLocale = Objects.requireNonNull(locale, "locale");
    }

    public static String get(String key, Object... args) {
        // A null key gives null, not the key.
        if (key == null) {
            return null;
        }
        // Read once, so a concurrent setDefaultLocale cannot mix one locale's pattern with
        // another's formatting.
        Locale locale = defaultLocale;
        String pattern = find(key, locale);
        if (pattern == null && !US_LOCALE.equals(locale)) {
            pattern = find(key, US_LOCALE);
        }
        if (pattern == null) {
            return key;
        }
        // Without arguments the pattern is returned as is. In that case quotes and braces are not
        // processed: "it''s" keeps both quotes.
        return (args == null || args.length == 0) ? pattern : new MessageFormat(pattern, locale).format(args);
    }

    private static String find(String key, Locale locale) {
        try {
            // ResourceBundle caches loaded bundles, so repeated lookups do not reread the files.
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale, Lang.class.getClassLoader(), CONTROL);
            return bundle.containsKey(key) ? bundle.getString(key) : null;
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
