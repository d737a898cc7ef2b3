/*
 * Lombok bean with chaining setters for three optional strings: a transporter's install path, its
 * version notation and its version file name.
 */
package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CustomOptions {
    private String physicalTransporterInstallationPath;
    private String physicalTransporterVersionNotation;
    private String transporterVersionFileName;
}
