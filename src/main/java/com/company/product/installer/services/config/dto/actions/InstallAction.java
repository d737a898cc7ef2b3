package com.company.product.installer.services.config.dto.actions;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An action of the install script; the type names the action class, see InstallActionAdapter.
 */
@Data
@Accessors(chain = true)
public abstract class InstallAction {

    /**
     * Gson reads and writes these by constant name, so renaming one no longer matches existing
     * scripts.
     */
    public enum TYPE {
        run,
        replaceTokens,
        replaceJsonTokens,
        installCertificate,
        installMasterKey,
        setFolderPermissions,
        updateConfiguration,
        installPayload,
        installJavaTransporter
    }

    private TYPE type;
}
