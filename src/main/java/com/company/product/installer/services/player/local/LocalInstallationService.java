/*
 * Installs, updates or uninstalls a product on the local machine by playing an install script
 * against an install target, reporting progress and the final state through the shared task
 * status. playScript picks one of three flows by target type; each flow runs scripted custom
 * actions at fixed steps (start, after service stop, finish), moves payload folders and files
 * between the data directory and the target, manages OS services, the installer hive record,
 * registry entries, shortcuts and OS registration. The install flow records a stage number before
 * each step, so a failure or a user stop can undo exactly the steps already done. The update flow
 * clears service restart actions before stopping services and must put them back on every exit
 * path. Failures never escape: each flow catches everything and marks the task FAILED with a
 * readable message.
 */
package com.company.product.installer.services.player.local;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.ConfigurationServiceException;
import com.company.product.installer.services.config.dto.InstallFile;
import com.company.product.installer.services.config.dto.InstallFolder;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallStep;
import com.company.product.installer.services.config.dto.InstallType;
import com.company.product.installer.services.config.dto.RegistryEntry;
import com.company.product.installer.services.config.dto.Service;
import com.company.product.installer.services.config.dto.Shortcut;
import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.DeleteWithSkipDirWalker;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.player.local.actions.Action;
import com.company.product.installer.services.player.local.actions.InstallCertificateAction;
import com.company.product.installer.services.player.local.actions.InstallJavaTransporterAction;
import com.company.product.installer.services.player.local.actions.InstallMasterKeyAction;
import com.company.product.installer.services.player.local.actions.InstallPayloadAction;
import com.company.product.installer.services.player.local.actions.ReplaceJsonTokensAction;
import com.company.product.installer.services.player.local.actions.ReplaceTokensAction;
import com.company.product.installer.services.player.local.actions.RunCommandAction;
import com.company.product.installer.services.player.local.actions.SetFolderPermissionsAction;
import com.company.product.installer.services.player.local.actions.UpdateConfigurationAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.installer.services.service.ServiceManagerService;
import com.company.product.installer.services.service.ServiceManagerServiceException;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.shell.model.RegistryKeyDefinition;
import com.company.product.installer.services.shell.model.ShortcutDefinition;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.installer.services.tasks.installation.InstallationTaskStatus;
import com.company.product.installer.utils.InstallerPathUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring singleton; it keeps no per-run state in fields, so every run's state lives in locals and
 * in the task status passed in.
 */
@org.springframework.stereotype.Service
public class LocalInstallationService
{
    @Autowired
    private Logger logger;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private InstallHiveService installHiveService;

    @Autowired
    private ServiceManagerService serviceManagerService;

    @Autowired
    private ShellService shellService;

    @Autowired
    private BeanFactory beanFactory;

    /**
     * Stage numbers are ordered by install progress; rollbackInstall relies on this order because
     * its switch falls through from a later stage to all earlier ones.
     */
    private final static int STAGE_ZERO = 0;
    private final static int STAGE_START = 1;
    private final static int STAGE_RUN_START_INSTALL_ACTIONS = 2;
    private final static int STAGE_REMOVE_TARGET_FOLDERS = 3;
    private final static int STAGE_COPY_FILES_AND_FOLDERS = 4;
    private final static int STAGE_MODIFY_REGISTRY = 5;
    private final static int STAGE_INSTALL_SERVICES = 6;
    private final static int STAGE_UPDATE_INSTALLER_HIVE = 7;
    private final static int STAGE_CREATE_SHORTCUTS = 8;
    private final static int STAGE_REGISTER_IN_OS = 9;
    private final static int STAGE_START_SERVICES = 10;
    /**
     * Pause in milliseconds between delete attempts on files that may still be locked by stopping
     * processes.
     */
    private final static int DELETE_FOLDER_WAIT_TIME = 2000;

    /**
     * Both texts are matched as substrings of the root-cause message to swap a raw OS disk-full
     * error for a localized message.
     */
    private static final String ERR_NO_DISK_SPACE_WINDOWS = "not enough space on the disk";
    private static final String ERR_NO_DISK_SPACE_LINUX = "No space left on device";

    /**
     * Logs the request and dispatches on the target type; an unknown type throws
     * FeatureNotSupportedException to the caller, unlike the flows, which catch their own errors.
     */
    public void playScript(InstallScript installScript, InstallTarget installTarget,
                           InstallationTaskStatus taskStatus) {
        logger.info(Lang.get("services.player.starting",
                installTarget.toString(), installScript.toString()));
        switch (installTarget.getType()) {
            case INSTALL:
                playInstall(installTarget, installScript, taskStatus);
                break;
            case UPDATE:
                playUpdate(installTarget, installScript, taskStatus);
                break;
            case UNINSTALL:
                playUninstall(installTarget, installScript, taskStatus);
                break;
            default:
                throw new FeatureNotSupportedException("unknown install type " + installTarget.getType());
        }
    }

    /**
     * Update flow: reads the installed folder and install type from the hive, stops services,
     * replaces payload folders and files in place (honouring skip rules), reruns finish actions
     * and JVM setup, refreshes the hive, registry, shortcuts and registration, then restarts
     * services. Services are not reinstalled here, only stopped and started.
     */
    private void playUpdate(InstallTarget installTarget, InstallScript installScript, InstallationTaskStatus taskStatus) {
        // Names of services whose restart actions were cleared and not yet restored;
        // restorePendingRestartActions removes entries as they succeed, so whatever is left means
        // a restore failed.
        List<String> servicesToRestore = new ArrayList<>(3);
        // Set only after the final restore attempt, so the finally block makes one more attempt on
        // early returns and exceptions.
        boolean restoreOutcomeReported = false;
        try {
            ProgressListener progressListener = taskStatus.getProgressListener();

            taskStatus.setState(TaskStatus.STATE.RUNNING);
            progressListener.report(10);
            File srcDir = Constants.PATH_DATA_FILES;
            String srcDirPath = srcDir.getAbsolutePath();
            String productName = installScript.getProduct().getName();

            // The update target comes from the hive record, not from the request; a missing record
            // aborts the update through the catch below.
            ProductMetadata metadata = installHiveService.exists(installScript.getProduct().getUuid());
            if (ProductMetadata.EMPTY.equals(metadata)) {
                throw new Exception(Lang.get("services.player.no.metadata2", productName));
            }
            String targetDirPath = metadata.getFolder();
            String installTypeUuid = metadata.getInstallTypeUuid();

            File targetDir = new File(targetDirPath);

            taskStatus.setTargetDir(targetDirPath);
            // Writing the folder back into the target makes later consumers of the target, such as
            // the hive update, use the installed folder.
            installTarget.setFolder(targetDirPath);

            InstallType installType = installScript.getInstallType(installTypeUuid);
            if (installType == null) {
                throw new Exception(Lang.get("services.player.no.metadata3"));
            }

            runCustomInstallActions(installType.getInstallActions(InstallStep.STEP.start), srcDirPath, targetDirPath,
                    installScript, installTarget.isIgnorePreInstallActionFailures(), installTarget.getType(),
                    installTypeUuid);

            // Stop loop: a command-line service is recorded only after a stop that worked; any
            // other service is recorded before its restart actions are cleared, so a failing stop
            // still gets a restart attempt.
            List<String> stoppedServices = new ArrayList<>(3);
            for (Service service : installType.getServices()) {
                try {
                    if (service.isCmdLineInstall()) {
                        serviceManagerService.stop(service.getName());
                        stoppedServices.add(service.getName());
                    } else {
                        stoppedServices.add(service.getName());
                        // Restart actions are cleared first so the service manager does not bring
                        // the service back while files are being replaced; only services whose
                        // actions were really cleared are queued for restore.
                        if (serviceManagerService.clearRestartActions(service.getName())) {
                            servicesToRestore.add(service.getName());
                        }
                        serviceManagerService.stopOrTerminateKeepingService(service.getName());
                    }
                } catch (ServiceManagerServiceException e) {
                    // Undo on a failed stop: put restart actions back, restart the services
                    // stopped so far in reverse order, ignoring their errors, then rethrow so the
                    // whole update fails.
                    restorePendingRestartActions(servicesToRestore);
                    Collections.reverse(stoppedServices);
                    for (String serviceName : stoppedServices) {
                        try {
                            serviceManagerService.start(serviceName);
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                        }
                    }
                    throw e;
                }
            }
            runCustomInstallActions(installType.getInstallActions(InstallStep.STEP.service_stop), srcDirPath, targetDirPath,
                    installScript, installTarget.isIgnorePreInstallActionFailures(), installTarget.getType(),
                    installTypeUuid);

            taskStatus.addProgress(30);

            try {
                // The all-users program folder is dropped here and rebuilt by
                // createProgramShortcuts later; an error is only printed.
                shellService.deleteAllUsersProgramFolder(productName);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }

            taskStatus.addProgress(5);

            int folderCount = installType.getFolders().size();
            // Integer share of 30 progress points per folder, e.g. 4 folders give 7 each, 28 in
            // all, before the report(75) below resets the bar. With no folders this division
            // throws ArithmeticException, which the outer catch turns into FAILED.
            int stepValue = 30 / folderCount;

            for (InstallFolder installFolder : installType.getFolders()) {
                File srcSubdir = new File(srcDirPath, installFolder.getName());
                File targetSubdir = new File(targetDirPath, installFolder.getName());

                // A skip-update folder keeps its installed content; only source files matching
                // each alwaysInclude mask, compared case-insensitively, are copied over it.
                if (installFolder.isSkipUpdate()) {
                    List<String> includeMasks = installFolder.getAlwaysInclude();
                    if (includeMasks != null && !includeMasks.isEmpty()) {
                        for (String mask : includeMasks) {
                            FileUtils.copyDirectory(
                                    srcSubdir,
                                    targetSubdir,
                                    WildcardFileFilter.builder()
                                            .setWildcards(mask)
                                            .setIoCase(IOCase.INSENSITIVE)
                                            .get()
                                    );
                        }
                    }
                    continue;
                }
                // Skip names are resolved against the target folder, so they match absolute paths
                // seen while deleting.
                Set<String> skipAbsPaths = getSkipAbsPaths(targetSubdir,
                        installFolder.getSkipUpdateDirs(),
                        installFolder.getSkipUpdateFiles());

                // A non-empty skip set switches from deleting the whole folder to a walker that
                // deletes around the skipped paths.
                boolean skipChildItemsMode = !skipAbsPaths.isEmpty();
                int waitedMillis = 0;

                // Deletion is retried every DELETE_FOLDER_WAIT_TIME ms, up to
                // Constants.MAX_FOLDER_DELETE_WAIT_TIME ms (five minutes), since files held by
                // processes that are still stopping cannot be removed at once.
                do {
                    if (!skipChildItemsMode) {
                        // A folder that is already gone counts as deleted; a true result from
                        // deletion ends the retries.
                        if (!targetSubdir.exists() || FileUtils.deleteQuietly(targetSubdir)) break;
                    } else {
                        if (!targetSubdir.exists() || (new DeleteWithSkipDirWalker(skipAbsPaths).start(targetSubdir))) break;
                    }
                    waitedMillis += DELETE_FOLDER_WAIT_TIME;
                    Thread.sleep(DELETE_FOLDER_WAIT_TIME);
                } while (waitedMillis < Constants.MAX_FOLDER_DELETE_WAIT_TIME);

                // Only an exhausted wait leaves waitedMillis at or past the limit; a break always
                // leaves it below, so this tells success from timeout.
                if (waitedMillis >= Constants.MAX_FOLDER_DELETE_WAIT_TIME) {
                    throw new IOException(Lang.get("services.player.cannot.remove", targetSubdir.getAbsolutePath()));
                } else if (Constants.FOLDERS_TO_COPY.contains(installFolder.getName())) {
                    FileUtils.copyDirectory(srcSubdir, targetSubdir);
                    if (installFolder.getCopyToFolder() != null) {
                        File copyToFolder = new File(targetDirPath, installFolder.getCopyToFolder());
                        if (copyToFolder.exists()) {
                            FileUtils.deleteQuietly(copyToFolder);
                        }
                        FileUtils.copyDirectory(srcSubdir, copyToFolder);
                    }
                } else {
                    // Copying is used when items were skipped or outside production; the filter
                    // drops source entries whose absolute paths match the skip names resolved
                    // against the source folder.
                    if (skipChildItemsMode || !configurationService.isProduction()) {
                        Set<String> skipAbsSrcPaths = getSkipAbsPaths(srcSubdir,
                                installFolder.getSkipUpdateDirs(),
                                installFolder.getSkipUpdateFiles());
                        FileUtils.copyDirectory(srcSubdir, targetSubdir,
                                pathname -> !skipAbsSrcPaths.contains(pathname.getAbsolutePath()));
                    } else {
                        // Production without skips moves the folder, consuming the source; Commons
                        // IO refuses to move onto an existing destination, which the delete loop
                        // above has cleared.
                        FileUtils.moveDirectory(srcSubdir, targetSubdir);
                    }
                }
                taskStatus.addProgress(stepValue);
            }

            progressListener.report(75);

            // Loose files are overwritten one by one; a missing source file throws and fails the
            // update.
            for (InstallFile installFile : installType.getFiles()) {
                File src = new File(srcDirPath, installFile.getName());
                File target = new File(targetDirPath, installFile.getName());
                FileUtils.copyFile(src, target);
            }

            taskStatus.addProgress(5);

            // Finish actions use the post-install ignore flag, while the start and service-stop
            // actions above use the pre-install flag.
            runCustomInstallActions(installType.getInstallActions(InstallStep.STEP.finish), srcDirPath, targetDirPath,
                    installScript, installTarget.isIgnorePostInstallActionFailures(), installTarget.getType(),
                    installTypeUuid);

            taskStatus.addProgress(1);

            // Since services are not reinstalled on update, only the JVM setup is reapplied for
            // services that request it, with paths relative to the installed folder.
            for (Service service : installType.getServices()) {
                if (service.isJvmSetup()) {
                    serviceManagerService.configureJvm(targetDirPath + "/" + service.getServiceConfigFile(),
                            targetDirPath + "/" + service.getJvmSetupFile(),
                            service.getJvmSetupPath(),
                            targetDirPath + "/" + service.getJvmAddOpensManifestFile());
                }
            }

            taskStatus.addProgress(1);

            // Keeps the install type already recorded in the hive rather than any type from the
            // request.
            installHiveService.update(installTarget, installScript, metadata.getInstallTypeUuid());

            taskStatus.addProgress(1);

            // Registry entries are applied only on Windows and only when the install type lists
            // any.
            if (OsUtils.isWindows()) {
                List<RegistryEntry> registryEntries = installType.getRegistry();
                if (registryEntries != null && !registryEntries.isEmpty()) {
                    runRegistryEntries(registryEntries);
                }
            }

            taskStatus.addProgress(1);

            ShortcutDefinition uninstallerShortcut = createProgramShortcuts(installScript, installType, targetDir);

            taskStatus.addProgress(2);

            // OS registration needs the uninstaller shortcut; without one, only a log line is
            // written.
            if (uninstallerShortcut != null) {
                shellService.createOrUpdateRegistrationInfo(installScript.getProduct(), targetDir, uninstallerShortcut);
            } else {
                logger.info(Lang.get("services.player.install.no.uninstaller"));
            }

            taskStatus.addProgress(2);

            // Restart actions are restored before the services start, so the service manager
            // watches the services once they run again.
            restorePendingRestartActions(servicesToRestore);

            // Every service gets a start attempt; failures are collected instead of stopping the
            // loop.
            List<String> notStartedServices = new ArrayList<>(3);
            for (Service service : installType.getServices()) {
                try {
                    serviceManagerService.start(service.getName());
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                    notStartedServices.add(service.getName());
                }
            }

            if (!notStartedServices.isEmpty()) {
                reportServicesNotStarted(notStartedServices, taskStatus);
                // Returning early leaves the flag false, so finally retries the restore of restart
                // actions once more.
                return;
            }

            // Second attempt for any service whose restore failed before the starts; any name
            // still left is reported as a failure.
            restorePendingRestartActions(servicesToRestore);
            restoreOutcomeReported = true;
            if (!servicesToRestore.isEmpty()) {
                reportRestartActionsNotRestored(servicesToRestore, taskStatus);
                return;
            }

            taskStatus.setState(TaskStatus.STATE.SUCCEEDED);
            progressListener.report(100);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Throwable rootCause = Utils.getRootCause(ex);
            taskStatus.getProgressListener().report(100);
            taskStatus.setState(TaskStatus.STATE.FAILED).setDescription(resolveFailureDescription(rootCause));
        } finally {
            if (!restoreOutcomeReported) {
                restorePendingRestartActions(servicesToRestore);
            }
        }
    }

    /**
     * Tries each pending service once; a success removes its name through the iterator, a failure
     * keeps it and only prints the error, so calling again retries just the leftovers.
     */
    private void restorePendingRestartActions(List<String> servicesToRestore) {
        Iterator<String> iterator = servicesToRestore.iterator();
        while (iterator.hasNext()) {
            String serviceName = iterator.next();
            try {
                serviceManagerService.restoreRestartActions(serviceName);
                iterator.remove();
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Marks the task FAILED with a localized message listing the services whose restart actions
     * are still cleared, e.g. "svcA, svcB".
     */
    private void reportRestartActionsNotRestored(List<String> servicesToRestore, InstallationTaskStatus taskStatus) {
        String message = Lang.get("services.player.restart.actions.not.restored",
                String.join(", ", servicesToRestore));
        logger.error(message);
        taskStatus.getProgressListener().report(100);
        taskStatus.setState(TaskStatus.STATE.FAILED).setDescription(message);
    }

    /**
     * Install flow: the stage variable is raised before each step, so both the catch block and
     * checkStop roll back exactly what has run. Progress runs 2, 5, then up to 80 points over the
     * folders, 85, then small steps to 95 and 100.
     */
    private void playInstall(InstallTarget installTarget, InstallScript installScript,
                             InstallationTaskStatus taskStatus) {
        int stage = STAGE_ZERO;
        try {
            ProgressListener progressListener = taskStatus.getProgressListener();

            taskStatus.setState(TaskStatus.STATE.RUNNING);
            progressListener.report(2);
            File srcDir = Constants.PATH_DATA_FILES;
            String srcDirPath = srcDir.getAbsolutePath();

            File targetDir = new File(installTarget.getFolder());
            String targetDirPath = targetDir.getAbsolutePath();
            // On Windows a target path with characters the installer rejects fails before anything
            // is created, while the stage is still STAGE_ZERO, so rollback does nothing.
            if (OsUtils.isWindows() && InstallerPathUtils.containsInvalidInstallerPathCharacters(targetDirPath)) {
                throw new IOException(Lang.get("services.player.install.target.path.invalid.characters"));
            }

            InstallType installType = installScript.getInstallType(installTarget.getInstallTypeUuid());

            stage = STAGE_START;
            taskStatus.setTargetDir(targetDirPath);

            // Only the last path element is created; a missing parent makes mkdir fail and the
            // install abort at STAGE_START, which rollback leaves alone.
            if (!targetDir.exists() && !targetDir.mkdir()) {
                throw new IOException(Lang.get("services.player.cannot.create", targetDir.getAbsolutePath()));
            }

            stage = STAGE_RUN_START_INSTALL_ACTIONS;
            runCustomInstallActions(installType.getInstallActions(InstallStep.STEP.start), srcDirPath, targetDirPath,
                    installScript, installTarget.isIgnorePreInstallActionFailures(), installTarget.getType(),
                    installTarget.getInstallTypeUuid());

            // User stop is polled between steps; on stop, rollback runs for the current stage and
            // the method returns without reaching the catch.
            if (checkStop(taskStatus, stage, true, installTarget, installScript)) return;

            stage = STAGE_REMOVE_TARGET_FOLDERS;
            // Leftover payload folders from an earlier install are deleted before copying; an
            // error here is not retried and fails the install.
            for (InstallFolder installFolder : installType.getFolders()) {
                File subdir = new File(targetDirPath, installFolder.getName());
                if (subdir.exists()) {
                    FileUtils.deleteDirectory(subdir);
                }
            }
            progressListener.report(5);

            if (checkStop(taskStatus, stage, true, installTarget, installScript)) return;

            stage = STAGE_COPY_FILES_AND_FOLDERS;
            int folderCount = installType.getFolders().size();
            // Integer share of 80 progress points per folder, e.g. 3 folders give 26 each, 78 in
            // all, before report(85) realigns the bar; an empty folder list throws
            // ArithmeticException here.
            int stepValue = 80 / folderCount;
            for (InstallFolder installFolder : installType.getFolders()) {
                File srcSubdir = new File(srcDirPath, installFolder.getName());
                File targetSubdir = new File(targetDirPath, installFolder.getName());
                if (Constants.FOLDERS_TO_COPY.contains(installFolder.getName())) {
                    FileUtils.copyDirectory(srcSubdir, targetSubdir);
                } else {
                    if (!configurationService.isProduction()) {
                        FileUtils.copyDirectory(srcSubdir, targetSubdir);
                    } else {
                        FileUtils.copyDirectory(srcSubdir, targetSubdir);
                    }
                }
                // The copyTo folder receives a second full copy of the same source folder.
                if (installFolder.getCopyToFolder() != null) {
                    File copyToFolder = new File(targetDirPath, installFolder.getCopyToFolder());
                    FileUtils.copyDirectory(srcSubdir, copyToFolder);
                }
                if (checkStop(taskStatus, stage, true, installTarget, installScript)) return;
                taskStatus.addProgress(stepValue);
            }

            progressListener.report(85);

            for (InstallFile installFile : installType.getFiles()) {
                File src = new File(srcDirPath, installFile.getName());
                File target = new File(targetDirPath, installFile.getName());
                FileUtils.copyFile(src, target);
            }

            taskStatus.addProgress(4);

            if (checkStop(taskStatus, stage, true, installTarget, installScript)) return;

            // Finish actions run while the stage is still STAGE_COPY_FILES_AND_FOLDERS, so their
            // failure rolls back only files and folders.
            runCustomInstallActions(installType.getInstallActions(InstallStep.STEP.finish), srcDirPath, targetDirPath,
                    installScript, installTarget.isIgnorePostInstallActionFailures(), installTarget.getType(),
                    installTarget.getInstallTypeUuid());

            taskStatus.addProgress(1);

            stage = STAGE_MODIFY_REGISTRY;
            if (OsUtils.isWindows()) {
                List<RegistryEntry> registryEntries = installType.getRegistry();
                if (registryEntries != null && !registryEntries.isEmpty()) {
                    runRegistryEntries(registryEntries);
                }
            }
            taskStatus.addProgress(1);

            stage = STAGE_INSTALL_SERVICES;

            // Service parameters and install commands are passed through the configuration
            // service's substitution before registering, and the executable path is built under
            // the target folder.
            for (Service service : installType.getServices()) {
                String params = configurationService.getSubstitutedValue(service.getParameters(),
                        installScript, false);
                String cmd = configurationService.getSubstitutedValue(service.getInstallCmd(),
                        installScript, false);
                String path = targetDirPath + "/" + service.getExecutable();

                serviceManagerService.install(service.getName(), service.getDisplay(),
                        service.getDescription(), path, params, cmd);

                if (service.isJvmSetup()) {
                    serviceManagerService.configureJvm(targetDirPath + "/" + service.getServiceConfigFile(),
                            targetDirPath + "/" + service.getJvmSetupFile(),
                            service.getJvmSetupPath(),
                            targetDirPath + "/" + service.getJvmAddOpensManifestFile());
                }
            }
            taskStatus.addProgress(4);

            if (checkStop(taskStatus, stage, true, installTarget, installScript)) return;

            stage = STAGE_UPDATE_INSTALLER_HIVE;

            // The hive record is written with the install type chosen in the request.
            installHiveService.update(installTarget, installScript, installTarget.getInstallTypeUuid());

            if (checkStop(taskStatus, stage, true, installTarget, installScript)) return;

            stage = STAGE_CREATE_SHORTCUTS;
            ShortcutDefinition uninstallerShortcut = createProgramShortcuts(installScript, installType, targetDir);

            stage = STAGE_REGISTER_IN_OS;
            if (uninstallerShortcut != null) {
                shellService.createOrUpdateRegistrationInfo(installScript.getProduct(), targetDir, uninstallerShortcut);
            } else {
                logger.info(Lang.get("services.player.install.no.uninstaller"));
            }

            stage = STAGE_START_SERVICES;

            // Each service gets a start attempt and a stop check; failed starts are gathered and
            // reported together.
            List<String> notStartedServices = new ArrayList<>(3);
            for (Service service : installType.getServices()) {

                try {
                    serviceManagerService.start(service.getName());
                } catch (Throwable ignored) {
                    ignored.printStackTrace();
                    notStartedServices.add(service.getName());
                }

                if (checkStop(taskStatus, stage, true, installTarget, installScript)) return;
            }

            // Services that do not start fail the task but do not trigger rollback, since this
            // return skips the catch block.
            if (!notStartedServices.isEmpty()) {
                reportServicesNotStarted(notStartedServices, taskStatus);
                return;
            }

            taskStatus.setState(TaskStatus.STATE.SUCCEEDED);
            progressListener.report(100);
        } catch (Throwable ex) {
            ex.printStackTrace();

            logger.warn(Lang.get("services.player.install.failed"));

            rollbackInstall(stage, installTarget, installScript);

            Throwable rootCause = Utils.getRootCause(ex);
            taskStatus.getProgressListener().report(100);
            taskStatus.setState(TaskStatus.STATE.FAILED).setDescription(resolveFailureDescription(rootCause));
        }
    }

    /**
     * Fills the bar and marks the task FAILED with a localized message joining the names, e.g.
     * "svcA, svcB".
     */
    private void reportServicesNotStarted(List<String> names, InstallationTaskStatus taskStatus) {
        String message = Lang.get("services.player.services.not.started",
                String.join(", ", names));
        logger.error(message);
        taskStatus.getProgressListener().report(100);
        taskStatus.setState(TaskStatus.STATE.FAILED).setDescription(message);
    }

    /**
     * Turns a root cause into a task description: a disk-full text from either OS gives the
     * localized disk-space message, any other message is used as is, and a null cause or null
     * message gives "N/A".
     */
    private String resolveFailureDescription(Throwable rootCause) {
        String message = rootCause != null ? rootCause.getMessage() : null;
        if (message != null && (message.contains(ERR_NO_DISK_SPACE_WINDOWS) || message.contains(ERR_NO_DISK_SPACE_LINUX))) {
            return Lang.get("services.player.install.not.enough.disk.space");
        }
        return message != null ? message : "N/A";
    }

    /**
     * Undoes install steps from the given stage backwards: the switch has no breaks between cases,
     * so each stage runs its own undo and then every undo below it. For example, a failure at
     * STAGE_CREATE_SHORTCUTS deletes the program folder, removes the hive record, stops and
     * deletes services, then deletes payload folders and files. Every error is printed and
     * swallowed, so rollback never throws.
     */
    private void rollbackInstall(int stage, InstallTarget installTarget, InstallScript installScript) {
        try {
            File targetDir = new File(installTarget.getFolder());
            String targetDirPath = targetDir.getAbsolutePath();

            InstallType installType = installScript.getInstallType(installTarget.getInstallTypeUuid());

            switch (stage) {
                //was just before or at start, there was nothing to do
                case STAGE_ZERO:
                case STAGE_START:
                    break;
                // Stop errors here are printed and the chain continues, since the
                // STAGE_INSTALL_SERVICES case below also stops and deletes the services.
                case STAGE_START_SERVICES:
                    //stop the started services
                    for (Service service : installType.getServices()) {
                        try {
                            serviceManagerService.stop(service.getName());
                        } catch (ServiceManagerServiceException e) {
                            e.printStackTrace();
                        }
                    }
                case STAGE_REGISTER_IN_OS:
                    try {
                        shellService.deleteRegistrationInfo(installScript.getProduct());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                case STAGE_CREATE_SHORTCUTS:
                    try {
                        shellService.deleteAllUsersProgramFolder(installScript.getProduct().getName());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                case STAGE_UPDATE_INSTALLER_HIVE:
                    try {
                        installHiveService.remove(installScript.getProduct().getUuid());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                // force=true makes stop and delete errors per service be printed instead of
                // aborting, so every service gets a delete attempt.
                case STAGE_INSTALL_SERVICES:
                    try {
                        List<Service> services = installType.getServices();

                        stopServices(services, true);
                        deleteServices(installScript, services, targetDirPath, true);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                //NOTE: registry modifications are not rolled back, so it's not present here
                case STAGE_MODIFY_REGISTRY:
                case STAGE_COPY_FILES_AND_FOLDERS:
                case STAGE_REMOVE_TARGET_FOLDERS:
                case STAGE_RUN_START_INSTALL_ACTIONS:
                    // Stages 2 to 5 share this cleanup: each listed folder and file under the
                    // target is removed quietly, ignoring ones that are missing.
                    for (InstallFolder installFolder : installType.getFolders()) {
                        File targetSubdir = new File(targetDirPath, installFolder.getName());
                        FileUtils.deleteQuietly(targetSubdir);
                    }

                    for (InstallFile installFile : installType.getFiles()) {
                        File target = new File(targetDirPath, installFile.getName());
                        FileUtils.deleteQuietly(target);
                    }
                    break;
                default:
                    // An unknown stage leaves everything, including the target folder, untouched.
                    return;
            }

            //clean installation folder if we are still able to
            try {
                //only remove the folder when it is empty
                String[] list = targetDir.list();
                // list() is null when the path is not a readable directory; the target folder is
                // removed only when nothing else is left in it.
                if (list != null && list.length == 0) {
                    targetDir.delete();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Uninstall flow: stops and deletes services, clears shortcuts, registration and the hive
     * record, then deletes payload folders and files with retries. Shell and hive cleanup errors
     * are printed and skipped so that file removal still runs.
     */
    private void playUninstall(InstallTarget installTarget, InstallScript installScript,
                               InstallationTaskStatus taskStatus) {
        try {
            ProgressListener progressListener = taskStatus.getProgressListener();
            taskStatus.setState(TaskStatus.STATE.RUNNING);
            progressListener.report(10);
            File srcDir = Constants.PATH_DATA_FILES;
            String productName = installScript.getProduct().getName();

            ProductMetadata metadata = installHiveService.exists(installScript.getProduct().getUuid());
            String targetDirPath;
            String installTypeUuid;
            // Without a hive record the data files folder is used as the target and the install
            // type is left null, which the lookup below handles.
            if (ProductMetadata.EMPTY.equals(metadata)) {
                logger.info(Lang.get("services.player.no.metadata", productName));
                targetDirPath = srcDir.getAbsolutePath();
                installTypeUuid = null;
            } else {
                //uninstall previously installed
                targetDirPath = metadata.getFolder();
                installTypeUuid = metadata.getInstallTypeUuid();
            }
            taskStatus.setTargetDir(targetDirPath);

            InstallType installType = installScript.getInstallType(installTypeUuid);

            if (installType == null) {
                // Falls back to the script's first install type; an empty collection throws
                // NoSuchElementException from next(), which the outer catch reports as FAILED.
                installType = installScript.getInstallTypes().iterator().next();
            }
            if (installType == null) {
                throw new Exception(Lang.get("services.player.no.install.type"));
            }

            // Uninstall actions get a null source directory; there is no payload to copy from.
            runCustomInstallActions(installType.getUninstallActions(InstallStep.STEP.start), null, targetDirPath,
                    installScript, installTarget.isIgnorePreUninstallActionFailures(), installTarget.getType(),
                    installTypeUuid);

            // Command-line services are stopped with errors ignored; others use stopOrTerminate,
            // whose errors abort the uninstall.
            stopServicesOrTerminate(installType.getServices());

            runCustomInstallActions(installType.getUninstallActions(InstallStep.STEP.service_stop), null, targetDirPath,
                    installScript, installTarget.isIgnorePreUninstallActionFailures(), installTarget.getType(),
                    installTypeUuid);

            // force=false: the first service that cannot be deleted fails the uninstall before any
            // files are touched.
            deleteServices(installScript, installType.getServices(), targetDirPath, false);

            taskStatus.addProgress(60);

            try {

                shellService.deleteAllUsersProgramFolder(productName);

                File desktopFolder = new File(shellService.getAllUsersDesktopFolder());

                // Only desktop shortcuts are removed one by one; program-folder shortcuts went
                // with the folder deleted just above.
                for (Shortcut shortcut : installType.getShortcuts()) {
                    if (shortcut.isDesktop()) {
                        shellService.deleteShortcut(new ShortcutDefinition(desktopFolder, null, shortcut));
                    }
                }
                shellService.deleteRegistrationInfo(installScript.getProduct());

            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }

            taskStatus.addProgress(5);

            try {
                installHiveService.remove(installScript.getProduct().getUuid());
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            taskStatus.addProgress(5);

            for (InstallFolder installFolder : installType.getFolders()) {
                // Folders in FOLDERS_TO_COPY are left in place on uninstall; every other folder
                // and each loose file is deleted with retries.
                if (!Constants.FOLDERS_TO_COPY.contains(installFolder.getName())) {
                    deleteWithRetry(new File(targetDirPath, installFolder.getName()));
                }
            }

            for (InstallFile installFile : installType.getFiles()) {
                deleteWithRetry(new File(targetDirPath, installFile.getName()));
            }

            // The task is marked SUCCEEDED before the finish actions; if one of them fails without
            // its ignore flag, the catch switches the task to FAILED.
            taskStatus.setState(TaskStatus.STATE.SUCCEEDED);
            progressListener.report(95);

            runCustomInstallActions(installType.getUninstallActions(InstallStep.STEP.finish), null, targetDirPath,
                    installScript, installTarget.isIgnorePostUninstallActionFailures(),
                    installTarget.getType(), installTypeUuid);

            progressListener.report(100);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Throwable rootCause = Utils.getRootCause(ex);
            taskStatus.getProgressListener().report(100);
            taskStatus.setState(TaskStatus.STATE.FAILED).setDescription(resolveFailureDescription(rootCause));
        }
    }

    /**
     * Creates every shortcut of the install type, placing desktop ones in the all-users desktop
     * folder, looked up once at most, and the rest in a newly created program folder. Returns the
     * last shortcut flagged as uninstaller, or null when there is none.
     */
    private ShortcutDefinition createProgramShortcuts(InstallScript installScript, InstallType installType, File targetDir) throws ShellServiceException {
        File programFolder = shellService.createAllUsersProgramFolder(installScript.getProduct().getName());
        ShortcutDefinition uninstallerShortcut = null;
        File desktopFolder = null;
        for (Shortcut shortcut : installType.getShortcuts()) {
            if (shortcut.isDesktop() && desktopFolder == null) {
                desktopFolder = new File(shellService.getAllUsersDesktopFolder());
            }
            ShortcutDefinition def = new ShortcutDefinition(shortcut.isDesktop() ? desktopFolder : programFolder,
                    targetDir, shortcut);
            shellService.createShortcut(def);
            if (def.isUninstaller()) {
                uninstallerShortcut = def;
            }
        }
        return uninstallerShortcut;
    }

    /**
     * Runs the given actions in list order, each as the Spring bean matching its type, with one
     * request carrying the directories, script, target type and install-type id. A failing action
     * either is logged and skipped or is wrapped in IOException, which stops the remaining
     * actions.
     */
    private void runCustomInstallActions(List<? extends InstallAction> actions, @N String srcDir, String targetDir,
                                         InstallScript installScript, boolean ignoreActionFailures,
                                         InstallTarget.TYPE type, String installTypeUuid) throws IOException {
        if (actions.isEmpty()) return;

        for (InstallAction action : actions) {
            // Resolution is outside the try, so an unsupported action type is thrown as is even
            // when failures are to be ignored.
            Action actionToExecute = resolveAction(action);
            RunActionRequest request = new RunActionRequest()
                    .setAction(action)
                    .setSrcDir(srcDir)
                    .setTargetDir(targetDir)
                    .setInstallScript(installScript)
                    .setInstallTargetType(type)
                    .setInstallTypeUuid(installTypeUuid);
            try {
                actionToExecute.run(request);
            } catch (Throwable er) {
                if (ignoreActionFailures) {
                    logger.error(Lang.get("services.player.ignore.install.action.error"));
                    er.printStackTrace();
                } else {
                    throw new IOException(er);
                }
            }
        }
    }

    /**
     * Maps each action type to its Spring bean; each call asks the bean factory, so bean scope
     * decides whether instances are shared.
     */
    private Action resolveAction(InstallAction action) {
        Action actionToExecute;
        switch (action.getType()) {
            case run:
                actionToExecute = beanFactory.getBean(RunCommandAction.class);
                break;
            case replaceTokens:
                actionToExecute = beanFactory.getBean(ReplaceTokensAction.class);
                break;
            case replaceJsonTokens:
                actionToExecute = beanFactory.getBean(ReplaceJsonTokensAction.class);
                break;
            case installCertificate:
                actionToExecute = beanFactory.getBean(InstallCertificateAction.class);
                break;
            case installMasterKey:
                actionToExecute = beanFactory.getBean(InstallMasterKeyAction.class);
                break;
            case setFolderPermissions:
                actionToExecute = beanFactory.getBean(SetFolderPermissionsAction.class);
                break;
            case installPayload:
                actionToExecute = beanFactory.getBean(InstallPayloadAction.class);
                break;
            case updateConfiguration:
                actionToExecute = beanFactory.getBean(UpdateConfigurationAction.class);
                break;
            case installJavaTransporter:
                actionToExecute = beanFactory.getBean(InstallJavaTransporterAction.class);
                break;
            default:
                throw new FeatureNotSupportedException("action is not supported: " + action.getType());
        }
        return actionToExecute;
    }

    /**
     * Writes each entry in order; a null auto64bit flag counts as false, and the first failure
     * stops the remaining entries.
     */
    private void runRegistryEntries(List<RegistryEntry> registryEntries) throws ShellServiceException {
        for (RegistryEntry registryEntry : registryEntries) {
            shellService.createOrUpdateRegistryInfo(RegistryKeyDefinition.create(registryEntry),
                    registryEntry.getAuto64bit() != null && registryEntry.getAuto64bit());
        }
    }

    /**
     * Returns true once the progress listener reports a stop, after rolling back and setting the
     * task to STOPPED with an empty description and a full bar. The caller must return at once
     * when it gets true.
     */
    private boolean checkStop(InstallationTaskStatus taskStatus, int stage, boolean isInstall,
                              InstallTarget installTarget, InstallScript installScript) {
        if (taskStatus.getProgressListener().isStopped()) {
            logger.warn(Lang.get("services.player.install.stopped"));
            if (isInstall) {
                rollbackInstall(stage, installTarget, installScript);
            } else {
                rollbackUpdate();
            }
            taskStatus.setState(TaskStatus.STATE.STOPPED).setDescription("");
            taskStatus.getProgressListener().report(100);
            return true;
        }
        return false;
    }

    /**
     * With force, stop errors are printed and the loop goes on; without it, the first error aborts
     * the remaining services.
     */
    private void stopServices(List<Service> services, boolean force) throws ServiceManagerServiceException {
        for (Service service : services) {
            try {
                serviceManagerService.stop(service.getName());
            } catch (ServiceManagerServiceException e) {
                if (force) {
                    e.printStackTrace();
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Retries every DELETE_FOLDER_WAIT_TIME ms and gives up with an IOException after
     * Constants.MAX_FOLDER_DELETE_WAIT_TIME ms; a target that does not exist is a no-op.
     */
    private void deleteWithRetry(File target) throws IOException, InterruptedException {
        int waitedMillis = 0;
        while (target.exists()) {
            if (FileUtils.deleteQuietly(target)) {
                break;
            }
            waitedMillis += DELETE_FOLDER_WAIT_TIME;
            Thread.sleep(DELETE_FOLDER_WAIT_TIME);
            // The limit is checked after each pause, so a target still present when the wait
            // budget runs out raises IOException instead of looping on.
            if (waitedMillis >= Constants.MAX_FOLDER_DELETE_WAIT_TIME) {
                throw new IOException(Lang.get("services.player.cannot.remove", target.getAbsolutePath()));
            }
        }
    }

    /**
     * Command-line services get a plain stop with errors printed; any other service goes through
     * stopOrTerminate, whose exception ends the loop.
     */
    private void stopServicesOrTerminate(List<Service> services) throws ServiceManagerServiceException {
        for (Service service : services) {
            if (service.isCmdLineInstall()) {
                try {
                    serviceManagerService.stop(service.getName());
                } catch (ServiceManagerServiceException e) {
                    e.printStackTrace();
                }
            } else {
                serviceManagerService.stopOrTerminate(service.getName());
            }
        }
    }

    /**
     * Unregisters each service with substituted uninstall command and parameters and an executable
     * path under the target folder; force picks between printing errors and rethrowing the first
     * one.
     */
    private void deleteServices(InstallScript installScript, List<Service> services, String targetDirPath, boolean force)
            throws ConfigurationServiceException, ServiceManagerServiceException {
        for (Service service : services) {
            try {
                String cmd = configurationService.getSubstitutedValue(service.getUninstallCmd(),
                        installScript, false);
                String params = configurationService.getSubstitutedValue(service.getParameters(),
                        installScript, false);
                String path = targetDirPath + "/" + service.getExecutable();

                serviceManagerService.delete(service.getName(), path, params, cmd);
            } catch (ServiceManagerServiceException | ConfigurationServiceException e) {
                if (force) {
                    e.printStackTrace();
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Resolves skip names from any number of lists against a directory, e.g. directory "app/conf"
     * and lists ["logs"] and ["a.properties"] give the absolute paths of app/conf/logs and
     * app/conf/a.properties. Null or empty lists are skipped.
     */
    @SafeVarargs
    private final Set<String> getSkipAbsPaths(File directory, List<String>... fileList) {
        Set<String> skipFiles = null;

        for (List<String> list : fileList) {
            if (list == null || list.isEmpty()) {
                continue;
            }
            if (skipFiles == null) {
                skipFiles = new HashSet<>(list.size());
            }
            for (String file : list) {
                skipFiles.add(new File(directory, file).getAbsolutePath());
            }
        }
        // When every list is null or empty the shared immutable empty set is returned, which
        // callers test with isEmpty to choose the plain delete or copy path.
        return skipFiles == null ? Collections.emptySet() : skipFiles;
    }

    /**
     * Performs no rollback; it only logs that rollback is not available.
     */
    private void rollbackUpdate() {
        logger.warn(Lang.get("services.player.no.rollback"));
    }
}
