/*
 * Spring component for the installCertificate action. The request supplies the action's toDir and
 * fileName, the script's certificate path and the target folder. The certificate file is copied to
 * that destination, replacing any file already there with the same name.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.dto.TransporterCertificate;
import com.company.product.installer.services.config.dto.actions.InstallCertificateInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.i18n.Lang;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copies the transporter certificate given to the installer into toDir/fileName under the target
 * folder; without a certificate there is nothing to do.
 */
@Component
public class InstallCertificateAction implements Action {

	@Autowired
	private Logger logger;

	@Override
	public void run(RunActionRequest request) throws IOException {
		// The request's action must be an InstallCertificateInstallAction, or this cast throws
		// ClassCastException.
		InstallCertificateInstallAction action = (InstallCertificateInstallAction) request.getAction();
		TransporterCertificate certificate = request.getInstallScript().getTransporterCertificate();
		if (certificate == null || certificate.getPath() == null) {
			logger.info(Lang.get("services.player.action.install.certificate.skipping"));
			return;
		}

		File targetDir = new File(request.getTargetDir(), action.getToDir());
		// FileUtils.copyFile would create missing parent folders, so this check is what makes an
		// absent toDir an error instead of creating it.
		if (!targetDir.exists()) {
			throw new IOException(Lang.get("services.player.action.install.key.skipping.no.folder", targetDir.getAbsolutePath()));
		}
		File target = new File(targetDir, action.getFileName());
		FileUtils.copyFile(new File(certificate.getPath()), target);
		logger.info(Lang.get("services.player.action.install.certificate.done", target.getAbsolutePath()));
	}
}
