/*
 * Passes every file that matches each of the action's path patterns under the target folder,
 * together with the action's key list, to the configuration service's updateConfigurationFile. The
 * last segment of each pattern is a case-insensitive wildcard applied inside its parent folder,
 * and an unlistable folder only logs a warning.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.ConfigurationServiceException;
import com.company.product.installer.services.config.dto.actions.UpdateConfigurationInstallAction;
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
public class UpdateConfigurationAction implements Action {

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private Logger logger;

	@Override
	public void run(RunActionRequest request) throws IOException {
		UpdateConfigurationInstallAction action = (UpdateConfigurationInstallAction) request.getAction();
		String[] files = action.getFiles();
		// The same key list is applied to every matched file.
		String keys[] = action.getKeys();

		for( String file : files ) {
			logger.info(Lang.get("services.player.action.update.properties.process.path", file));
			try {
				File fullPath = new File(request.getTargetDir(), file);
				File dir = fullPath.getParentFile();
				String maskOrName = fullPath.getName();
				// Same case-insensitive wildcard match as the builder form used by the sibling
				// actions.
				FileFilter fileFilter = new WildcardFileFilter(maskOrName, IOCase.INSENSITIVE);
				File[] filesResolved = dir.listFiles(fileFilter);
				if (filesResolved == null) {
					logger.warn(Lang.get("services.player.action.update.properties.process.empty"));
				} else {
					for (File f : filesResolved) {
						configurationService.updateConfigurationFile(f, keys, request.getInstallScript(), true);
						logger.info(Lang.get("services.player.action.update.properties.process.success"));
					}
				}
			} catch (ConfigurationServiceException e) {
				throw new IOException(e);
			}
		}
	}

}
