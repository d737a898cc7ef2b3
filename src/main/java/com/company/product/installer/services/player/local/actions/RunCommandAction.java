/*
 * Runs an external command described by the action and fails the step unless its exit code is in
 * the accepted list. run picks the accepted codes, either the action's own or just 0.
 * runExecutable builds the command path and launches it through OsUtils with a fixed timeout, and
 * assertSuccess then checks the returned code against the same list.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.services.config.dto.actions.RunCommandInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunCommandAction implements Action {

	@Autowired
	private Logger logger;

	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600,000.
	 */
	private static final int WAIT_TIME = 10 * 60 * 1000;

	private static final Integer[] SUCCESS_EXIT_CODE = {0};

	@Override
	public void run(RunActionRequest request) throws IOException {
		RunCommandInstallAction action = (RunCommandInstallAction) request.getAction();
		// When successOn is null, only exit code 0 counts as success.
		Integer[] successCodes = ObjectUtils.firstNonNull(
				action.getSuccessOn(),
				SUCCESS_EXIT_CODE
		);

		int result = runExecutable(request.getSrcDir(), action, successCodes);
		assertSuccess(action, successCodes, result);
	}

	private int runExecutable(String srcDirPath, RunCommandInstallAction action, Integer[] successCodes) throws IOException {
		try {
			// A local executable is looked up in the source folder, joined with the platform's
			// separator.
			String executableDir = (action.getUseLocalExecutable() != null && action.getUseLocalExecutable()) ? srcDirPath + File.separator : "";

			File workDir = action.getWorkDir() == null ? null : new File(action.getWorkDir());
			// Without the local flag the executable is used as given, for example "setup.exe";
			// with it, the source folder path and separator are prepended.
			String executable = executableDir + action.getExecutable();
			String arguments = action.getArguments();

			logger.info(Lang.get("services.player.action.run.command.about.to.run", executable, StringUtils.join(arguments, " "), StringUtils.join(successCodes, ","), workDir, WAIT_TIME));
			int exitCode = OsUtils.execCommand(
					executable,
					workDir,
					arguments,
					WAIT_TIME,
					successCodes

			);
			logger.info(Lang.get("services.player.action.run.command.run", executable, exitCode, Integer.toHexString(exitCode)));
			return exitCode;
		} catch (Throwable t) {
			throw new IOException(Lang.get("services.player.action.run.fail", action.getExecutable(), Utils.getDescription(t)), t);
		}
	}

	private void assertSuccess(RunCommandInstallAction action,
							   Integer[] successCodes,
							   int result) throws IOException {
		// With codes {0, 3010}, result 3010 returns at i = 1, while result 5 throws when the last
		// index is reached.
		for (int i = 0; i < successCodes.length; ++i) {
			int code = successCodes[i];
			if (code == result) { //found
				return;
			}
			if (i == successCodes.length - 1) { //not found
				throw new IOException(Lang.get("services.player.action.run.command.error.exit.code", action.getExecutable(), action.getArguments(), result, Integer.toHexString(result)));
			}
		}
	}

}
