/*
 * Uninstalls the installed product when the uninstall option is given, and returns null otherwise.
 * With the product metadata it first notifies the product-change service on the recorded director
 * port. Unless keep options are set, it also asks that service to remove physical and Hyper-V
 * agents. Both calls swallow every error, so removal goes on regardless. An UNINSTALL target built
 * from the stored folder and install type is then run; on success the reported target directory is
 * passed to selfdestruct.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.custom.services.nakivo.NotifyProductChangedInstallment;
import com.company.product.installer.services.config.LocalInstallationInfoService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.installer.services.task.TaskServiceException;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.installer.services.tasks.installation.InstallationTaskStatus;
import com.company.product.services.i18n.Lang;

import org.apache.commons.cli.CommandLine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunUninstallOptionHandler extends AbstractInstallOptionHandler {

    @Autowired
    private LocalInstallationInfoService localInstallationInfoService;

    @Autowired
    private NotifyProductChangedInstallment notifyProductChangedInstallment;

    public Integer handle(InstallScript installScript, CommandLine line) throws InstallHiveServiceException,
            TaskServiceException, InterruptedException {

        if (!line.hasOption("uninstall")) {
            return null;
        }

        if (!isProductInstalled()) {
            System.err.println(Lang.get("services.console.no.product"));
            return ExitCode.CODE_NO_PRODUCT;
        }
        ProductMetadata metadata = getProductMetadata();

        // Both director calls run before runInstallation, so the director port is still read from
        // the existing installation folder.
        notifyDirector(metadata);
        // The keep options are negated into remove flags: passing only keep-physical-agents gives
        // removePhysical=false and removeHyperv=true.
        removeAgents(metadata, !line.hasOption("keep-physical-agents"), !line.hasOption("keep-hyperv-agents"));

        InstallTarget installTarget = new InstallTarget()
                .setType(InstallTarget.TYPE.UNINSTALL)
                .setFolder(metadata.getFolder())
                .setInstallTypeUuid(metadata.getInstallTypeUuid());

        TaskStatus taskStatus = runInstallation(installScript, installTarget);

        if (TaskStatus.STATE.SUCCEEDED.equals(taskStatus.getState())) {
            // The cast relies on runInstallation returning an InstallationTaskStatus for this
            // target; a null target directory skips selfdestruct but still yields CODE_OK.
            String targetDir = ((InstallationTaskStatus) taskStatus).getTargetDir();
            if (targetDir != null) {
                shellService.selfdestruct(targetDir);
            }
            return ExitCode.CODE_OK;
        } else {
            return ExitCode.CODE_GENERIC_ERROR;
        }
    }

    /**
     * Any Throwable, errors included, is printed and dropped so a failed notification never blocks
     * the uninstall; nothing is sent when no director port is recorded.
     */
    private void notifyDirector(ProductMetadata metadata) {
        try {
            Integer directorPort = this.localInstallationInfoService.getDirectorPort(metadata.getFolder());
            if (directorPort != null) {
                this.notifyProductChangedInstallment.run(directorPort, false);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns early when both keep options were passed, skipping the port lookup; otherwise it
     * mirrors the lookup and error handling of notifyDirector.
     */
    private void removeAgents(ProductMetadata metadata, boolean removePhysical, boolean removeHyperv) {
        if (!(removePhysical || removeHyperv)) {
            return;
        }
        try {
            final Integer directorPort = this.localInstallationInfoService.getDirectorPort(metadata.getFolder());
            if (directorPort != null) {
                this.notifyProductChangedInstallment.removeAgents(directorPort, removePhysical, removeHyperv);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
