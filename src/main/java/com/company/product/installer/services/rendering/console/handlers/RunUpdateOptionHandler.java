/*
 * Performs an in-place update of the installed product when the update option is given, and
 * returns null otherwise. Gate checks run in a fixed order: EULA, release-notes acknowledgment, OS
 * support, product presence, update permission and prohibited build ranges. Version comparison,
 * support age and maintenance end date follow. The first failure prints a localized stderr message
 * and returns its exit code. If every gate passes, the installed system language is carried over
 * when no lang option was given. An UPDATE target against the stored folder and install type is
 * then run, and its task state maps to CODE_OK or CODE_GENERIC_ERROR.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.dto.BuildRange;
import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.LocalInstallationInfoService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallType;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.task.TaskServiceException;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.installer.utils.Utils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.StringUtils;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RunUpdateOptionHandler extends AbstractInstallOptionHandler {

    /**
     * Same transporter install-type value as in RunInstallOptionHandler; used here only to skip
     * the maintenance check.
     */
    private static final String TRANSPORTER_INSTALLATION_TYPE_UUID = "2C90508235F2BB710135F2BCA6EA0001";

    @Autowired
    private LocalInstallationInfoService localInstallationInfoService;

    @Autowired
    private ConfigurationService configurationService;

    public Integer handle(InstallScript installScript, CommandLine line) throws InstallHiveServiceException,
            ShellServiceException, TaskServiceException, InterruptedException {

        if (line.hasOption("update")) {

            boolean eulaAccepted = line.hasOption("eula-accept");
            boolean ignorePreInstallActionFailures = line.hasOption("ignore-pre-install-action-failures");
            boolean productInstalled = isProductInstalled();
            // Product presence and OS support are computed up front, but their results are checked
            // only after the EULA and release-notes gates.
            OsSupportedResponse osCheckResponse = shellService.isOsSupported();

            if (!eulaAccepted) {
                System.err.println(Lang.get("services.console.no.eula", "eula-accept"));
                return ExitCode.CODE_NO_EULA_OPTION;
            }
            String productReleaseNotesLink = installScript.getProduct().getProductReleaseNotesLink();
            // When the new product carries a release-notes link, the release-notes option must be
            // passed to acknowledge it; with an empty link the option is not required.
            if (!StringUtils.isEmpty(productReleaseNotesLink) && !line.hasOption("release-notes")) {
                System.err.println(Lang.get("services.console.no.release.notes", "release-notes"));
                return ExitCode.CODE_NO_RELEASE_NOTES_OPTION;
            }
            if (!osCheckResponse.isSupported()) {
                System.err.println(Lang.get(osCheckResponse.getConsoleMessageKey()));
                return ExitCode.CODE_WRONG_OS;
            }
            if (!productInstalled) {
                System.err.println(Lang.get("services.console.no.product"));
                return ExitCode.CODE_NO_PRODUCT;
            }

            // Permission comes from the new install script's installer options, not from the
            // installed product.
            if (!installScript.getInstallerOptions().isAllowUpdate()) {
                System.err.println(Lang.get("services.console.update.not.allowed"));
                return ExitCode.CODE_UPDATE_NOT_ALLOWED;
            }

            ProductMetadata metadata = getProductMetadata();

            // Prohibited build ranges come from the new script's definition of the installed
            // product's install type.
            InstallType installType = installScript.getInstallType(metadata.getInstallTypeUuid());
            List<BuildRange> prohibitedBuilds = installType.getNoUpdateFor();
            String installedVersion = metadata.getVersion();
            String newVersion = installScript.getProduct().getVersion();
            // The build number is the text after the last dot of the installed version, e.g.
            // 10.4.0.71234 gives 71234.
            String currentBuildStr = installedVersion.substring(installedVersion.lastIndexOf(".") + 1);
            String contact = installScript.getProduct().getContact();

            int currentBuild = Integer.parseInt(currentBuildStr);

            // Ranges are inclusive at both ends: with from=100 and to=200, builds 100 and 200 are
            // both blocked, and an empty noUpdateFor list blocks nothing.
            for (BuildRange range : prohibitedBuilds) {
                if (currentBuild >= range.getFrom() && currentBuild <= range.getTo()) {
                    System.err.println(Lang.get("services.console.build.update.not.allowed", installedVersion));
                    return ExitCode.CODE_BUILD_UPDATE_NOT_ALLOWED;
                }
            }

            // The result compares installed against new: zero means the same version, a positive
            // value means the installed one is newer, and a negative value falls through to the
            // age checks.
            int versionCheck = VersionComparator.compare(installedVersion, newVersion);
            int major = Integer.parseInt(installedVersion.substring(0, installedVersion.indexOf(".")));
            int newMajor = Integer.parseInt(newVersion.substring(0, newVersion.indexOf(".")));
            // The major version is the text before the first dot, e.g. installed 9.2 and new 11.0
            // give olderThan = 2, which is refused when MAX_VERSION_DIFFERENCE is 2 or less.
            int olderThan = newMajor - major;

            InstallScript config = this.configurationService.getConfig();
            if (versionCheck == 0) {
                System.err.println(Lang.get("services.console.same.version", installedVersion) );
                return ExitCode.CODE_SAME_VERSION;
            } else if (versionCheck > 0) {
                System.err.println(Lang.get("services.console.greater.version", installedVersion, newVersion));
                return ExitCode.CODE_GREATER_VERSION;
            } else if (olderThan >= Constants.MAX_VERSION_DIFFERENCE || Utils.isEndOfSupport(installedVersion, config.getProduct().getOldReleaseDates())) {
                System.err.println(Lang.get("services.console.older.version", metadata.getName(), installedVersion, newVersion, contact));
                return ExitCode.CODE_OLDER_VERSION;
            }

            // Transporter-only installs skip this check; for other installs, the stored
            // maintenance end date is tested against the new release date. The test applies only
            // to licenses for which LicensingUtils says it must be enforced.
            if (!TRANSPORTER_INSTALLATION_TYPE_UUID.equals(metadata.getInstallTypeUuid())) {
                Long med = this.localInstallationInfoService.getMaintenanceEndDate(metadata.getFolder());
                String licenseUuid = this.localInstallationInfoService.getLicenseUuid(metadata.getFolder());
                if (LicensingUtils.shouldEnforceMed(licenseUuid)
                        && LicensingUtils.isInvalidMed(med, installScript.getProduct().getReleaseDate())) {
                    System.err.println(Lang.get("services.console.maintenance.has.ended"));
                    return ExitCode.CODE_MAINTENANCE_HAS_ENDED;
                }
            }

            // Without an explicit lang option, the recorded system language overrides whatever
            // installScript already holds, so an update keeps the existing installation's
            // language.
            if (!line.hasOption("lang")) {
                String systemLanguage = this.localInstallationInfoService.getSystemLanguage(metadata.getFolder());
                if (systemLanguage != null) {
                    installScript.getSystem().setLang(systemLanguage);
                }
            }

            // Unlike a fresh install, the folder and install type come from the installed
            // product's metadata, not from defaults or options.
            InstallTarget installTarget = new InstallTarget()
                    .setType(InstallTarget.TYPE.UPDATE)
                    .setFolder(metadata.getFolder())
                    .setInstallTypeUuid(metadata.getInstallTypeUuid())
                    .setIgnorePreInstallActionFailures(ignorePreInstallActionFailures)
                    .setIgnorePostInstallActionFailures(false);
            TaskStatus taskStatus = runInstallation(installScript, installTarget);
            return TaskStatus.STATE.SUCCEEDED.equals(taskStatus.getState()) ? ExitCode.CODE_OK : ExitCode.CODE_GENERIC_ERROR;
        }

        return null;
    }

}
