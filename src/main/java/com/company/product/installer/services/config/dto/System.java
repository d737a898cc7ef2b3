/*
 * Bean holding a language string and a Boolean flag that can be null, apart from true or false,
 * with chainable Lombok setters.
 */
package com.company.product.installer.services.config.dto;

import static lombok.AccessLevel.PRIVATE;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@Accessors(chain = true)
@FieldDefaults(level = PRIVATE)
public class System {
    String lang;
    Boolean mt;
}
