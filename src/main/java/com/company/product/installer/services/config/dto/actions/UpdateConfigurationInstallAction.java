/*
 * Holds arrays of file paths and keys for one install action, with chained setters and equals and
 * hashCode over these two arrays only.
 */
package com.company.product.installer.services.config.dto.actions;

import java.util.Arrays;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = false)
@Data
@Accessors(chain = true)
public class UpdateConfigurationInstallAction extends InstallAction {

	public static final String FILES = "files";
	public static final String KEYS = "keys";

	private String[] files;
	private String[] keys;

	/**
	 * Replaces Lombok's toString so that both arrays print their elements. Unlike the other lines,
	 * the keys line starts without a leading comma.
	 */
	@Override
	public String toString() {
		return "UpdateConfigurationInstallAction{" +
				"\nfiles=" + Arrays.toString(files) +
				"\nkeys=" + Arrays.toString(keys) +
				"\n} " + super.toString();
	}
}
