package com.company.product.installer.services.shell.model;

import com.company.product.installer.services.config.dto.RegistryEntry;

import java.util.Arrays;
import java.util.Locale;

/**
 * A registry value to write: the value named key in the key at path below root, holding value as
 * the given type.
 */
public class RegistryKeyDefinition {

    /**
     * Predefined root keys: HKEY_LOCAL_MACHINE, HKEY_CURRENT_USER, HKEY_CLASSES_ROOT, HKEY_USERS
     * and HKEY_CURRENT_CONFIG.
     */
    public enum ROOT {
        HKLM, HKCU, HKCR, HKU, HKCC
    }

    /**
     * Value types: REG_SZ, REG_EXPAND_SZ, REG_MULTI_SZ, REG_BINARY, REG_DWORD and REG_QWORD.
     */
    public enum TYPE {
        STRING, EXPAND_STRING, MULTI_STRING, BINARY, DWORD, QWORD
    }

    private final ROOT root;
    private final String path;
    private final String key;
    private final String value;
    private final TYPE type;

    private RegistryKeyDefinition(ROOT root, String path, String key, String value, TYPE type) {
        this.root = root;
        this.path = path;
        this.key = key;
        this.value = value;
        this.type = type;
    }

    /**
     * Root and type are matched to the enum names ignoring case and surrounding spaces.
     *
     * @throws IllegalArgumentException when the root or the type is missing or unknown
     */
    public static RegistryKeyDefinition create(RegistryEntry entry) {
        // Root is parsed before type, so when both are bad only the root is reported. Path, key
        // and value are kept as given, including null.
        return new RegistryKeyDefinition(parse(ROOT.class, "root", entry.getRoot()), entry.getPath(), entry.getKey(),
                entry.getValue(), parse(TYPE.class, "type", entry.getType()));
    }

    private static <E extends Enum<E>> E parse(Class<E> enumType, String field, String text) {
        // Upper-casing with Locale.ROOT keeps the match locale-independent. Under a Turkish
        // default locale "string" would become "STRİNG" and match nothing. Example: " hkcu " gives
        // HKCU, but "HKEY_CURRENT_USER" is rejected.
        String name = text == null ? "" : text.trim().toUpperCase(Locale.ROOT);
        for (E constant : enumType.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        // A null text shows as "null" in the message. The list of names comes from the enum's
        // toString, as in "[HKLM, HKCU, HKCR, HKU, HKCC]".
        throw new IllegalArgumentException("Unknown registry " + field + " \"" + text + "\", expected one of "
                + Arrays.toString(enumType.getEnumConstants()));
    }

    public ROOT getRoot() {
        return root;
    }

    public String getPath() {
        return path;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public TYPE getType() {
        return type;
    }
}
