/*
 * Checks, only when the install-mt option is given, whether the userdata folder under the
 * data-files path holds a FREE license file. If it does, a localized error goes to stderr and a
 * dedicated exit code is returned; otherwise the result is null.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.services.i18n.Lang;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.springframework.stereotype.Component;

/**
 * Fails multi-tenant installations when a FREE license is present in the user data folder.
 */
@Component
public class RunCheckMultiForFreeLicenseOptionHandler {

    public Integer handle(CommandLine line) {
        if (line.hasOption("install-mt")) {
            File srcDir = Constants.PATH_DATA_FILES;
            String srcDirPath = srcDir.getAbsolutePath();
            File srcSubdir = new File(srcDirPath, "userdata");
            if (srcSubdir.exists() && srcSubdir.isDirectory()) {
                File[] files = srcSubdir.listFiles();
                for (File f : files) {
                    // A file matches only when its name both ends with .license and contains FREE,
                    // case-sensitively: e.g. FREE-1.license matches, while free.license and
                    // FREE.lic do not.
                    if (f.getName().endsWith(".license") && f.getName().contains("FREE")) {
                        System.err
                            .println(Lang.get("services.console.multi.tenant.do.not.support.free.license"));
                        return ExitCode.CODE_MULTI_TENANT_DO_NOT_SUPPORT_FREE_LICENSE;
                    }
                }
            }
        }
        return null;
    }

}
