/*
 * Reads an installed product's userdata/config.properties and answers single-key lookups from it.
 * Lookups return null when the key is missing or the file could not be read. The file is loaded on
 * the first call only and then cached, so every later call sees the first folder's properties,
 * even when it passes a different installation folder.
 */
package com.company.product.installer.services.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class LocalInstallationInfoService
{
    /**
     * Set only after a load succeeds. A failed attempt leaves it false, so the next call tries
     * again.
     */
    private boolean configLoaded = false;
    private Properties config = null;

    public Integer getDirectorPort(final String installationFolder)
    {
        if (loadConfig(installationFolder)) {
            final String webUiPort = config.getProperty("webui.port", null);
            // A non-numeric port throws NumberFormatException here, outside loadConfig's error
            // handling.
            return (webUiPort == null ? null : Integer.valueOf(webUiPort));
        } else {
            return null;
        }
    }

    public Long getMaintenanceEndDate(final String installationFolder)
    {
        if (loadConfig(installationFolder)) {
            final String med = config.getProperty("med", null);
            // A blank value counts as absent; any other value must be a whole number.
            return (StringUtils.isBlank(med) ? null : Long.valueOf(med));
        } else {
            return null;
        }
    }

    public String getLicenseUuid(final String installationFolder)
    {
        if (loadConfig(installationFolder)) {
            return config.getProperty("licenseUuid", null);
        } else {
            return null;
        }
    }

    public String getSystemLanguage(final String installationFolder)
    {
        if (loadConfig(installationFolder)) {
            return config.getProperty("system.lang", null);
        } else {
            return null;
        }
    }

    /**
     * synchronized so two threads cannot both load the file and replace config midway.
     */
    private synchronized boolean loadConfig(final String installationFolder)
    {
        try {
            if (!configLoaded) {
                config = new Properties();
                final File configFile = new File(getUserdataFile(installationFolder, "config.properties"));
                // A missing file still counts as loaded, with empty properties, so every getter
                // then returns null.
                if (configFile.exists()) {
                    try (InputStreamReader fr = new InputStreamReader(new FileInputStream(configFile),
                            StandardCharsets.UTF_8)) {
                        config.load(fr);
                    }
                }
                configLoaded = true;
            }

            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    private static String getUserdataFile(final String installationFolder, final String fileName)
    {
        return installationFolder + "/userdata/" + fileName;
    }
}
