/*
 * Base type for install conditions, holding a condition type, a negation flag and an error title
 * and text, with Lombok-generated chained accessors.
 */
package com.company.product.installer.services.config.dto.conditions;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public abstract class InstallCondition {

    /**
     * Each constant is the name of one of the four fields below.
     */
    public static final String TYPE_FIELD = "type";
    public static final String NOT_FIELD = "not";
    public static final String TITLE_FIELD = "errorTitle";
    public static final String TEXT_FIELD = "errorText";

    public enum TYPE {
        fileContains
    }
    
    private TYPE type;
    private boolean not;
    private String errorTitle;
    private String errorText;
}
