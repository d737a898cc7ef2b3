/*
 * Holds a list of file paths and a map of token mappings for one install action, with chained
 * setters and equals and hashCode over these two fields only.
 */
package com.company.product.installer.services.config.dto.actions;

import java.util.Arrays;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

/**
 * Replaces tokens in JSON file (not txt!!)
 */
@EqualsAndHashCode(callSuper = false)
@Data
@Accessors(chain = true)
public class ReplaceJsonTokensInstallAction extends InstallAction {

	public static final String FILES = "files";
	public static final String MAPPINGS = "mappings";


	private String[] files;
	private Map<String, String> mappings;
	
	/**
	 * Replaces Lombok's toString. A null files array prints as null, a null map makes the join
	 * return null, and entries print as key=value joined by commas.
	 */
	@Override
	public String toString() {
		return "ReplaceJsonTokensInstallAction{" +
				"\nfiles=" + Arrays.toString(files) +
				",\n mapping=" +  StringUtils.join(mappings == null ? null : mappings.entrySet(), ",") +
				"\n} " + super.toString();
	}
}
