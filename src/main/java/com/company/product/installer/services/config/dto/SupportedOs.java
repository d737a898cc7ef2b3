package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An OS the product runs on: os.name and os.version as Java reports them, and the bitness allowed.
 */
@Data
@Accessors(chain = true)
public class SupportedOs {

    private String name;
    /**
     * A prefix of os.version, so "5.15" matches "5.15.0"; null matches any version.
     */
    private String version;
    private boolean x64;
    private boolean x32;
}
