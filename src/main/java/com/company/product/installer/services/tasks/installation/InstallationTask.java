/*
 * Runs one install, update or uninstall for the target and script it is given, tracking progress
 * and outcome in an InstallationTaskStatus that callers can poll. setTaskParameters has to be
 * called first, because it creates the status that run, stop and getTaskStatus rely on. In
 * production, run hands the script, target and status to LocalInstallationService. Otherwise it
 * emulates the chosen operation as a series of logged, delayed stages that report progress and
 * check for a stop request between stages. Each emulation ends in SUCCEEDED, in FAILED (at random,
 * or on any Throwable), or in STOPPED.
 */
package com.company.product.installer.services.tasks.installation;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallStep;
import com.company.product.installer.services.config.dto.InstallType;
import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.player.local.LocalInstallationService;
import com.company.product.installer.services.task.RunnableTask;
import com.company.product.installer.services.task.TaskParameters;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes each injection or lookup produce a new instance, so the target, script and
 * status fields belong to a single task.
 */
@Component
@Scope("prototype")
public class InstallationTask implements RunnableTask {
	@Autowired @SuppressWarnings({ "unused" })
	private ConfigurationService configurationService;

	@Autowired private LocalInstallationService localInstallationService;
	@Autowired @SuppressWarnings({ "unused" })
	private InstallHiveService installHiveService;
	@Autowired private Logger logger;

	private InstallTarget installTarget;
	private InstallScript installScript;

	/**
	 * Volatile, so a status created by setTaskParameters on one thread is seen by other threads
	 * that call getTaskStatus or stop.
	 */
	private volatile InstallationTaskStatus taskStatus;

	@Override
	public InstallationTaskStatus getTaskStatus() {
		return taskStatus;
	}

	@Override
	public void setTaskParameters(TaskParameters params) {
		// The parameters must be an InstallationTaskParameters; any other TaskParameters fails the
		// cast with ClassCastException.
		this.installTarget = 	((InstallationTaskParameters)params).getInstallTarget();
		this.installScript = 	((InstallationTaskParameters)params).getInstallScript();
		// A fresh status starts in CREATED with an empty description; until this runs, taskStatus
		// is null and stop would throw NullPointerException.
		taskStatus = InstallationTaskStatus.create(TaskStatus.STATE.CREATED, "");
	}

	@Override
	public void stop() {
		// Only signals through the status's listener; an emulated run notices it at its next
		// checkEmulateStop and finishes as STOPPED.
		taskStatus.getProgressListener().stop();
	}

	@Override
	public void run() {		
		playScript();	
	}
	
	// ********************************* private section ****************************************************************

	private void playScript() {
		// Outside production, no real installation work is done; the emulation only drives the
		// status.
		if(!configurationService.isProduction()) { 			
			emulateRun();
			return;
		}

		//this is a local task
		localInstallationService.playScript(installScript, installTarget, taskStatus);
	}

	private void emulateRun() {
		// Any type other than the three handled throws FeatureNotSupportedException; nothing
		// catches it here, so it propagates out of run.
		switch (installTarget.getType()) {
			case INSTALL:
				emulateInstalling();
				break;
			case UPDATE:
				emulateUpdating();
				break;
			case UNINSTALL:
				emulateUninstalling();
				break;
			default: throw new FeatureNotSupportedException("unknown install type " + installTarget.getType());
		}
	}

	private void emulateInstalling() {	
		// Declared outside the try so the catch block can report the last stage reached in the
		// FAILED description.
		int stage = 0;
		try {
			int delay = 1000;

			ProgressListener pl = taskStatus.getProgressListener();
			// prepareInstall()  - we'll use loop to fake report to poll client
			for(int i = 1; i <= 10; i ++) {
				pl.report(i * 10);
				taskStatus.setState(TaskStatus.STATE.RUNNING);
				Utils.sleepPeacefully(delay);
			}

			File srcDir = Constants.PATH_DATA_FILES;
			srcDir.getAbsolutePath();

			File targetDir = new File(installTarget.getFolder());			
			targetDir.getAbsolutePath();

			// The install type is looked up in the script by the UUID carried by the target.
			InstallType it = installScript.getInstallType(installTarget.getInstallTypeUuid());
			stage = 1;
			List<? extends InstallAction> preInstallActions = it.getInstallActions(InstallStep.STEP.start);
			logger.info("START step actions...");
			Utils.sleepPeacefully(delay);
			if ((null != preInstallActions) && (!preInstallActions.isEmpty()))
			{
			}

			stage = 2;
			logger.info("Create the target dir...");
			Utils.sleepPeacefully(delay);

			// A true result means the status is already STOPPED with progress 100, so returning
			// here ends the task with nothing further written.
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 3;
			//after each step we should check if the deployment is stopped.
			pl.report(5);
			logger.info("Check if the subdirs exist. Remove them, if yes....");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 4;
			logger.info("All the subdirs were removed. Now, rename the source subdirs....");			
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
			pl.report(85);

			logger.info("All the subdirs were removed. Now, rename the source subdirs....");			
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			it.getInstallActions(InstallStep.STEP.finish);
			logger.info("FINISH step actions...");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 5;
			logger.info("Registry entries....");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 6;
			logger.info("Install services....");			
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 7;
			logger.info("Update installer hive....");			
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 8;
			logger.info("Create shortcuts....");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 9;
			logger.info("OS software list integration....");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
	
			stage = 10;
			logger.info("Start all the services....");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
		
			pl.report(100);
			// Clears the target directory before the final state is set.
			taskStatus.setTargetDir(null);

			// About one run in ten fails on purpose, with the last stage number and 1000 random
			// ASCII characters as the description; the return keeps SUCCEEDED from overwriting
			// FAILED.
			if(Math.random() > 0.9) {
				//put a stacktrace in STACKTRACE section
				taskStatus.setState(TaskStatus.STATE.FAILED)
				.setDescription("Stage=" + stage + ", msg=failed!, details=some stacktrace" + RandomStringUtils.randomAscii(1000));
				return;
			}
			taskStatus.setState(TaskStatus.STATE.SUCCEEDED);
		}
		catch(Throwable t) {
			t.printStackTrace();
			//TODO: take a look at NSIS installer for rollback example
			logger.info("rollbackInstall....");	
			taskStatus.getProgressListener().report(100);
			taskStatus.setState(TaskStatus.STATE.FAILED)
			.setDescription("Stage=" + stage + ", msg=" + t.getMessage() + ", details=" + Utils.getFullDescription(t));
		}		
	}

	private void emulateUninstalling() {
		// Each uninstall stage uses a 5000 delay, compared with 1000 for install and update.
		int delay = 5000;
		int stage = 0;

		try {
			//prepareUninstall
			ProgressListener pl = taskStatus.getProgressListener();

			taskStatus.setState(TaskStatus.STATE.RUNNING);

			pl.report(10);
			File srcDir = Constants.PATH_DATA_FILES;
			String productName = installScript.getProduct().getName();	
			stage = 1;
			// The product's UUID is looked up in the install hive; the EMPTY result means no
			// metadata exists, so the data-files path is used as the install dir and no install
			// type UUID is known.
			ProductMetadata metadata = installHiveService.exists(installScript.getProduct().getUuid());
			String targetDirPath;
			String installTypeUuid;
			if(ProductMetadata.EMPTY.equals(metadata)) {
				System.out.println("The product metadata does not exist for " + productName + ", the installer's parent dir will be used as install dir.");
				targetDirPath = srcDir.getAbsolutePath();
				installTypeUuid = null;
			}
			else {
				targetDirPath = metadata.getFolder();
				installTypeUuid = metadata.getInstallTypeUuid();
			}
			// The resolved install dir is published on the status while the uninstall runs and
			// cleared again at the end.
			taskStatus.setTargetDir(targetDirPath);
			logger.info("Detect install dir....");	
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
			stage = 2;
			// With no stored UUID, getInstallType is passed null; if no type comes back, the
			// script's first install type is used, and an empty set makes next() throw, which the
			// catch reports as FAILED.
			InstallType it = installScript.getInstallType(installTypeUuid);
			if(null == it) {
				//make the default the 1st unit.
				it = installScript.getInstallTypes().iterator().next();
			}
			if(null == it) {
				throw new Exception("Cannot detect install type.");
			}

			//install actions should have been run here:
			logger.info("Detect the install type....");	
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
			stage = 3;

			// addProgress adds to the listener's current value, so starting from the 10 reported
			// earlier these steps give 70, then 75, then 80.
			taskStatus.addProgress(60);
			logger.info("Stop & delete services....");	
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
			stage = 4;

			taskStatus.addProgress(5);
			logger.info("Remove shortcuts, program registration, etc....");	
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
			stage = 5;

			taskStatus.addProgress(5);
			logger.info("Remove shortcuts, program registration, etc....");	
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
			stage = 5;

			pl.report(100);
			taskStatus.addProgress(5);
			logger.info("Remove all subdirs....");	
			Utils.sleepPeacefully(delay);
			taskStatus.setTargetDir(null);
			// The same roughly one-in-ten random failure as the install emulation.
			if(Math.random() > 0.9) {
				//put a stacktrace in STACKTRACE section
				taskStatus.setState(TaskStatus.STATE.FAILED)
				.setDescription("Stage=" + stage + ", msg=failed!, details=some stacktrace" + RandomStringUtils.randomAscii(1000));
				return;
			}
			taskStatus.setState(TaskStatus.STATE.SUCCEEDED);

		}
		catch(Throwable t) {
			t.printStackTrace();
			taskStatus.getProgressListener().report(100);
			taskStatus.setState(TaskStatus.STATE.FAILED)
			.setDescription("Stage=" + stage + ", msg=" + t.getLocalizedMessage() + ", details=" + Utils.getFullDescription(t));
		}
		
	}

	/**
	 * Unlike uninstall, this path does no hive lookup, and it emulates fourteen stages with a 1000
	 * delay.
	 */
	private void emulateUpdating() {		
		int delay = 1000;
		int stage = 0;

		try {
			//1. prepareInstall()
			ProgressListener pl = taskStatus.getProgressListener();
			taskStatus.setState(TaskStatus.STATE.RUNNING);

			pl.report(10);

			File srcDir = Constants.PATH_DATA_FILES; 
			srcDir.getAbsolutePath();

			installScript.getProduct().getName();
			stage = 1;
			logger.info("Detect install dir....");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
			stage = 2;
			logger.info("Detect the install type....");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 3;
			logger.info("Pre-install steps....");			
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 4;
			// Relative steps: from the 10 reported at the start, this gives 40, and the next two
			// stages give 45 and 50.
			taskStatus.addProgress(30);
			logger.info("1. Stop services....");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 5;
			taskStatus.addProgress(5);
			logger.info("2. Remove shortcuts, etc....");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}			

			stage = 6;
			taskStatus.addProgress(5);
			logger.info("Rename the source subdirs.....");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
			// This absolute report replaces the running total with 75, and the later additions
			// build on it: 80, 81, 82, 83, 85, 87.
			pl.report(75);

			stage = 7;
			taskStatus.addProgress(5);
			logger.info("All the subdirs were copied/moved. Move files......");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 8;
			taskStatus.addProgress(1);
			logger.info("Run post-install actions......");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 9;
			taskStatus.addProgress(1);
			logger.info("Update service JVM args. The services are not touched.......");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 10;
			taskStatus.addProgress(1);
			logger.info("Update registry.......");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 11;
			taskStatus.addProgress(1);
			logger.info("Other registry entries.......");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 12;
			taskStatus.addProgress(2);
			logger.info("Create shortcuts.......");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}
			
			stage = 13;
			taskStatus.addProgress(2);
			logger.info("OS software list integration.......");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			stage = 14;
			logger.info("Start all the services.......");
			Utils.sleepPeacefully(delay);
			if(checkEmulateStop(taskStatus, stage, true, installTarget, installScript)) {
				return;
			}

			// Unlike the other two emulations, this branch does not return, so pl.report(100) runs
			// on both the FAILED and the SUCCEEDED outcome.
			if(Math.random() > 0.9) {
				//put a stacktrace in STACKTRACE section
				taskStatus.setState(TaskStatus.STATE.FAILED)
				.setDescription("Stage=" + stage + ", msg=failed!, details=some stacktrace" + RandomStringUtils.randomAscii(1000));
			}
			else {
				taskStatus.setState(TaskStatus.STATE.SUCCEEDED);
			}
			pl.report(100);

		}
		catch(Throwable t) {
			t.printStackTrace();
			taskStatus.getProgressListener().report(100);
			taskStatus.setState(TaskStatus.STATE.FAILED)
			.setDescription("Stage=" + stage + ", msg=" + t.getLocalizedMessage() + ", details=" + Utils.getFullDescription(t));
		}
		
	}

	// ********************************* helpers  ***************************************

	private boolean checkEmulateStop(InstallationTaskStatus taskStatus, int stage, boolean isInstall,
			InstallTarget installTarget, InstallScript installScript) {
		// While no stop has been requested, the caller carries on with the next stage.
		if(!taskStatus.getProgressListener().isStopped()) {
			return false;
		}
		// Every call in this class passes true, so "Rollback install..." is the message logged.
		if(isInstall) {
			logger.info("Rollback install...");
		}
		else {
			logger.info("Rollback update...");
		}

		// Sets STOPPED with an empty description and reports 100, so a polling client sees a
		// stopped run as finished.
		taskStatus.setState(TaskStatus.STATE.STOPPED).setDescription("");
		taskStatus.getProgressListener().report(100);

		return true;
	}

}
