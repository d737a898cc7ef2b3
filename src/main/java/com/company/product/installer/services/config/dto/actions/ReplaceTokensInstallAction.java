/*
 * Holds a list of file paths for one install action, with chained setters and equals and hashCode
 * over that array only.
 */
package com.company.product.installer.services.config.dto.actions;

import java.util.Arrays;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = false)
@Data
@Accessors(chain = true)
public class ReplaceTokensInstallAction extends InstallAction {

	public static final String FILES = "files";


	private String[] files;

	/**
	 * Replaces Lombok's toString so that the array prints its elements rather than its identity
	 * hash; a null array prints as null.
	 */
	@Override
	public String toString() {
		return "ReplaceTokensInstallAction{" +
				"\nfiles=" + Arrays.toString(files) +
				"\n} " + super.toString();
	}
}
