/*
 * Mutable bean for one service's settings; Lombok generates getters, setters that return this for
 * chaining, and equals, hashCode and toString over all fields.
 */
package com.company.product.installer.services.config.dto;

import static lombok.AccessLevel.PRIVATE;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@Accessors(chain = true)
@FieldDefaults(level = PRIVATE)
public class Service {
    // @formatter:off
    String uuid;
    String name;
    String display;
    String description;
    String executable;
    String parameters;
    String installCmd;
    String uninstallCmd;
    String serviceConfigFile;
    String jvmSetupFile;
    String jvmSetupPath;
    String jvmAddOpensManifestFile;
    // @formatter:on

    public boolean isCmdLineInstall() {
        // True only when both commands are non-null and non-empty; if either one is blank the
        // result is false.
        return installCmd != null && !installCmd.isEmpty() && uninstallCmd != null && !uninstallCmd.isEmpty();
    }

    public boolean isJvmSetup() {
        // serviceConfigFile only has to be non-null, while jvmSetupFile and jvmSetupPath must also
        // be non-empty.
        return serviceConfigFile != null && jvmSetupFile != null && !jvmSetupFile.isEmpty() && jvmSetupPath != null && !jvmSetupPath.isEmpty();
    }
}
