package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallerOptions;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.services.i18n.Lang;

import java.io.File;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Only active when the installer is configured for Active Direct Connect; then a valid master-pass
 * becomes mandatory and every failure exits with 17.
 */
@Component
public class SetActiveDirectConnectInstallerPathOptionHandler {

    private static final int PASSWORD_MIN_SIZE = 8;

    private static final int PASSWORD_MAX_SIZE = 511;

    private static final String PASSWORD_ALLOWED_SPECIAL_CHARACTERS = "!@#$%^&*()_+-=[]{}|;:'\",.<>?/";

    @Autowired
    protected Logger logger;

    @Autowired
    private ConfigurationService configurationService;

    public Integer handle(CommandLine line) {
        InstallerOptions option = this.configurationService.getConfig().getInstallerOptions();
        if (!option.isInstallerActiveDirectConnect()) {
            return null;
        }
        // Check if the option is provided
        if (!line.hasOption("master-pass")) {
            System.err.println(Lang.get("services.console.active.direct.connect.empty.master.password"));
            return ExitCode.CODE_MASTER_PASSWORD_INVALID;
        }

        // Get the password value
        String password = line.getOptionValue("master-pass");

        // Check for empty password and handle as an error for mandatory custom exit code
        if (password == null || password.trim().isEmpty()) {
            System.err.println(Lang.get("services.console.active.direct.connect.empty.master.password"));
            return ExitCode.CODE_MASTER_PASSWORD_INVALID;
        }

        // Check for validity using a password pattern
        if (!isPasswordValid(password)) {
            System.err.println(Lang.get("services.console.invalid.master.password", PASSWORD_MIN_SIZE,
                    PASSWORD_MAX_SIZE, PASSWORD_ALLOWED_SPECIAL_CHARACTERS));
            return ExitCode.CODE_MASTER_PASSWORD_INVALID;
        }

        // The installer file named by active-dc-path and active-dc-name is handed to the install
        // script, where the installPayload action reads the payload from its tail.
        if (line.hasOption("active-dc-path")) {
            File installer = new File(line.getOptionValue("active-dc-path"), line.getOptionValue("active-dc-name", ""));
            this.configurationService.getConfig().setInstallerActiveDcPath(installer.getPath());
        }

        // Returns null even on success so the remaining handlers keep running; this class does
        // not store the password.
        return null;
    }

    /**
     * Requires 8 to 511 printable ASCII characters with at least one upper case letter, one lower case letter,
     * one digit and one special character.
     */
    private boolean isPasswordValid(String password) {
        // The first lookahead bounds the length to 8..511 characters in the range 0x20..0x7E,
        // space included; the special class is every printable non-alphanumeric except space.
        final String passwordPattern = "^(?=[\\x20-\\x7E]{8,511}$)(?=.*[A-Z])(?=.*[a-z])(?=.*\\d)(?=.*[\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E])[\\x20-\\x7E]+$";
        return password != null && password.matches(passwordPattern);
    }
}
