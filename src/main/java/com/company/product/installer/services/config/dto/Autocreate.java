/*
 * Lombok bean with chaining setters for a nullable repo flag and a repository path.
 */
package com.company.product.installer.services.config.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Autocreate {
    private Boolean repo;
    private String repoPath;
}
