package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.dto.MasterPassword;
import com.company.product.installer.services.config.dto.actions.InstallMasterKeyInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.i18n.Lang;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hands the master password given to the installer to the product: it is written into
 * toDir/fileName under the target folder, from which the product creates its key. Where the file
 * system knows POSIX permissions, only the owner may read the file.
 */
@Component
public class InstallMasterKeyAction implements Action {

	@Autowired
	private Logger logger;

	@Override
	public void run(RunActionRequest request) throws IOException {
		InstallMasterKeyInstallAction action = (InstallMasterKeyInstallAction) request.getAction();
		MasterPassword masterPassword = request.getInstallScript().getMasterPassword();
		// A disabled password, or one without a value, is skipped without error.
		if (masterPassword == null || !masterPassword.isEnabled() || masterPassword.getValue() == null) {
			logger.info(Lang.get("services.player.action.install.master.key.skipping"));
			return;
		}

		File targetDir = new File(request.getTargetDir(), action.getToDir());
		// Files.write does not create folders, so toDir must already exist.
		if (!targetDir.exists()) {
			throw new IOException(Lang.get("services.player.action.install.key.skipping.no.folder", targetDir.getAbsolutePath()));
		}
		File target = new File(targetDir, action.getFileName());
		// The password is written as UTF-8 with no line end; an existing file is replaced.
		Files.write(target.toPath(), masterPassword.getValue().getBytes(StandardCharsets.UTF_8));
		// Without a POSIX view, as on Windows, the file keeps the permissions the file system
		// gives it.
		if (target.toPath().getFileSystem().supportedFileAttributeViews().contains("posix")) {
			Files.setPosixFilePermissions(target.toPath(), PosixFilePermissions.fromString("rw-------"));
		}
		logger.info(Lang.get("services.player.action.install.master.key.done", target.getAbsolutePath()));
	}
}
