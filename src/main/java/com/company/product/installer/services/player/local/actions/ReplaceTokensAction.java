/*
 * Runs the configuration service's token replacement on every file matching each of the action's
 * path patterns under the target folder. The last segment of each pattern is a case-insensitive
 * wildcard applied inside its parent folder, and a folder that cannot be listed logs a warning and
 * is skipped. The first ConfigurationServiceException is rethrown as IOException and ends the
 * loop, leaving later files untouched.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.ConfigurationServiceException;
import com.company.product.installer.services.config.dto.actions.ReplaceTokensInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.i18n.Lang;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReplaceTokensAction implements Action {

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private Logger logger;

	@Override
	public void run(RunActionRequest request) throws IOException {
		ReplaceTokensInstallAction action = (ReplaceTokensInstallAction) request.getAction();
		String[] files = action.getFiles();

		for (String file : files) {
			logger.info(Lang.get("services.player.action.replace.token.process.path", file));
			try {
				File fullPath = new File(request.getTargetDir(), file);
				File dir = fullPath.getParentFile();
				String maskOrName = fullPath.getName();
				FileFilter fileFilter = WildcardFileFilter.builder().setWildcards(maskOrName).setIoCase(IOCase.INSENSITIVE).get();
				// Null when dir is missing or not a folder; an empty array, when nothing matches,
				// logs nothing.
				File[] filesResolved = dir.listFiles(fileFilter);
				if (filesResolved == null) {
					logger.warn(Lang.get("services.player.action.replace.token.process.empty"));
				} else {
					for (File f : filesResolved) {
						configurationService.replaceTokensInFile(f, request.getInstallScript(), true);
						logger.info(Lang.get("services.player.action.replace.token.process.success"));
					}
				}
			} catch (ConfigurationServiceException e) {
				throw new IOException(e);
			}
		}
	}
}
