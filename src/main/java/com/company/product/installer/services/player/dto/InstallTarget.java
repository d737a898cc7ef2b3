package com.company.product.installer.services.player.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What to do and where: read from the page's JSON or built by the console handlers.
 */
@Data
@Accessors(chain = true)
public class InstallTarget {

    public enum TYPE {
        INSTALL,
        UPDATE,
        UNINSTALL
    }

    private TYPE type;
    private String folder;
    private String installTypeUuid;
    private boolean ignorePreInstallActionFailures;
    private boolean ignorePostInstallActionFailures;
    private boolean ignorePreUninstallActionFailures;
    private boolean ignorePostUninstallActionFailures;
}
