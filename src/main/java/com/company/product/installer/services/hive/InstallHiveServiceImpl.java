/*
 * Keeps per-product install records in the system Java preferences under one root node, with one
 * child node per product uuid holding install type, folder, name, version and locale. Lookups go
 * through a synchronized in-memory cache that also remembers misses. Update and remove write or
 * delete the node, flush it and drop the cache entry, so the next lookup rereads storage. At
 * startup on Windows with a 64-bit JVM, values from the older registry location of Java
 * preferences are copied to the newer one before the hive version is written.
 */
package com.company.product.installer.services.hive;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.OsUtils;
import com.company.product.utils.WinRegistry;
import com.sun.jna.platform.win32.WinNT;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstallHiveServiceImpl implements InstallHiveService {

    @Autowired
    private Logger logger;

    private static final String VERSION_KEY_NAME = "version";
    private static final int HIVE_VERSION = 1;
    private static final String INSTALLER_HIVE = "/InstallerHive";
    /**
     * Maps a product uuid to its metadata, or to EMPTY for a known miss; its own monitor also
     * guards the read-then-put in exists.
     */
    private final Map<String, ProductMetadata> metadataMap = Collections.synchronizedMap(new HashMap<>());

    @PostConstruct
    private void init() {

        // Runs before the version is written, so any copied old values are in place when the new
        // hive is created and flushed.
        upgradeOldHive();

        try {
            //CREATE NEW HIVE + WRITE VERSION
            Preferences node = getRootNode();
            node.putInt(VERSION_KEY_NAME, HIVE_VERSION);
            // Flushing the system root pushes the version to the backing store now rather than at
            // a later automatic sync.
            Preferences.systemRoot().flush();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public ProductMetadata exists(String uuid) throws InstallHiveServiceException {
        try {
            // Locking the synchronized map's own monitor makes lookup, read and put one step, so
            // two threads asking for the same uuid do not both read storage, and remove or update
            // waits for it.
            synchronized (metadataMap) {
                ProductMetadata cached = metadataMap.get(uuid);

                // A miss is stored as EMPTY too, so later calls for the same uuid return EMPTY
                // without reading the store again, until update or remove drops the entry.
                if (cached == null) {
                    cached = readInstallMetadata(uuid);
                    metadataMap.put(uuid, cached);
                }

                return cached;
            }
        } catch (Throwable t) {
            throw new InstallHiveServiceException(t);
        }
    }

    @Override
    public void remove(String uuid) throws InstallHiveServiceException {
        try {
            Preferences node = getRootNode();

            // Only an existing node is removed and flushed, but the cache entry is dropped either
            // way, so a stale hit cannot survive.
            if (node.nodeExists(uuid)) {
                node.node(uuid).removeNode();
                node.flush();
            }
            metadataMap.remove(uuid);

            logger.info(Lang.get("services.hive.metadata.removed", uuid));

        } catch (Throwable t) {
            throw new InstallHiveServiceException(t);
        }
    }

    @Override
    public void update(InstallTarget installTarget, InstallScript installScript, String installTypeUuid) throws InstallHiveServiceException {
        try {
            writeInstallMetadata(
                    installScript.getProduct().getUuid(),
                    installTypeUuid,
                    installTarget.getFolder(),
                    installScript.getProduct().getName(),
                    installScript.getProduct().getVersion(),
                    installScript.getSystem().getLang()
            );
            // Dropping the cached value after the write makes the next exists call reread the node
            // written here instead of returning an older record or EMPTY.
            metadataMap.remove(installScript.getProduct().getUuid());
        } catch (Throwable t) {
            throw new InstallHiveServiceException(t);
        }
    }

    private Preferences getRootNode() {
        return Preferences.systemRoot().node(INSTALLER_HIVE);
    }

    private ProductMetadata readInstallMetadata(String uuid) {
        Preferences node = getRootNode();

        try {
            if (!node.nodeExists(uuid)) {
                return ProductMetadata.EMPTY;
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
            return ProductMetadata.EMPTY;
        }

        Preferences productNode = node.node(uuid);

        String installTypeUuid = productNode.get("installTypeUuid", null);
        String folder = productNode.get("folder", null);
        String name = productNode.get("name", null);
        String version = productNode.get("version", null);
        String locale = productNode.get("locale", null);

        // A record counts as installed only when install type, folder and version are non-empty
        // and name is present; name may be empty and locale may be missing.
        if (installTypeUuid == null || folder == null || name == null || version == null || installTypeUuid.isEmpty() || folder.isEmpty() || version.isEmpty()) {
            return ProductMetadata.EMPTY;
        }

        ProductMetadata metadata = ProductMetadata.create(uuid, folder, installTypeUuid, name, version, locale);
        logger.info(Lang.get("services.hive.metadata.found", metadata.toString()));
        return metadata;
    }

    private void writeInstallMetadata(String productUuid, String productInstallTypeUuid, String targetFolder, String productName, String productVersion, String productLang) throws BackingStoreException {

        Preferences node = getRootNode();
        Preferences productNode = node.node(productUuid);

        productNode.put("installTypeUuid", productInstallTypeUuid);
        productNode.put("folder", targetFolder);
        productNode.put("name", productName);
        productNode.put("version", productVersion);
        productNode.put("locale", productLang);

        // Flushing the root also persists its descendants, so the five values written above reach
        // the store together.
        node.flush();

        logger.info(Lang.get("services.hive.metadata.written", productUuid, productInstallTypeUuid, targetFolder, productName, productVersion));
    }

    /**
     * If windows, and if jvm is x64:
     * if the new hive has no version value, look if the old hive version exists (version field)
     * and copy the old hive into the new key
     */
    private void upgradeOldHive() {

        if (!OsUtils.isWindows()) { //Apply this only for windows
            return;
        }

        String dataModel = System.getProperty("sun.arch.data.model");

        // A missing property counts as not 64-bit.
        boolean isX64Jvm = dataModel != null && dataModel.contains("64");

        if (!isX64Jvm) {
            return;
        }

        try {
            //READ NEW HIVE VERSION (2147483650L is HKEY_LOCAL_MACHINE)
            String newHiveValue = WinRegistry.readString(2147483650L, "SOFTWARE\\JavaSoft\\Prefs\\/Installer/Hive", VERSION_KEY_NAME, 0);

            // Any version value already in the new location means old data is left alone.
            if(newHiveValue != null){
                //USE NEW HIVE
                logger.info(Lang.get("services.hive.upgrade.exists"));
                return;
            }

            //READ OLD HIVE VERSION
            String oldHiveValue = WinRegistry.readString(2147483650L, "SOFTWARE\\Wow6432Node\\JavaSoft\\Prefs\\/Installer/Hive", VERSION_KEY_NAME, WinNT.KEY_WOW64_64KEY);

            // Copies only when the old hive reports version "1", the same value HIVE_VERSION
            // writes as text.
            if (oldHiveValue != null && oldHiveValue.equals("1")) {
                //READ FROM OLD AND WRITE INTO NEW PREFS
                logger.info(Lang.get("services.hive.upgrade.start"));
                // The copy starts at the Prefs root of each location, so every Java preference
                // node there is carried over, not only the hive.
                copyOldJavaPrefsIntoNewKey("SOFTWARE\\JavaSoft\\Prefs", "SOFTWARE\\Wow6432Node\\JavaSoft\\Prefs");
            }

        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the string values of one old key into the new key, then recurses into each old
     * subkey; the old side is read with the 64-bit view flag, the new side with flag 0.
     */
    private void copyOldJavaPrefsIntoNewKey(String startKeyNew, String startKeyOld) throws InvocationTargetException, IllegalAccessException {
        //READ OLD, WRITE NEW
        Map<String, String> attributes = WinRegistry.readStringValues(2147483650L, startKeyOld, WinNT.KEY_WOW64_64KEY);

        WinRegistry.createKey(2147483650L, startKeyNew);

        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            WinRegistry.writeStringValue(2147483650L, startKeyNew, attribute.getKey(), attribute.getValue(), 0);
        }

        //OPEN KEY AND FOR EACH SUBKEY IF NOT EXISTS INTO NEW, RECURSION
        List<String> javaPrefsKeys = WinRegistry.readStringSubKeys(2147483650L, startKeyOld, WinNT.KEY_WOW64_64KEY);

        for (String subkey : javaPrefsKeys) {
            Map<String, String> newKeys = WinRegistry.readStringValues(2147483650L, startKeyNew + "\\" + subkey, 0);

            // A new subkey that already has values is skipped whole, so data written there is
            // never overwritten; a null or empty result means it gets copied.
            if (newKeys != null && !newKeys.isEmpty()) {
                continue;
            }

            copyOldJavaPrefsIntoNewKey(startKeyNew + "\\" + subkey, startKeyOld + "\\" + subkey);
        }
    }
}
