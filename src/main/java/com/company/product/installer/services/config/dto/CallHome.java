/*
 * Lombok bean with chaining setters for one nullable flag about sending bundles automatically.
 */
package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CallHome {
    private Boolean autosendBundles;
}
