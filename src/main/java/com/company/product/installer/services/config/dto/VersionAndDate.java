package com.company.product.installer.services.config.dto;

import java.time.LocalDate;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The release date of an earlier version, such as "10.4" released on 2023-05-10.
 */
@Data
@Accessors(chain = true)
public class VersionAndDate {

    private String version;
    private LocalDate date;
}
