/*
 * Settings bean for one shortcut, with Lombok-generated getters and chainable setters; when unset,
 * the boolean fields default to false and iconIndex to 0.
 */
package com.company.product.installer.services.config.dto;

import static lombok.AccessLevel.PRIVATE;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Data
@Accessors(chain = true)
@FieldDefaults(level = PRIVATE)
public class Shortcut {
    // @formatter:off
    String display;
    String description;
    String exec;
    String arguments;
    String folder;
    boolean elevate;
    boolean desktop;
    boolean uninstaller;
    String icon;
    int iconIndex;
    // @formatter:on
}
