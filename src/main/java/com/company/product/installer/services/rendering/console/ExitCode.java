/*
 * Holds the integer process exit codes that the option handlers return and that ConsoleService
 * passes to System.exit. 0 means success, and every other value names a specific failure.
 */
package com.company.product.installer.services.rendering.console;

public class ExitCode {
    public static final int CODE_OK = 0;
    /**
     * Also returned when no handler accepts the command line, or when --master-pass appears
     * without --install-transporter.
     */
    public static final int CODE_BAD_COMMAND = 1;
    public static final int CODE_NO_ADMIN_PERMISSION = 2;
    public static final int CODE_WRONG_OS = 3;
    public static final int CODE_NO_PRODUCT = 4;
    public static final int CODE_GREATER_VERSION = 5;
    public static final int CODE_SAME_VERSION = 6;
    public static final int CODE_UPDATE_NOT_ALLOWED = 7;
    public static final int CODE_BUILD_UPDATE_NOT_ALLOWED = 8;
    /**
     * ConsoleService.start returns this for any exception escaping parsing or handling.
     */
    public static final int CODE_GENERIC_ERROR = 9;
    public static final int CODE_ALREADY_INSTALLED = 10;
    public static final int CODE_NO_EULA_OPTION = 11;
    public static final int CODE_MAINTENANCE_HAS_ENDED = 12;
    public static final int CODE_ALREADY_RUNNING = 13;
    public static final int CODE_OLDER_VERSION = 14;
    public static final int CODE_NO_RELEASE_NOTES_OPTION = 15;
    public static final int CODE_TRANSPORTER_CERTIFICATE_INVALID = 16;
    public static final int CODE_MASTER_PASSWORD_INVALID = 17;
    public static final int CODE_LANG_INVALID = 18;
    public static final int CODE_MULTI_TENANT_DO_NOT_SUPPORT_FREE_LICENSE = 18;
    public static final int CODE_PORTS_BUSY = 19;
}
