package com.company.product.api.licensing;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * The maintenance-end check made before an update.
 */
public final class LicensingUtils {

    private LicensingUtils() {
    }

    /**
     * The maintenance end date is enforced for every installation that holds a license.
     */
    public static boolean shouldEnforceMed(String licenseUuid) {
        // A blank or whitespace-only uuid counts as no license, so nothing is enforced.
        return licenseUuid != null && !licenseUuid.isBlank();
    }

    /**
     * Invalid when the maintenance ended before the new release's date, or when either date is
     * unknown.
     *
     * @param med         the maintenance end date, epoch milliseconds, read as a UTC date
     * @param releaseDate the release date of the version about to be installed
     */
    public static boolean isInvalidMed(Long med, LocalDate releaseDate) {
        if (med == null || releaseDate == null) {
            return true;
        }
        // Read in UTC whatever the machine's zone, so a med of 0 is always 1970-01-01.
        LocalDate maintenanceEnd = Instant.ofEpochMilli(med).atZone(ZoneOffset.UTC).toLocalDate();
        // Ending on the release date itself still counts as valid.
        return maintenanceEnd.isBefore(releaseDate);
    }
}
