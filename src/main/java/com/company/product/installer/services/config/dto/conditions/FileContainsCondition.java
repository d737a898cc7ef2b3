package com.company.product.installer.services.config.dto.conditions;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Holds when the file at path contains the token, or, with not set, when it does not.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
@Accessors(chain = true)
public class FileContainsCondition extends InstallCondition {

    /**
     * The adapter reads these names and Gson writes the field names, so the two must stay equal.
     */
    public static final String PATH = "path";
    public static final String TOKEN = "token";

    private String path;
    private String token;
}
