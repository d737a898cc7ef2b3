/*
 * Holds a target directory and a permission level for one install action; setters chain, and
 * equals and hashCode compare only these two fields.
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
public class SetFolderPermissionsInstallAction extends InstallAction {

	public static final String TO_DIR = "toDir";
	public static final String LEVEL = "level";

	/**
	 * The enum LEVEL shares its name with the constant above; this is legal because Java keeps
	 * field names and type names apart.
	 */
	public enum LEVEL {
		RESTRICTED,
		NORMAL
	}

	private LEVEL level;
	private String toDir;

	
}
