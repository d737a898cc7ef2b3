/*
 * Exposes installer back-end operations to the JavaScript of an embedded SWT browser page by
 * registering named callback functions on that browser. start must run first: it stores the shell
 * and browser and registers every function, and after that page scripts call the functions by
 * name. The callbacks forward to Spring-injected services for configuration, install metadata,
 * tasks, shell commands and locales. They return strings, booleans, numbers or Gson JSON, and many
 * of them print failures and return null, false or an empty string instead of throwing. Locale
 * callbacks rewrite the script references in webapp/index.html and reload the current URL, with
 * previousLocale and isShowChooseLocaleDialog carrying state between calls.
 */
package com.company.product.installer.services.rendering.browser;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.custom.services.nakivo.JobRunnerChecker;
import com.company.product.installer.custom.services.nakivo.NotifyProductChangedInstallment;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.EnvironmentService;
import com.company.product.installer.services.config.EnvironmentServiceException;
import com.company.product.installer.services.config.LocalInstallationInfoService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.defaults.WindowsDefaults;
import com.company.product.installer.services.hive.InstallHiveService;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.logging.LoggingServiceImpl;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.task.TaskService;
import com.company.product.installer.services.task.TaskStatus;
import com.company.product.installer.services.tasks.installation.InstallationTask;
import com.company.product.installer.services.tasks.installation.InstallationTaskParameters;
import com.company.product.installer.services.tasks.installation.InstallationTaskStatus;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LocaleService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.OsUtils;
import com.company.product.utils.Utils;
import com.google.gson.Gson;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring component, so the service fields are injected by the container, while shell and browser
 * stay null until start is called.
 */
@Component
public class BrowserFacade {

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private WindowsDefaults defaults;

    @Autowired
    private TaskService taskService;

    @Autowired
    private InstallHiveService installHiveService;

    @Autowired
    private ShellService shellService;

    @Autowired
    private JobRunnerChecker jobRunnerChecker;

    @Autowired
    private NotifyProductChangedInstallment notifyProductChangedInstallment;

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private LocalInstallationInfoService localInstallationInfoService;


    @Autowired
    private EnvironmentService environmentService;

    @Autowired
    private Logger logger;

    /**
     * Parent of the picker dialogs and target of every window size, position, minimize and
     * fullscreen call.
     */
    protected Shell shell;

    /**
     * The browser the functions are registered on and whose current URL is reloaded after a locale
     * change.
     */
    private Browser browser;

    /**
     * The locale rollbackLocale returns to; applyLocale stores the detected locale on its first
     * call and, on later calls, the locale that was active before the switch.
     */
    private Locale previousLocale;

    /**
     * Starts true and only rollbackLocale sets it to false; the page reads it through the function
     * of the same name.
     */
    private boolean isShowChooseLocaleDialog = true;

    /**
     * Must be called before the page uses any function, because registration happens only here.
     */
    public void start(Shell shell, Browser browser) {
        this.shell = shell;
        this.browser = browser;
        createFunctions();
    }

    private void createFunctions() {
        // One Gson instance, shared by every callback that reads or writes JSON.
        final Gson gson = new Gson();

        new BrowserFunction(browser, "getInstallType") {
            @Override
            public Object function(Object[] arguments) {
                // Returns the install type's string form; a FeatureNotSupportedException from
                // getInstallType, thrown when uninstalling without metadata, is not caught here.
                return getInstallType().toString();
            }
        };

        new BrowserFunction(browser, "compareVersions") {
            @Override
            public Object function(Object[] arguments) {
                // Both arguments are passed on as strings, and the page receives
                // VersionComparator's result unchanged.
                return VersionComparator.compare(arguments[0].toString(), arguments[1].toString());
            }
        };

        new BrowserFunction(browser, "getInstalledProductMetadata") {
            @Override
            public Object function(Object[] arguments) {
                try {
                    // The page supplies the product UUID to look up; on a hive error the trace is
                    // printed and the page gets null.
                    ProductMetadata md = installHiveService.exists(arguments[0].toString());
                    return gson.toJson(md);

                } catch (InstallHiveServiceException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        new BrowserFunction(browser, "closeInstaller") {
            @Override
            public Object function(Object[] arguments) {
                // Does not return to the page, because closeInstaller ends the JVM.
                return closeInstaller(arguments);
            }
        };

        new BrowserFunction(browser, "closeAndKillInstaller") {
            @Override
            public Object function(Object[] arguments) {
                return closeAndKillInstaller(arguments);
            }
        };

        new BrowserFunction(browser, "getLicenseText") {
            @Override
            public Object function(Object[] arguments) {
                return getLicenseText();
            }
        };

        new BrowserFunction(browser, "setWindowHeight") {
            @Override
            public Object function(Object[] arguments) {
                // The width is fixed at Constants.WIDTH. The height comes from JavaScript as a
                // number, so it is parsed as a double and truncated; "612.7" becomes 612.
                setWindowSize(Constants.WIDTH, Double.valueOf(arguments[0].toString()).intValue());
                return null;
            }
        };

        new BrowserFunction(browser, "setMinimizeScreen") {
            @Override
            public Object function(Object[] arguments) {
                setMinimizeScreen();
                return null;
            }
        };

        new BrowserFunction(browser, "setFullScreen") {
            @Override
            public Object function(Object[] arguments) {
                setFullScreen();
                return null;
            }
        };

        new BrowserFunction(browser, "setWindowPos") {
            @Override
            public Object function(Object[] arguments) {
                // The first two arguments are the offset inside the window and the last two a
                // point in shell coordinates; each is parsed as a double and truncated, as for the
                // height.
                setWindowPos(Double.valueOf(arguments[0].toString()).intValue(),
                                  Double.valueOf(arguments[1].toString()).intValue(),
                                  Double.valueOf(arguments[2].toString()).intValue(),
                                  Double.valueOf(arguments[3].toString()).intValue());
                return null;
            }
        };

        new BrowserFunction(browser, "openFolderPicker") {
            @Override
            public Object function(Object[] arguments) {
                // The flag is optional: with no arguments it is false, and any value other than
                // "true" (compared case-insensitively) is also false.
                return openFolderPicker(arguments != null && arguments.length > 0 && Boolean.parseBoolean(arguments[0].toString()));
            }
        };

        new BrowserFunction(browser, "openFilePicker") {
            @Override
            public Object function(Object[] arguments) {
                return openFilePicker(arguments != null && arguments.length > 0 && Boolean.parseBoolean(arguments[0].toString()));
            }

        };

        new BrowserFunction(browser, "getConfiguration") {
            @Override
            public Object function(Object[] arguments) {
                return getConfiguration();
            }
        };

        new BrowserFunction(browser, "getEnvironmentInfo") {
            @Override
            public Object function(Object[] arguments) {
                try {
                    return getEnvironmentInfo();
                } catch (EnvironmentServiceException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        new BrowserFunction(browser, "getDefault") {
            @Override
            public Object function(Object[] arguments) {
                try {
                    // The argument must be the exact name of a DEFAULT_OPTIONS constant; only
                    // ShellServiceException is caught, and in that case the page gets null.
                    return defaults.getValue(Constants.DEFAULT_OPTIONS.valueOf(arguments[0].toString()));
                } catch (ShellServiceException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        new BrowserFunction(browser, "runInstallTask") {
            @Override
            public Object function(Object[] arguments) {
                try {

                    // Parse the json as POJOs.
                    InstallTarget installTarget = gson.fromJson(arguments[0].toString(), InstallTarget.class);
                    // arguments[0] is InstallTarget JSON and arguments[1] is install-script text,
                    // which configurationService parses.
                    InstallScript installScript = configurationService.parseConfigFromString(arguments[1].toString());

                    // Run an installation task.
                    taskService.runTask("8A8380815133EA92015133EA927B0000",
                        beanFactory.getBean(InstallationTask.class),
                        new InstallationTaskParameters(installTarget, installScript));

                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return null;
            }
        };


        new BrowserFunction(browser, "getTaskStatus") {
            @Override
            public Object function(Object[] arguments) {
                String uuid = arguments[0].toString();
                // The status for the page-supplied id is returned as Gson JSON.
                return gson.toJson(taskService.getTaskStatus(uuid));
            }
        };

        new BrowserFunction(browser, "sendStopSignal") {
            @Override
            public Object function(Object[] arguments) {
                // The stop signal is sent without a task id.
                taskService.sendStopSignal();
                return null;
            }
        };


        new BrowserFunction(browser, "areRunningLocalJobs") {
            @Override
            public Object function(Object[] arguments) {
                try {
                    ProductMetadata metadata = getProductMetadata();
                    // With nothing installed there can be no running jobs.
                    if (metadata == null || ProductMetadata.EMPTY.equals(metadata)) {
                        return false;
                    } else {
                        // For this one fixed install-type UUID the answer is true without any
                        // query; isDirectorInstalled treats the same UUID as not installed, so the
                        // two literals must stay in step.
                        if ("2C90508235F2BB710135F2BCA6EA0001".equals(metadata.getInstallTypeUuid())) {
                            return true;
                        }
                        // The port is read from the installed product's folder; without a port the
                        // answer is false and the job check is skipped.
                        Integer directorPort = localInstallationInfoService.getDirectorPort(metadata.getFolder());
                        return directorPort != null && jobRunnerChecker.areRunningJobs(directorPort);
                    }
                } catch (Throwable e) {
                    // Without an answer, jobs may be running.
                    e.printStackTrace();
                    return true;
                }
            }
        };

        new BrowserFunction(browser, "notifyUninstall") {
            @Override
            public Object function(Object[] arguments) {
                // false selects the uninstall notification and true the update notification; both
                // go through the same lookup of metadata and then the port.
                return notifyProductChangeInstallment(false);
            }
        };

        new BrowserFunction(browser, "notifyUpdate") {
            @Override
            public Object function(Object[] arguments) {
                return notifyProductChangeInstallment(true);
            }
        };


        new BrowserFunction(browser, "isDirectorInstalled") {
            @Override
            public Object function(Object[] arguments) {
                try {
                    ProductMetadata metadata = getProductMetadata();
                    if (metadata == null || ProductMetadata.EMPTY.equals(metadata)) {
                        return false;
                    } else {
                        // An installation of any type other than the fixed UUID counts as
                        // installed.
                        return !"2C90508235F2BB710135F2BCA6EA0001".equals(metadata.getInstallTypeUuid());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };

        new BrowserFunction(browser, "removeUninstallAgents") {
            @Override
            public Object function(Object[] arguments) {
                // Both flags are positional and optional, and a missing or null argument reads as
                // false.
                boolean removePhysical = arguments.length > 0 && arguments[0] != null && Boolean.parseBoolean(arguments[0].toString());
                boolean removeHyperv = arguments.length > 1 && arguments[1] != null && Boolean.parseBoolean(arguments[1].toString());
                return removeUninstallAgents(removePhysical, removeHyperv);
            }
        };

        new BrowserFunction(browser, "setLocale") {
            @Override
            public Object function(Object[] arguments) {
                try {

                    // Expects "language_COUNTRY", such as "en_US", which splits into ["en", "US"];
                    // a value with no underscore throws, is caught below and returns false.
                    String[] result = arguments[0].toString().split("_");
                    Locale locale = new Locale(result[0], result[1]);

                    // Unlike changeViewLocale, this goes through detectLocale's supported-locale
                    // match and updates previousLocale.
                    applyLocale(locale);

                    // Reloading the same URL makes the page load the script files that
                    // changeIndexPageLocale just wrote into index.html.
                    browser.setUrl(browser.getUrl());

                    return true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        new BrowserFunction(browser, "changeViewLocale") {
            @Override
            public Object function(Object[] arguments) {

                // Same parsing as setLocale but with no catch, no supported-locale match and no
                // change to previousLocale, so a malformed value throws to the caller.
                String[] result = arguments[0].toString().split("_");
                Locale locale = new Locale(result[0], result[1]);

                changeIndexPageLocale(locale);
                Lang.setDefaultLocale(locale);

                browser.setUrl(browser.getUrl());

                return true;
            }
        };

        new BrowserFunction(browser, "rollbackLocale") {
            @Override
            public Object function(Object[] arguments) {
                // Restores the locale saved by applyLocale and keeps the chooser dialog from being
                // offered again.
                Lang.setDefaultLocale(previousLocale);
                changeIndexPageLocale(previousLocale);
                isShowChooseLocaleDialog = false;

                browser.setUrl(browser.getUrl());
                return true;
            }
        };

        new BrowserFunction(browser, "isShowChooseLocaleDialog") {
            @Override
            public Object function(Object[] arguments) {
                return isShowChooseLocaleDialog;
            }
        };

        new BrowserFunction(browser, "getCurrentLocale") {
            @Override
            public Object function(Object[] arguments) {

                Locale locale = Lang.getDefaultLocale();
                // Gives the same "language_COUNTRY" form that setLocale and changeViewLocale
                // parse.
                return locale.getLanguage() + "_" + locale.getCountry();
            }
        };

        new BrowserFunction(browser, "getSupportedLocales") {
            @Override
            public Object function(Object[] arguments) {
                try {
                    return LocaleService.getSupportedLocalesAsJson();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return null;
            }
        };

        new BrowserFunction(browser, "logJsError") {
            @Override
            public Object function(Object[] arguments) {
                // The argument is cast to String, and the page's message goes to the Java log at
                // error level; the warning and info variants below differ only in level.
                String msg = (String) arguments[0];
                logger.error(msg);
                return true;
            }
        };

        new BrowserFunction(browser, "logJsWarning") {
            @Override
            public Object function(Object[] arguments) {
                String msg = (String) arguments[0];
                logger.warn(msg);
                return true;
            }
        };

        new BrowserFunction(browser, "logJsInfo") {
            @Override
            public Object function(Object[] arguments) {
                String msg = (String) arguments[0];
                logger.info(msg);
                return true;
            }
        };

        new BrowserFunction(browser, "areTcpIpPortsAvailable") {
            @Override
            public Object function(Object[] arguments) {
                // The ports arrive as a JavaScript array, seen here as Object[]; each element's
                // string form is parsed as an Integer.
                Object[] portsToCheck = (Object[]) arguments[0];
                List<Integer> ports = new ArrayList<Integer>(portsToCheck.length);
                for (Object portToCheck : portsToCheck) {
                    ports.add(Integer.valueOf(portToCheck.toString()));
                }

                try {
                    return gson.toJson(shellService.areTcpIpPortsAvailable(ports));
                } catch (Throwable t) {
                    t.printStackTrace();
                    // On a failed check the page gets an error description instead of JSON, so the
                    // caller has to tell the two apart.
                    return Utils.getDescription(t);
                }
            }
        };

        new BrowserFunction(browser, "openBrowser") {
            @Override
            public Object function(Object[] arguments) {
                try {
                    String path = arguments[0].toString();
                    // Paths starting with "http", which includes "https", are used as URIs; any
                    // other path becomes a file URI, so "docs/readme.html" resolves against the
                    // working directory. The page gets true even if opening fails.
                    URI url = path.startsWith("http") ? URI.create(path) : new File(path).toURI();
                    OsUtils.openBrowserWindow(url);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return true;
            }
        };


        new BrowserFunction(browser, "openInstallationLogFile") {
            @Override
            public Object function(Object[] arguments) {
                // The log is opened where LoggingServiceImpl has the install log written, whatever
                // the install target is.
                String path = System.getProperty(LoggingServiceImpl.LOG_FILE_PROPERTY);
                try {
                    Desktop.getDesktop().open(new File(path));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return true;
            }
        };

        new BrowserFunction(browser, "isTransporterIncludedKey") {
            @Override
            public Object function(Object[] arguments) {
                return isTransporterIncludedKey();
            }
        };

        new BrowserFunction(browser, "isFreeLicense") {
            @Override
            public Object function(Object[] arguments) {
                return isFreeLicense();
            }
        };

        new BrowserFunction(browser, "isInstallActiveDirectConnectTransporter") {
            @Override
            public Object function(Object[] arguments) {
                return isInstallActiveDirectConnectTransporter();
            }
        };


    }


    /**
     * Looks up the installed metadata, then the port from its folder, then notifies; the result is
     * false when nothing is installed, no port is found or anything throws.
     */
    private boolean notifyProductChangeInstallment(boolean update) {
        try {
            ProductMetadata metadata = getProductMetadata();
            if (metadata == null || ProductMetadata.EMPTY.equals(metadata)) {
                return false;
            } else {
                Integer directorPort = localInstallationInfoService.getDirectorPort(metadata.getFolder());
                return directorPort != null && notifyProductChangedInstallment.run(directorPort, update);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns an empty string when neither flag is set (before any metadata lookup), when nothing
     * is installed, when no port is found or when anything throws; otherwise it returns whatever
     * removeAgents returns.
     */
    private String removeUninstallAgents(boolean removePhysical, boolean removeHyperv) {
        try {
            if (!removePhysical && !removeHyperv) {
                return "";
            }
            ProductMetadata metadata = getProductMetadata();
            if (metadata == null || ProductMetadata.EMPTY.equals(metadata)) {
                return "";
            } else {
                Integer directorPort = localInstallationInfoService.getDirectorPort(metadata.getFolder());
                if (directorPort == null) {
                    return "";
                }
                return notifyProductChangedInstallment.removeAgents(directorPort, removePhysical, removeHyperv);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Leaves the maximized and fullscreen states, sets the size, then centers the window on the
     * AWT screen size. It reads the size back from the shell, so centering uses the size actually
     * applied; for example, an 800x600 window on a 1920x1080 screen is placed at (560, 240).
     */
    private void setWindowSize(Integer width, Integer height) {
        shell.setMaximized(false);
        shell.setFullScreen(false);
        shell.setSize(width, height);
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        shell.setLocation(
                (dimension.width - shell.getSize().x) / 2,
                (dimension.height - shell.getSize().y) / 2);
    }

    private void setMinimizeScreen() {
        shell.setMinimized(true);
    }

    private void setFullScreen() {
        // Both states are set, so setWindowSize has to clear both to return to a normal window.
        shell.setMaximized(true);
        shell.setFullScreen(true);
    }

    private void setWindowPos(Integer originX, Integer originY, Integer currentX, Integer currentY) {
        // map converts the point from shell coordinates to display coordinates; subtracting the
        // offset puts the window's (originX, originY) point at that display position, so a mapped
        // (400, 300) with offset (10, 5) moves the window to (390, 295).
        Point p = shell.getDisplay().map(shell, null, currentX, currentY);
        shell.setLocation(p.x - originX, p.y - originY);
    }

    private Object getConfiguration() {
        return configurationService.getConfigAsString();
    }

    private Object getEnvironmentInfo() throws EnvironmentServiceException {
        return environmentService.getEnvironmentInfo(getInstallType());
    }

    private Object openFolderPicker(boolean addTargetFolderPath) {
        // The application-modal dialog opens at the default target path; if that lookup fails, the
        // filter path is null.
        DirectoryDialog dialog = new DirectoryDialog(shell, SWT.APPLICATION_MODAL);
        String defaultPath = null;
        try {
            defaultPath = defaults.getValue(Constants.DEFAULT_OPTIONS.TARGET_PATH);
        } catch (ShellServiceException e) {
            e.printStackTrace();
        }
        dialog.setFilterPath(defaultPath);
        String path = dialog.open();

        // With the flag set, the product name is appended as a subfolder, adding the platform's
        // separator only when the path does not already end with one. Cancelling the dialog
        // returns null whatever the flag is.
        return path != null && addTargetFolderPath ?
            (path + (path.endsWith(File.separator) ? "" : File.separator) + configurationService.getConfig().getProduct().getName()) : path;
    }

    private Object openFilePicker(boolean addTargetFilePath) {
        FileDialog dialog = new FileDialog(shell, SWT.APPLICATION_MODAL);
        String defaultPath = null;
        try {
            defaultPath = defaults.getValue(Constants.DEFAULT_OPTIONS.TARGET_PATH);
        } catch (ShellServiceException e) {
            e.printStackTrace();
        }
        dialog.setFilterPath(defaultPath);
        // Only .pem files are listed, and with the flag set the product name is appended to the
        // chosen file path exactly as openFolderPicker does for folders.
        dialog.setFilterExtensions(new String[] { "*.pem" });
        String path = dialog.open();

        return path != null && addTargetFilePath ?
            (path + (path.endsWith(File.separator) ? "" : File.separator) + configurationService.getConfig().getProduct().getName()) : path;
    }

    private Object closeAndKillInstaller(Object[] arguments) {
        // Stops the task and reads its target directory from the status stored under the same
        // fixed id as runInstallTask, cast to InstallationTaskStatus. It does not exit the JVM
        // itself, and selfdestruct runs only when a target directory is known.
        taskService.sendStopSignal();
        TaskStatus taskStatus = taskService.getTaskStatus("8A8380815133EA92015133EA927B0000");
        String path = ((InstallationTaskStatus) taskStatus).getTargetDir();

        if (path != null) {
            shellService.selfdestruct(path);
        }

        return null;
    }

    private Object closeInstaller(Object[] arguments) {
        taskService.sendStopSignal();
        System.exit(0);
        return null;
    }

    private Object getLicenseText() {
        try {
            // The US license is used whatever the current locale is, under a classpath name of the
            // form "license/license_<language>_<COUNTRY>.txt".
            Locale locale = Lang.US_LOCALE;
            String localeStr = locale.getLanguage() + "_" + locale.getCountry();
            String name = "license/license_" + localeStr + ".txt";
            try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
                // Only CRLF pairs become <br /> for HTML display, so a resource with bare LF line
                // ends keeps them. Any failure, including a missing resource, returns the fixed
                // message below.
                return IOUtils.toString(stream, StandardCharsets.UTF_8).replaceAll("\r\n", "<br />");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return "Cannot read the license file.";
        }
    }

    /**
     * The decision table is: uninstalling with metadata gives UNINSTALL, uninstalling without
     * metadata throws, and otherwise existing metadata gives UPDATE and none gives INSTALL. A hive
     * error counts as no metadata.
     */
    public InstallTarget.TYPE getInstallType() {
        InstallScript config = configurationService.getConfig();
        boolean uninstallGoal = configurationService.isUninstalling();
        String productUuid = config.getProduct().getUuid();
        ProductMetadata metadata = null;
        try {
            metadata = installHiveService.exists(productUuid);
        } catch (InstallHiveServiceException e) {
            e.printStackTrace();
        }
        boolean hasValidMetadata = metadata != null && !ProductMetadata.EMPTY.equals(metadata);

        InstallTarget.TYPE result;
        if (uninstallGoal) {
            if (!hasValidMetadata) {
                throw new FeatureNotSupportedException(
                        "uninstall was called but the product install metadata is empty (not installed)");
            }
            result = InstallTarget.TYPE.UNINSTALL;
        } else {
            result = hasValidMetadata ? InstallTarget.TYPE.UPDATE : InstallTarget.TYPE.INSTALL;
        }

        return result;
    }

    public void applyLocale(@N Locale locale) {
        // A null locale means detect from the system; the result is always a supported match, and
        // it is applied both to Lang and to index.html.
        final Locale loc = detectLocale(locale);
        if (previousLocale == null) {
            previousLocale = loc;
        } else {
            previousLocale = Lang.getDefaultLocale();
        }
        Lang.setDefaultLocale(loc);
        changeIndexPageLocale(loc);
    }

    public Locale detectLocale(@N Locale locale) {

        // A null argument falls back to the system locale. During an uninstall, if the best
        // supported match has a different language from the system locale, the installed product's
        // saved locale is used instead. Every path ends with findLocaleMatch, so the caller always
        // gets a supported locale.
        if (locale == null) {
            locale = Locale.getDefault();
            String localeString = locale.getLanguage() + "_" + locale.getCountry();
            if (configurationService.isUninstalling()) {
                Locale supportedLocale = LocaleService.findLocaleMatch(localeString);
                if (!supportedLocale.getLanguage().equals(locale.getLanguage())) {
                    ProductMetadata metadata = getProductMetadata();
                    locale = metadata.getLocale();
                }
            }
            logger.info(Lang.get("rendering.browser.locale.detected", locale));
        }
        return LocaleService.findLocaleMatch(locale.getLanguage() + "_" + locale.getCountry());

    }

    public void changeIndexPageLocale(@NN Locale locale) {

        try {
            String localeStr = locale.getLanguage() + "_" + locale.getCountry();
            // The relative path resolves against the working directory. Each \S+ matches a whole
            // run of non-whitespace, so "messages_de_DE.js" becomes, for example,
            // "messages_en_US.js", and the same happens for ext-lang. On an IOException the trace
            // is printed and the file stays as it was.
            File indexFile = new File("webapp/index.html");
            String contents = FileUtils.readFileToString(indexFile, StandardCharsets.UTF_8);
            contents = contents.replaceAll("messages_\\S+\\.js", "messages_" + localeStr + ".js");
            contents = contents.replaceAll("ext-lang-\\S+\\.js", "ext-lang-" + localeStr + ".js");

            FileUtils.writeByteArrayToFile(indexFile, contents.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isTransporterIncludedKey(){
        InstallScript config = configurationService.getConfig();

        ProductMetadata installedProduct = null;
        try {
            // The installed product's folder is passed to configurationService, which gives the
            // answer.
            installedProduct = installHiveService.exists(config.getProduct().getUuid());
        } catch (InstallHiveServiceException e) {
            e.printStackTrace();
        }

        return configurationService.isTransporterIncludedKey(installedProduct.getFolder());

    }

    public boolean isInstallActiveDirectConnectTransporter(){
        InstallScript config = configurationService.getConfig();
        // Read straight from the installer options of the loaded configuration.
        return config.getInstallerOptions().isInstallerActiveDirectConnect();
    }

    /**
     * Returns null on a hive error; callers check for both null and ProductMetadata.EMPTY.
     */
    private ProductMetadata getProductMetadata() {
        String productUuid = configurationService.getConfig().getProduct().getUuid();
        ProductMetadata metadata = null;
        try {
            metadata = installHiveService.exists(productUuid);
        } catch (InstallHiveServiceException e) {
            e.printStackTrace();
        }
        return metadata;
    }

    public boolean isFreeLicense(){
        File srcDir = Constants.PATH_DATA_FILES;
        String srcDirPath = srcDir.getAbsolutePath();
        File srcSubdir = new File(srcDirPath, "userdata");
        // Scans the userdata folder under the data directory for a file ending in ".license" whose
        // name contains "FREE", compared case-sensitively, so "A_FREE.license" matches and
        // "a_free.license" does not. The first match returns true.
        if (srcSubdir.exists() && srcSubdir.isDirectory()){
            File[] files = srcSubdir.listFiles();
            for (File f : files){
                if (f.getName().endsWith(".license") && f.getName().contains("FREE")){
                    return true;
                }
            }
        }
        return false;
    }


}
