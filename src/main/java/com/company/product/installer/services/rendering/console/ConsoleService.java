/*
 * Runs the installer from the command line. It builds the commons-cli option set from
 * OptionStorage, parses the arguments, dispatches them to a chain of option handlers and ends the
 * JVM with the chosen exit code. handle checks argument combinations and admin rights first, then
 * asks each handler in a fixed order, and the first handler that returns a non-null code decides
 * the result. Every path through start prints the exit code and calls System.exit.
 */
package com.company.product.installer.services.rendering.console;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.hive.InstallHiveServiceException;
import com.company.product.installer.services.rendering.console.handlers.RunCheckMultiForFreeLicenseOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.RunInstallOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.RunUninstallOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.RunUpdateOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.SetActiveDirectConnectInstallerPathOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.SetLangOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.SetMasterPasswordOptionHandler;
import com.company.product.installer.services.rendering.console.handlers.SetTransporterCertificateOptionHandler;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.task.TaskServiceException;
import com.company.product.services.i18n.Lang;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.help.HelpFormatter;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConsoleService {
    @Autowired
    private Logger logger;
    @Autowired
    private RunInstallOptionHandler runInstallOptionHandler;
    @Autowired
    private RunUpdateOptionHandler runUpdateOptionHandler;
    @Autowired
    private RunUninstallOptionHandler runUninstallOptionHandler;
    @Autowired
    private SetTransporterCertificateOptionHandler setTransporterCertificateOptionHandler;
    @Autowired
    private SetMasterPasswordOptionHandler setMasterPasswordOptionHandler;
    @Autowired
    private RunCheckMultiForFreeLicenseOptionHandler runCheckMultiForFreeLicenseOptionHandler;
    @Autowired
    private SetLangOptionHandler setLangOptionHandler;
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private ShellService shellService;
    @Autowired
    private SetActiveDirectConnectInstallerPathOptionHandler setActiveDirectConnectInstallerPathOptionHandler;

    /**
     * Any exception, including a parse failure, is caught below and mapped to CODE_GENERIC_ERROR
     * (9), so a ParseException does not actually leave this method.
     */
    public void start(String[] args) throws ParseException {
        Options options = this.constructOptions();

        try {
            CommandLine line = (new DefaultParser()).parse(options, args);
            int code = this.handle(line, options);
            System.out.println("Exit code: " + code);
            System.exit(code);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exit code: " + ExitCode.CODE_GENERIC_ERROR);
            System.exit(ExitCode.CODE_GENERIC_ERROR);
        }

    }

    private Options constructOptions() {
        Options options = new Options();
        OptionGroup group = new OptionGroup();
        // Because the group is required and commons-cli allows one option per group, a line with
        // no command or with two commands (for example -f -u) fails during parsing and ends with
        // code 9 in start.
        group.setRequired(true);
        Iterator<Option> iterator = OptionStorage.ALL_COMMANDS.iterator();

        while(iterator.hasNext()) {
            Option opt = iterator.next();
            group.addOption(opt);
        }

        options.addOptionGroup(group);
        // The remaining options are modifiers that may be combined with whichever command was
        // chosen.
        iterator = OptionStorage.ALL_OPTIONS.iterator();

        while(iterator.hasNext()) {
            Option opt = iterator.next();
            options.addOption(opt);
        }

        return options;
    }

    private int handle(CommandLine line, Options options) throws ShellServiceException, InstallHiveServiceException, InterruptedException, TaskServiceException, IOException {
        int count = line.getOptions().length;
        // An empty line or --help prints usage and returns 0 without checking admin rights.
        if (count != 0 && !line.hasOption("help")) {
            // --master-pass is accepted only together with --install-transporter; otherwise the
            // run stops with code 1 before any permission check.
            if (!line.hasOption("install-transporter") && line.hasOption("master-pass")) {
                return ExitCode.CODE_BAD_COMMAND;
            }

            // Every real command, including uninstall and update, requires admin rights, and is
            // refused with code 2 otherwise.
            if (!this.shellService.hasAdminPermissions()) {
                System.err.println(Lang.get("services.console.no.admin"));
                return ExitCode.CODE_NO_ADMIN_PERMISSION;
            }

            // Each handler returns null when it does not apply. The free-license check runs before
            // the install script is fetched, and uninstall is tried before install and update.
            // Reordering these calls changes which handler wins when several options are present.
            Integer result = this.runCheckMultiForFreeLicenseOptionHandler.handle(line);
            if (result != null) {
                return result;
            }

            InstallScript installScript = this.configurationService.getConfig();

            result = this.runUninstallOptionHandler.handle(installScript, line);
            if (result != null) {
                return result;
            }

            result = this.setTransporterCertificateOptionHandler.handle(installScript, line);
            if (result != null) {
                return result;
            }

            result = this.setActiveDirectConnectInstallerPathOptionHandler.handle(line);
            if (result != null) {
                return result;
            }

            result = this.setMasterPasswordOptionHandler.handle(installScript, line);
            if (result != null) {
                return result;
            }

            result = this.setLangOptionHandler.handle(installScript, line);
            if (result != null) {
                return result;
            }

            result = this.runInstallOptionHandler.handle(installScript, line);
            if (result != null) {
                return result;
            }

            result = this.runUpdateOptionHandler.handle(installScript, line);
            if (result != null) {
                return result;
            }

            // No handler claimed the line, so it is treated as a bad command (1).
            return ExitCode.CODE_BAD_COMMAND;
        } else {
            this.printHelp(options);
            return ExitCode.CODE_OK;
        }
    }

    private void printHelp(Options options) throws IOException {
        // Usage is printed with the syntax name installer and the full option list, followed by a
        // localized closing line.
        HelpFormatter formatter = HelpFormatter.builder().get();
        formatter.printHelp("installer", "", options, "", true);
        System.out.println();
        System.out.println(Lang.get("help.last.line"));
    }

}
