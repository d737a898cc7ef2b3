/*
 * Holds a source and a target directory for one install action; setters return this for chaining,
 * and equals and hashCode compare only these two fields.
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
public class InstallJavaTransporterInstallAction extends InstallAction {

	public static final String TO_DIR = "toDir";
	public static final String FROM_DIR = "fromDir";

	private String toDir;
	private String fromDir;

	

}
