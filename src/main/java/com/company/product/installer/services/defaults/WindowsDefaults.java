/*
 * Resolves default values for installer options. Folder and volume defaults come from the shell
 * service. The full target path also appends the configured product name. Both collaborators
 * arrive through Spring setter injection, so getValue works only once they are set. A static block
 * sets the JNA library search path when the class loads.
 */
package com.company.product.installer.services.defaults;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.ShellServiceException;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WindowsDefaults {

    static {
        // Set at class load, so the path is in place before any instance of this service exists.
        System.setProperty("jna.library.path", "native/win32");
    }

    private ConfigurationService configurationService;

    private ShellService shell;

    public String getValue(Constants.DEFAULT_OPTIONS name) throws ShellServiceException {
        switch (name) {
            case TARGET_PATH: {
                return shell.getDefaultInstallationFolder();
            }
            case REPOSITORY_PATH: {
                return shell.getMostFreeSizeVolume();
            }
            case FULL_TARGET_PATH: {
                // The product name is appended with the platform's separator, for example "C:\Apps"
                // becomes "C:\Apps\MyProduct" on Windows and "/opt" becomes "/opt/MyProduct" on Unix.
                return shell.getDefaultInstallationFolder() + File.separator + configurationService.getConfig().getProduct().getName();
            }
            case ROOT_OS_DRIVE: {
                return shell.getRootOsPath();
            }
            default: {
                // Any option without a case here yields null, so callers must expect no default.
                return null;
            }
        }
    }

    @Autowired
    public void setConfigurationService(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Autowired
    public void setShell(ShellService shell) {
        this.shell = shell;
    }
}
