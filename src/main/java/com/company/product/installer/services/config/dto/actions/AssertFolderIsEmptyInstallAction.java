/*
 * Holds a folder path and an error text for one install action; setters return this for chaining,
 * and equals and hashCode ignore InstallAction's fields.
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
public class AssertFolderIsEmptyInstallAction extends InstallAction {

	public static final String FOLDER_PATH = "folderPath";
	public static final String ERROR_TEXT = "errorText";

	private String folderPath;
	private String errorText;

}
