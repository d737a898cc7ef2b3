/*
 * Runs a fresh installation when install-full, install-mt or install-transporter is present, and
 * returns null otherwise. Preconditions are checked in a fixed order; each failure prints a
 * localized stderr message and returns its own exit code. An install-type identifier is then
 * picked from the options, and the needed TCP ports are confirmed free. The repository path and
 * target folder are filled in from the Windows defaults. An INSTALL target goes to the inherited
 * runInstallation, whose final task state maps to CODE_OK or CODE_GENERIC_ERROR.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.Ports;
import com.company.product.installer.services.defaults.WindowsDefaults;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.task.TaskServiceException;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.services.i18n.Lang;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunInstallOptionHandler extends AbstractInstallOptionHandler {

    /**
     * Install-type identifiers passed to InstallTarget; the transporter value is also compared in
     * findBusyPorts and is repeated in RunUpdateOptionHandler.
     */
    private static final String MT_INSTALLATION_TYPE_UUID = "2C90508235F2BB710135F2BB712E0002";

    private static final String FULL_INSTALLATION_TYPE_UUID = "2C90508235F2BB710135F2BB712E0000";

    private static final String TRANSPORTER_INSTALLATION_TYPE_UUID = "2C90508235F2BB710135F2BCA6EA0001";

    @Autowired
    private WindowsDefaults defaults;

    public Integer handle(InstallScript installScript, CommandLine line) throws ShellServiceException,
            InstallHiveServiceException, TaskServiceException, InterruptedException {
        if (!(line.hasOption("install-full") || line.hasOption("install-mt") || line
                .hasOption("install-transporter"))) {
            return null;
        }

        boolean eulaAccepted = line.hasOption("eula-accept");
        boolean ignorePreInstallActionFailures = line.hasOption("ignore-pre-install-action-failures");
        boolean productInstalled = isProductInstalled();

        // The OS check runs before any option is tested, so it happens even when the EULA option
        // is missing; its result is only consulted after the EULA and installed-product checks.
        OsSupportedResponse osCheckResponse = shellService.isOsSupported();

        // Checks stop at the first failure in the order EULA, already installed, OS, so with no
        // eula-accept on an unsupported OS only CODE_NO_EULA_OPTION is reported.
        if (!eulaAccepted) {
            System.err.println(Lang.get("services.console.no.eula", "eula-accept"));
            return ExitCode.CODE_NO_EULA_OPTION;
        } else if (productInstalled) {
            System.err.println(Lang.get("services.console.already.installed"));
            return ExitCode.CODE_ALREADY_INSTALLED;
        } else if (!osCheckResponse.isSupported()) {
            System.err.println(Lang.get(osCheckResponse.getConsoleMessageKey()));
            return ExitCode.CODE_WRONG_OS;
        }

        String installTypeUuid;

        // When several install options are given, transporter wins over mt and mt over full; only
        // the mt branch flags the install script's system section as multi-tenant.
        if (line.hasOption("install-transporter")) {
            installTypeUuid = TRANSPORTER_INSTALLATION_TYPE_UUID;
        } else if (line.hasOption("install-mt")) {
            installTypeUuid = MT_INSTALLATION_TYPE_UUID;
            installScript.getSystem().setMt(true);
        } else {
            installTypeUuid = FULL_INSTALLATION_TYPE_UUID;
        }

        // Sanity check that the required ports are available.
        List<Integer> busyPorts = findBusyPorts(installTypeUuid, installScript.getPorts());
        // Busy ports are joined with a comma and space for the message, e.g. a list of 8080 and
        // 9446 becomes "8080, 9446".
        if (!busyPorts.isEmpty()) {
            System.err.println(Lang.get("services.console.ports.busy", StringUtils.join(busyPorts, ", ")));
            return ExitCode.CODE_PORTS_BUSY;
        }

        // This tests the options, not the chosen type, so passing install-transporter together
        // with install-mt still sets the autocreate repository path.
        if (line.hasOption("install-mt") || line.hasOption("install-full")) {
            String repoPath = this.defaults.getValue(Constants.DEFAULT_OPTIONS.REPOSITORY_PATH);
            installScript.getAutocreate().setRepoPath(repoPath);
        }

        // The target folder always comes from FULL_TARGET_PATH whatever type was chosen, and
        // post-install action failures are never ignored from the console.
        InstallTarget installTarget = new InstallTarget()
                .setType(InstallTarget.TYPE.INSTALL)
                .setFolder(this.defaults.getValue(Constants.DEFAULT_OPTIONS.FULL_TARGET_PATH))
                .setInstallTypeUuid(installTypeUuid)
                .setIgnorePreInstallActionFailures(ignorePreInstallActionFailures)
                .setIgnorePostInstallActionFailures(false);
        TaskStatus taskStatus = runInstallation(installScript, installTarget);

        return TaskStatus.STATE.SUCCEEDED.equals(taskStatus.getState()) ? ExitCode.CODE_OK : ExitCode.CODE_GENERIC_ERROR;

    }

    /**
     * Checks to see if any ports are occupied on the local host
     */
    List<Integer> findBusyPorts(String installTypeUuid, Ports ports) throws ShellServiceException {
        List<Integer> portsToCheck;
        // A transporter install checks only the transporter port, while full and mt installs check
        // director and transporter ports; handle treats the returned list as the busy ports, so an
        // empty list means all are free.
        if (TRANSPORTER_INSTALLATION_TYPE_UUID.equals(installTypeUuid)) {
            portsToCheck = Arrays.asList(ports.getTransporter1());
        } else {
            portsToCheck = Arrays.asList(ports.getDirector(), ports.getTransporter1());
        }
        return this.shellService.areTcpIpPortsAvailable(portsToCheck);
    }

}
