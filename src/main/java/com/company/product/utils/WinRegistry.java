package com.company.product.utils;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg.HKEY;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Windows registry access for string values, over jna-platform's Advapi32Util.
 * <p>
 * hkey is the numeric value of a predefined root key, for example 0x80000002 (2147483650L) for
 * HKEY_LOCAL_MACHINE. wow64 is added to the access mask when the key is opened: 0 for the
 * process's own view, 0x100 (KEY_WOW64_64KEY) for the 64-bit view or 0x200 (KEY_WOW64_32KEY) for
 * the 32-bit view.
 * <p>
 * A failing registry call, for example access denied, is thrown as an InvocationTargetException
 * whose cause is the original exception (usually a Win32Exception). IllegalAccessException is
 * declared for callers written against the older reflection-based implementation and is never
 * thrown.
 */
public final class WinRegistry {

    private WinRegistry() {
    }

    /**
     * Reads a REG_SZ or REG_EXPAND_SZ value (REG_EXPAND_SZ is returned unexpanded). Returns null
     * when the key or the value does not exist.
     */
    public static String readString(long hkey, String key, String valueName, int wow64)
            throws IllegalAccessException, InvocationTargetException {
        HKEY root = toHkey(hkey);
        // Existence is checked first because reading a missing value throws. A value of another
        // type still fails inside the call and arrives as InvocationTargetException.
        return call("read value \"" + valueName + "\" of " + describe(hkey, key), () ->
                Advapi32Util.registryValueExists(root, key, valueName, wow64)
                        ? Advapi32Util.registryGetStringValue(root, key, valueName, wow64)
                        : null);
    }

    /**
     * Reads the string values (REG_SZ and REG_EXPAND_SZ) of the key by value name; values of other
     * types are left out. Returns an empty map when the key does not exist.
     */
    public static Map<String, String> readStringValues(long hkey, String key, int wow64)
            throws IllegalAccessException, InvocationTargetException {
        HKEY root = toHkey(hkey);
        return call("read values of " + describe(hkey, key), () -> {
            // A HashMap, so the order of the values is not kept.
            Map<String, String> result = new HashMap<>();
            if (!Advapi32Util.registryKeyExists(root, key, wow64)) {
                return result;
            }

            for (Map.Entry<String, Object> value : Advapi32Util.registryGetValues(root, key, wow64).entrySet()) {
                // Other types, such as DWORD or multi-string values, fail both checks and are left
                // out.
                if (value.getValue() instanceof String) {
                    result.put(value.getKey(), (String) value.getValue());
                } else if (value.getValue() instanceof char[]) {
                    // registryGetValues gives a string value with no data at all as an empty char[].
                    result.put(value.getKey(), new String((char[]) value.getValue()));
                }
            }
            return result;
        });
    }

    /**
     * Lists the names of the direct subkeys of the key. Returns an empty list when the key does
     * not exist.
     */
    public static List<String> readStringSubKeys(long hkey, String key, int wow64)
            throws IllegalAccessException, InvocationTargetException {
        HKEY root = toHkey(hkey);
        return call("list subkeys of " + describe(hkey, key), () ->
                Advapi32Util.registryKeyExists(root, key, wow64)
                        ? new ArrayList<>(Arrays.asList(Advapi32Util.registryGetKeys(root, key, wow64)))
                        : Collections.<String>emptyList());
    }

    /**
     * Creates the key, with any missing parent keys, in the process's own registry view. An
     * existing key is left as it is.
     */
    public static void createKey(long hkey, String key) throws IllegalAccessException, InvocationTargetException {
        HKEY root = toHkey(hkey);
        // Takes no wow64, so the key is created in the default view. The "already existed" result
        // of registryCreateKey is dropped.
        call("create " + describe(hkey, key), () -> Advapi32Util.registryCreateKey(root, key));
    }

    /**
     * Writes a REG_SZ value into an existing key, replacing any value of that name.
     */
    public static void writeStringValue(long hkey, String key, String valueName, String value, int wow64)
            throws IllegalAccessException, InvocationTargetException {
        HKEY root = toHkey(hkey);
        call("write value \"" + valueName + "\" of " + describe(hkey, key), () -> {
            // Fails, as InvocationTargetException, when the key does not exist.
            Advapi32Util.registrySetStringValue(root, key, valueName, value, wow64);
            return null;
        });
    }

    private static HKEY toHkey(long hkey) {
        // Predefined keys are 32-bit values that Windows sign-extends on 64-bit, as HKEY(int) does.
        return new HKEY((int) hkey);
    }

    private static String describe(long hkey, String key) {
        // Gives text such as "0x80000002\Software\X".
        return "0x" + Long.toHexString(hkey) + "\\" + key;
    }

    private static <T> T call(String operation, Supplier<T> registryCall) throws InvocationTargetException {
        try {
            // Win32Exception is a RuntimeException, so registry failures are caught here. Errors
            // pass through unwrapped.
            return registryCall.get();
        } catch (RuntimeException e) {
            // The message reads "Cannot create 0x80000002\Software\X: " followed by the original
            // message.
            throw new InvocationTargetException(e, "Cannot " + operation + ": " + e.getMessage());
        }
    }
}
