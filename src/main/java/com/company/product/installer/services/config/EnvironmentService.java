/*
 * Decides whether the installer may go ahead on this machine and returns the verdict to the client
 * as JSON. Checks run in a fixed order, and the first one to fail returns an invalid
 * EnvironmentInfo with a localized title and text. The order is: script-defined preconditions,
 * administrator rights, operating system support for installs and updates, then for updates the
 * installed version, build and maintenance end date, and finally whether the installer allows
 * updates. The script comes from ConfigurationService, installed product data from
 * InstallHiveService, and the installed copy's settings from LocalInstallationInfoService. Any
 * unexpected error is rethrown as EnvironmentServiceException.
 */
package com.company.product.installer.services.config;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.dto.BuildRange;
import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.dto.EnvironmentInfo;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallType;
import com.company.product.installer.services.config.dto.conditions.FileContainsCondition;
import com.company.product.installer.services.config.dto.conditions.InstallCondition;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.utils.Utils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EnvironmentService
{
    /**
     * Caps the file text written into a failed-precondition log line. StringUtils.abbreviate
     * counts its "..." within these 200 characters.
     */
    static final int MAX_LOGGED_CONTENT_LENGTH = 200;

    @Autowired
    private Logger logger;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private LocalInstallationInfoService localInstallationInfoService;

    @Autowired
    private ShellService shellService;

    @Autowired
    private InstallHiveService installHiveService;

    private Gson gson;

    @PostConstruct
    private void init()
    {
        // EnvironmentInfo inherits the script's fields, among them LocalDate ones (always null
        // here); Gson cannot reflect into java.time on Java 17, so it needs an adapter for them.
        gson = new GsonBuilder().disableHtmlEscaping()
                .registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>) (src, typeOfSrc, context) ->
                        new JsonPrimitive(src.format(DateTimeFormatter.ISO_LOCAL_DATE)))
                .create();
    }

    /**
     * Returns the JSON text of the check result rather than an EnvironmentInfo, so callers receive
     * a String despite the Object return type.
     */
    public Object getEnvironmentInfo(final InstallTarget.TYPE installType) throws EnvironmentServiceException
    {
        final EnvironmentInfo environmentInfo = checkEnvironment(installType);

        return gson.toJson(environmentInfo);
    }

    /**
     * Each check returns at once on failure, so a failed precondition hides any admin or OS
     * problem. Only a run that passes every check reaches EnvironmentInfo.valid().
     */
    private EnvironmentInfo checkEnvironment(final InstallTarget.TYPE installType) throws EnvironmentServiceException
    {
        try {
            final InstallScript config = configurationService.getConfig();
            EnvironmentInfo result;

            //FIRST perform explicitly defined checks
            List<? extends InstallCondition> conditions = config.getPreConditions();
            // A script without preConditions goes straight to the system checks. A condition
            // counts as passed when checkCondition returns null.
            if (conditions != null) {
                for (InstallCondition ic : conditions) {
                    result = checkCondition(ic);
                    if (result != null) {
                        return result; //check failed
                    }
                }
            }

            //THEN perform system checks

            //admin check
            if (!shellService.hasAdminPermissions()) {
                // The admin check applies to every install type, including those that skip the OS
                // check below.
                return EnvironmentInfo.invalid(false,
                        Lang.get("services.browser.not.admin.title"),
                        Lang.get("services.browser.not.admin.text"));
            }

            final boolean isUpdate = InstallTarget.TYPE.UPDATE.equals(installType);
            // Only INSTALL and UPDATE ask the shell about OS support. Any other type goes straight
            // to the beta check at the end.
            final boolean mustCheckOsSupport = (isUpdate || InstallTarget.TYPE.INSTALL.equals(installType));

            //os check
            if (mustCheckOsSupport) {
                final OsSupportedResponse response = shellService.isOsSupported();
                // Bitness problems are checked before general support. An update with
                // BITNESS_NOT_SUPPORTED gets the update-specific text; any other bitness problem
                // shows the title and text keys the response itself supplies.
                if (response.isBitnessProblem()) {
                    if (isUpdate && OsSupportedResponse.REASON.BITNESS_NOT_SUPPORTED == response.getReason()) {
                        //show custom update error
                        return EnvironmentInfo.invalid(false,
                                Lang.get("services.browser.update.wrong.os.title"),
                                Lang.get("services.browser.update.wrong.os.text"));
                    } else {
                        return EnvironmentInfo.invalid(false, Lang.get(response.getDialogTitleKey()),
                                Lang.get(response.getDialogTextKey()));
                    }
                } else if (!response.isOsSupported()) {
                    return EnvironmentInfo.invalid(false,
                            Lang.get("services.browser.install.wrong.os.title"),
                            Lang.get("services.browser.install.wrong.os.text"));
                }
            }

            if (isUpdate) {
                //version check
                try {
                    final String installerVersion = config.getProduct().getVersion();
                    final ProductMetadata installedProduct = installHiveService.exists(config.getProduct().getUuid());
                    // A result of zero or more means the installed version is the same as or newer
                    // than this installer, and the update is rejected.
                    int versionCheck = VersionComparator.compare(installedProduct.getVersion(), installerVersion);

                    final InstallType installedProductType = config.getInstallType(installedProduct.getInstallTypeUuid());

                    if (versionCheck >= 0) { //the same or higher
                        return EnvironmentInfo.invalid(false,
                                Lang.get("services.browser.update.version.higher.or.same.title"),
                                Lang.get("services.browser.update.version.higher.or.same.text"));
                    } else { //lower version, installed < installer
                        final String installedVersion = installedProduct.getVersion();
                        // Majors are the text before the first dot: installed "1.4.210" and
                        // installer "3.0.55" give 1 and 3, so olderThan is 2. The update is
                        // refused once that reaches Constants.MAX_VERSION_DIFFERENCE, or when
                        // Utils.isEndOfSupport reports end of support for the installed version
                        // against the old release dates. A version with no dot makes substring
                        // throw, which ends up as EnvironmentServiceException.
                        final int major = Integer.parseInt(installedVersion.substring(0, installedVersion.indexOf(".")));
                        final int newMajor = Integer.parseInt(installerVersion.substring(0, installerVersion.indexOf(
                                ".")));
                        final int olderThan = newMajor - major;

                        if (olderThan >= Constants.MAX_VERSION_DIFFERENCE || Utils.isEndOfSupport(installedVersion,
                                                                   config.getProduct()
                                                                           .getOldReleaseDates())) { //for example we
                            // already have released 3.0 and want to install 1.0
                            return EnvironmentInfo.invalid(false,
                                    Lang.get("services.browser.update.version.older.title"),
                                    Lang.get("services.browser.update.version.older.text",
                                            installedProduct.getName(), installedVersion, installerVersion,
                                            configurationService.getConfig().getProduct().getContact()));
                        }

                        //check if we can update this buld
                        if (installedProductType != null) {
                            final List<BuildRange> bannedBuilds = installedProductType.getNoUpdateFor();
                            // The build is the number after the last dot, so "1.4.210" gives 210.
                            // It is refused if it lies within any noUpdateFor range, with both
                            // ends inclusive. The ranges are only checked when the install type is
                            // found in the script.
                            final int installedBuild = Integer.parseInt(
                                    installedVersion.substring(installedVersion.lastIndexOf(".") + 1));

                            if (bannedBuilds != null) {
                                for (BuildRange range : bannedBuilds) {
                                    if (installedBuild >= range.getFrom() && installedBuild <= range.getTo()) {
                                        return EnvironmentInfo.invalid(false,
                                                Lang.get("services.browser.update.version.beta.title"),
                                                Lang.get("services.browser.update.version.beta.text"));
                                    }
                                }
                            }
                        }

                        // Installations whose install type has this UUID skip the maintenance
                        // check.
                        if (!"2C90508235F2BB710135F2BCA6EA0001".equals(installedProduct.getInstallTypeUuid()))
                        {
                            //med check
                            final Long med = localInstallationInfoService.getMaintenanceEndDate(installedProduct.getFolder());
                            final String licenseUuid = localInstallationInfoService.getLicenseUuid(installedProduct.getFolder());

                            // The maintenance end date read from the installed copy's
                            // config.properties only blocks the update when
                            // LicensingUtils.shouldEnforceMed accepts its licence UUID and
                            // isInvalidMed rejects the date against this release's date.
                            if (LicensingUtils.shouldEnforceMed(licenseUuid)) {
                                if (LicensingUtils.isInvalidMed(med, config.getProduct().getReleaseDate())) {
                                    return EnvironmentInfo.invalid(false,
                                            Lang.get("services.browser.update.maintenance.has.ended"),
                                            Lang.get("services.browser.update.maintenance.has.ended.text",
                                                    config.getProduct().getSalesEmail()));
                                }
                            }
                        }
                    }
                } catch (InstallHiveServiceException e) {
                    // Only a failure to look up the installed product becomes a dialog here,
                    // showing its description. Other errors fall through to the outer catch.
                    e.printStackTrace();
                    return EnvironmentInfo.invalid(false,
                            Lang.get("services.browser.update.version.error.title"),
                            Lang.get("services.browser.update.version.error.text",
                                    com.company.product.utils.Utils.getDescription(e)));
                }
            }

            // An installer whose options forbid updates blocks both kinds of run. A fresh install
            // gets the beta notice, with true as the first argument unlike every other failure
            // here. An update gets a plain refusal, and any other type passes.
            final boolean isBetaInstaller = !config.getInstallerOptions().isAllowUpdate();
            if (isBetaInstaller) {
                switch (installType) {
                case INSTALL:
                    return EnvironmentInfo.invalid(true,
                            Lang.get("services.browser.install.beta.title"),
                            Lang.get("services.browser.install.beta.text"));
                case UPDATE:
                    return EnvironmentInfo
                            .invalid(false,
                                    Lang.get("services.browser.update.beta.title"),
                                    Lang.get("services.browser.update.beta.text"));
                default:
                    break;
                }
            }

            return EnvironmentInfo.valid();
        } catch (Throwable t) {
            // Any failure reaches the caller wrapped in EnvironmentServiceException. This includes
            // a FeatureNotSupportedException from an unknown condition type and a number-format
            // error in version parsing.
            throw new EnvironmentServiceException(t);
        }
    }

    private EnvironmentInfo checkCondition(final InstallCondition condition) throws EnvironmentServiceException
    {
        // fileContains is the only supported condition type. Any other type throws, which aborts
        // the whole check rather than skipping that condition.
        switch (condition.getType()) {
        case fileContains:
            return checkFileContainsCondition((FileContainsCondition) condition);
        default:
            throw new FeatureNotSupportedException("unsupported condition: " + condition.getType());
        }
    }

    //returns null if condition is met, otherwise EnvironmentInfo object to be returned to client
    private EnvironmentInfo checkFileContainsCondition(final FileContainsCondition condition)
            throws EnvironmentServiceException
    {
        final String path = condition.getPath();

        final String token = condition.getToken();
        final boolean not = condition.isNot();

        //if invalid parameters - skip condition
        if (path == null || path.isEmpty() || token == null || token.isEmpty()) {
            return null;
        }

        final File file = new File(path);

        //if file does not exists - skip condition
        if (!file.exists()) {
            return null;
        }

        //otherwise - check file
        EnvironmentInfo result = null;

        try {
            final String contents = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            if (contents != null) {
                // Matching is a plain, case-sensitive substring test on the whole file.
                final boolean contains = contents.contains(token);
                // The condition fails when presence equals not. With not=true, a file containing
                // the token fails; with not=false, a file lacking it fails.
                if ((not && contains) || (!not && !contains)) {
                    // The failure is logged with the file's text before the dialog is built from
                    // the condition's own message keys.
                    logger.warn(describeFailedFileCondition(path, token, not, contents));
                    result = EnvironmentInfo.invalid(false, Lang.get(condition.getErrorTitle()),
                            Lang.get(condition.getErrorText()));
                }
            }
        } catch (IOException e) {
            // A file that exists but cannot be read stops the whole check with an exception
            // instead of passing.
            throw new EnvironmentServiceException(e);
        }

        return result;
    }

    static String describeFailedFileCondition(String path, String token, boolean not, String contents)
    {
        // Whitespace runs, line breaks included, collapse to single spaces so the log entry stays
        // on one line: "a\n\n  b" becomes "a b".
        String content = contents.trim().replaceAll("\\s+", " ");
        content = StringUtils.abbreviate(content, MAX_LOGGED_CONTENT_LENGTH);
        // The message key follows not, so the log says whether the token was meant to be absent or
        // present.
        return Lang.get(not ? "services.environment.precondition.file.contains"
                        : "services.environment.precondition.file.not.contains", path,
                token, content);
    }
}
