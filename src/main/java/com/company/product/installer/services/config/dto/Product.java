/*
 * Chained-setter data object describing a product: its uuid, name, version and release date, the
 * dates of earlier versions, the supported systems, and the icon, contact texts and links.
 */
package com.company.product.installer.services.config.dto;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Product {

    private String uuid;
    private String name;
    private String version;
    private LocalDate releaseDate;
    private List<VersionAndDate> oldReleaseDates;
    private List<SupportedOs> supportedOs;
    private String icon;
    private String comment;
    private String contact;
    private String companyFull;
    private String salesEmail;
    private String helpLink;
    private String supportLink;
    private String productReleaseNotesLink;
}
