package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A single file copied from the distribution folder into the install folder.
 */
@Data
@Accessors(chain = true)
public class InstallFile {

    private String name;
}
