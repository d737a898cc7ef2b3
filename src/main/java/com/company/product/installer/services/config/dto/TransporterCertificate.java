package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The X.509 certificate file that the installCertificate action copies into the install folder.
 */
@Data
@Accessors(chain = true)
public class TransporterCertificate {

    /**
     * Holds the absolute path set by the cert option; null skips the action.
     */
    private String path;
}
