/*
 * Applies the action's permission level, through ShellService, to either the install folder or a
 * subfolder of it.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.dto.actions.SetFolderPermissionsInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetFolderPermissionsAction implements Action {

	@Autowired
	private Logger logger;

	@Autowired
	private ShellService shellService;

	@Override
	public void run(RunActionRequest request) throws IOException {
		setPermissions(request.getTargetDir(), (SetFolderPermissionsInstallAction) request.getAction());

	}

	private void setPermissions(String installationDir, SetFolderPermissionsInstallAction action) throws IOException {
		String targetPath;
		// An empty toDir targets the installation folder itself; otherwise toDir is resolved
		// relative to it.
		if (action.getToDir().isEmpty()) {
			targetPath = installationDir;
		} else {
			targetPath = new File(installationDir, action.getToDir()).getPath();
		}

		// Only RESTRICTED and NORMAL are handled; any other level throws
		// FeatureNotSupportedException.
		switch (action.getLevel()) {
			case RESTRICTED:
				shellService.setupRestrictedPermissions(targetPath);
				break;

			case NORMAL:
				shellService.setupNormalPermissions(targetPath);
				break;

			default:
				throw new FeatureNotSupportedException("unsupported level: " + action.getLevel());
		}
	}

}
