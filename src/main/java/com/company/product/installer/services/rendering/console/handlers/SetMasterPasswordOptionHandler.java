/*
 * Validates the master-pass option and, when it passes, stores it in the install script as an
 * enabled MasterPassword. An invalid value prints the size and special-character rules and returns
 * CODE_MASTER_PASSWORD_INVALID. Without the option it only logs an informational message and
 * leaves the script's master password untouched.
 */
package com.company.product.installer.services.rendering.console.handlers;

import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.MasterPassword;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.services.i18n.Lang;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetMasterPasswordOptionHandler {

    /**
     * These constants only fill in the error message; the real limits are written into the regex,
     * so both must change together.
     */
    private static final int PASSWORD_MIN_SIZE = 8;

    private static final int PASSWORD_MAX_SIZE = 511;

    private static final String PASSWORD_ALLOWED_SPECIAL_CHARACTERS = "!@#$%^&*()_+-=[]{}|;:'\",.<>?/";

    @Autowired
    protected Logger logger;

    public Integer handle(InstallScript installScript, CommandLine line) {
        if (line.hasOption("master-pass")) {
            String value = line.getOptionValue("master-pass");
            // An option given with no value reaches isPasswordValid as null and is rejected by its
            // null check.
            if (!isPasswordValid(value)) {
                System.err.println(Lang.get("services.console.invalid.master.password", PASSWORD_MIN_SIZE,
                        PASSWORD_MAX_SIZE, PASSWORD_ALLOWED_SPECIAL_CHARACTERS));
                return ExitCode.CODE_MASTER_PASSWORD_INVALID;
            }
            MasterPassword masterPassword = new MasterPassword();
            masterPassword.setEnabled(true);
            masterPassword.setValue(value);
            installScript.setMasterPassword(masterPassword);
        } else {
            // Logged at info level rather than printed to stderr, since a missing master password
            // is not an error here and null is returned.
            logger.info(Lang.get("services.console.empty.master.password", "master-pass"));
        }

        return null;
    }

    /**
     * Requires 8 to 511 printable ASCII characters with at least one upper case letter, one lower case letter,
     * one digit and one special character.
     */
    private boolean isPasswordValid(String password) {
        // The first lookahead fixes the whole length at 8 to 511 characters from space to tilde.
        // The special class covers every printable non-alphanumeric character except space. For
        // example, Passw0rd! passes, while Password1 fails for lacking a special character.
        final String passwordPattern = "^(?=[\\x20-\\x7E]{8,511}$)(?=.*[A-Z])(?=.*[a-z])(?=.*\\d)(?=.*[\\x21-\\x2F\\x3A-\\x40\\x5B-\\x60\\x7B-\\x7E])[\\x20-\\x7E]+$";
        return password != null && password.matches(passwordPattern);
    }
}
