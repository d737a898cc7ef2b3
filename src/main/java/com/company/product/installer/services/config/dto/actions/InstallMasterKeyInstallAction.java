/*
 * Holds a target directory and a file name for one install action; setters return this for
 * chaining, and equals and hashCode compare only these two fields.
 */
package com.company.product.installer.services.config.dto.actions;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
@Data
@Accessors(chain = true)
public class InstallMasterKeyInstallAction extends InstallAction {

	public static final String TO_DIR = "toDir";
	public static final String FILE_NAME = "fileName";

	private String toDir;
	private String fileName;


}
