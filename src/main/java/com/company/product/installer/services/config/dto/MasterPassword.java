/*
 * Holds whether a master password is used and its value; toString prints only the enabled flag,
 * never the value.
 */
package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MasterPassword {

    private boolean enabled;
    private String value;

    @Override
    public String toString() {
        return "MasterPassword{enabled=" + enabled + "}";
    }
}
