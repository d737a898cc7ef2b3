/*
 * Spring component for the installJavaTransporter action. It resolves fromDir and toDir against
 * the request's target folder and copies the first into the second with commons-io.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.dto.actions.InstallJavaTransporterInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.i18n.Lang;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lays the Java transporter out: the fromDir folder of the target folder is copied into its toDir
 * folder, over what is there.
 */
@Component
public class InstallJavaTransporterAction implements Action {

	@Autowired
	private Logger logger;

	@Override
	public void run(RunActionRequest request) throws IOException {
		InstallJavaTransporterInstallAction action = (InstallJavaTransporterInstallAction) request.getAction();
		File fromDir = new File(request.getTargetDir(), action.getFromDir());
		File toDir = new File(request.getTargetDir(), action.getToDir());
		// Only the source must already exist; copyDirectory creates toDir when it is absent.
		if (!fromDir.isDirectory()) {
			throw new IOException(Lang.get("services.player.action.install.key.skipping.no.folder", fromDir.getAbsolutePath()));
		}
		// The contents are merged: files with the same name are overwritten, while files that
		// exist only in toDir stay.
		FileUtils.copyDirectory(fromDir, toDir);
		logger.info(Lang.get("services.player.action.install.java.transporter.done", fromDir.getAbsolutePath(), toDir.getAbsolutePath()));
	}
}
