/*
 * Decides whether an installed version's support has lapsed by looking up its major.minor release
 * date and adding a fixed support period to it.
 */
package com.company.product.installer.utils;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.dto.VersionAndDate;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Utils {

	public static boolean isEndOfSupport(String installedVersion, List<VersionAndDate> noUpdateDates) {
		if (noUpdateDates == null || noUpdateDates.isEmpty()) {
			return false;
		}

		// Drops the last dot segment, so "2.4.1" becomes "2.4"; a version with no dot throws.
		String shortVersion = getShortVersion(installedVersion);
		// Two entries with the same version make toMap throw IllegalStateException.
		Map<String, LocalDate> dateMap = noUpdateDates.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(VersionAndDate::getVersion, VersionAndDate::getDate));

		// if there is no date for this version, then it is assumed that no update will occur at present
		LocalDate releaseDateOfInstalledVersion = dateMap.getOrDefault(shortVersion, LocalDate.now());

		LocalDate endSupportDate = releaseDateOfInstalledVersion.plusYears(Constants.SUPPORT_PERIOD_IN_YEAR);

		// Support counts as ended on the end date itself, not only after it.
		return !LocalDate.now().isBefore(endSupportDate);
	}

	private static String getShortVersion(String fullVersion) {
		return fullVersion.substring(0, fullVersion.lastIndexOf("."));
	}

}
