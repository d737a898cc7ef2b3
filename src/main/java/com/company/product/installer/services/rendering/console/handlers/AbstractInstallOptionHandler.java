package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.task.TaskService;
import com.company.product.installer.services.task.TaskServiceException;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.installer.services.tasks.installation.InstallationTask;
import com.company.product.installer.services.tasks.installation.InstallationTaskParameters;
import com.company.product.installer.services.tasks.installation.InstallationTaskStatus;
import com.company.product.services.i18n.Lang;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * What the install, update and uninstall handlers share: the installed product's record and a run
 * of the installation task that the console waits for.
 */
public abstract class AbstractInstallOptionHandler {

    /**
     * In milliseconds, so the status is read twice a second.
     */
    private static final int POLL_INTERVAL = 500;

    @Autowired
    protected ShellService shellService;

    @Autowired
    private InstallHiveService installHiveService;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private BeanFactory beanFactory;

    protected boolean isProductInstalled() throws InstallHiveServiceException {
        // This relies on exists returning EMPTY for an absent product; since equals is used, an
        // equal value also counts as absent.
        return !ProductMetadata.EMPTY.equals(getProductMetadata());
    }

    protected ProductMetadata getProductMetadata() throws InstallHiveServiceException {
        return installHiveService.exists(configurationService.getConfig().getProduct().getUuid());
    }

    /**
     * Runs the installation task and waits for its end: a final state with the progress at 100,
     * since a task may still run its finish actions after it has set its state. The progress is
     * printed as it goes, and the failure's description at the end.
     */
    protected TaskStatus runInstallation(InstallScript installScript, InstallTarget installTarget)
            throws TaskServiceException, InterruptedException {
        // The polling loop below reads the status back under the same task name.
        taskService.runTask(Constants.TASK_INSTALLATION, beanFactory.getBean(InstallationTask.class),
                new InstallationTaskParameters(installTarget, installScript));

        // -1 is below any progress, so the first status is always printed, even at 0.
        int printed = -1;
        while (true) {
            // The cast assumes the task under this name reports an InstallationTaskStatus.
            InstallationTaskStatus status = (InstallationTaskStatus) taskService.getTaskStatus(Constants.TASK_INSTALLATION);
            if (status.getProgress() != printed) {
                printed = status.getProgress();
                System.out.println(Lang.get("services.console.progress", printed));
            }
            // The task must reach 100 even when it fails or stops; until then this loop keeps
            // polling.
            if (isFinal(status.getState()) && status.getProgress() >= 100) {
                if (!TaskStatus.STATE.SUCCEEDED.equals(status.getState())) {
                    System.err.println(Lang.get("services.console.task.failed", status.getState(), status.getDescription()));
                }
                return status;
            }
            // An interrupt during the sleep ends the wait and passes InterruptedException to the
            // caller.
            Thread.sleep(POLL_INTERVAL);
        }
    }

    private static boolean isFinal(TaskStatus.STATE state) {
        return TaskStatus.STATE.SUCCEEDED.equals(state) || TaskStatus.STATE.FAILED.equals(state)
                || TaskStatus.STATE.STOPPED.equals(state);
    }
}
