/*
 * Finds which locales have a message bundle file by probing the class path for each available
 * language_COUNTRY locale. It caches the sorted result on first use and matches loosely parsed
 * codes against it. Codes such as "de-de" and " DE_de " both become de_DE before matching.
 */
package com.company.product.services.i18n;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The locales the message bundle has a file for, in the "ll_CC" form.
 */
public final class LocaleService {

    private static volatile List<Locale> supportedLocales;

    private LocaleService() {
    }

    /**
     * The supported locale equal to the given "ll_CC" code, else a supported one with the same
     * language, else {@link Lang#US_LOCALE}.
     */
    public static Locale findLocaleMatch(String localeCode) {
        Locale requested = parse(localeCode);
        if (requested == null) {
            return Lang.US_LOCALE;
        }
        List<Locale> supported = getSupportedLocales();
        if (supported.contains(requested)) {
            return requested;
        }
        // Language fallback takes the first match in code order: for "de_LU", with de_AT and de_DE
        // supported, this returns de_AT.
        for (Locale locale : supported) {
            if (locale.getLanguage().equals(requested.getLanguage())) {
                return locale;
            }
        }
        return Lang.US_LOCALE;
    }

    public static boolean isSupportedLocale(String localeCode) {
        Locale locale = parse(localeCode);
        return locale != null && getSupportedLocales().contains(locale);
    }

    /**
     * A JSON array such as [{"code":"en_US","name":"English (United States)"}], each name in its
     * own language.
     */
    public static String getSupportedLocalesAsJson() {
        JsonArray array = new JsonArray();
        for (Locale locale : getSupportedLocales()) {
            JsonObject item = new JsonObject();
            item.addProperty("code", toCode(locale));
            item.addProperty("name", locale.getDisplayName(locale));
            array.add(item);
        }
        return array.toString();
    }

    private static List<Locale> getSupportedLocales() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same list.
        List<Locale> result = supportedLocales;
        if (result == null) {
            result = Collections.unmodifiableList(scanBundleLocales());
            supportedLocales = result;
        }
        return result;
    }

    private static List<Locale> scanBundleLocales() {
        ClassLoader loader = LocaleService.class.getClassLoader();
        List<Locale> result = new ArrayList<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            // Only plain language_COUNTRY locales are probed. Language-only, script and variant
            // locales are skipped, so a file such as messages_fr.properties is never listed.
            if (locale.getLanguage().isEmpty() || locale.getCountry().isEmpty()
                    || !locale.getVariant().isEmpty() || !locale.getScript().isEmpty()) {
                continue;
            }
            // Lang's no-fallback Control builds the resource name ResourceBundle would load, e.g.
            // i18n/messages_de_DE.properties for de_DE, so this list matches what Lang can find.
            String bundleName = Lang.CONTROL.toBundleName(Lang.BUNDLE_BASE_NAME, locale);
            if (loader.getResource(Lang.CONTROL.toResourceName(bundleName, "properties")) != null) {
                result.add(locale);
            }
        }
        // Sorting by code gives a stable order for the JSON output and for the language fallback.
        result.sort(Comparator.comparing(LocaleService::toCode));
        return result;
    }

    private static Locale parse(String localeCode) {
        if (localeCode == null || localeCode.isBlank()) {
            return null;
        }
        // Splits on the first underscore or hyphen only: "pt-br" gives pt_BR, and "en" gives a
        // country-less locale that no supported entry equals. In "zh_Hant_TW", "HANT_TW" is kept
        // as the country.
        String[] parts = localeCode.trim().split("[_-]", 2);
        return new Locale(parts[0].toLowerCase(Locale.ROOT), parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "");
    }

    private static String toCode(Locale locale) {
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
