/*
 * Handles the console's cert option by checking the named file before the install script records
 * it. The handler returns an exit code to stop with, or null to go on.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.TransporterCertificate;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetTransporterCertificateOptionHandler {

    @Autowired
    protected Logger logger;

    /**
     * The cert value must name a readable X.509 certificate file (PEM or DER), which the
     * installCertificate action then installs; any other file exits with 16.
     */
    public Integer handle(InstallScript installScript, CommandLine line) {
        if (line.hasOption("cert")) {
            File file = new File(line.getOptionValue("cert"));
            try (InputStream is = new FileInputStream(file)) {
                // The parsed certificate is discarded; parsing serves only to prove the file is a
                // certificate.
                CertificateFactory.getInstance("X.509").generateCertificate(is);
            } catch (Exception e) {
                System.err.println(Lang.get("services.console.invalid.transporter.certificate", file.getAbsolutePath(),
                        Utils.getDescription(e)));
                return ExitCode.CODE_TRANSPORTER_CERTIFICATE_INVALID;
            }
            // The absolute path is stored so that the later copy does not depend on the current
            // working folder.
            installScript.setTransporterCertificate(new TransporterCertificate().setPath(file.getAbsolutePath()));
        }

        // Null is returned both when the option is absent and when the certificate checked out.
        return null;
    }
}
