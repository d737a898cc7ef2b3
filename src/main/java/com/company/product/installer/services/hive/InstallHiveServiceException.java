/*
 * Checked exception that only wraps a cause and offers no message-only constructor.
 */
package com.company.product.installer.services.hive;

public class InstallHiveServiceException extends Exception {

    public InstallHiveServiceException(Throwable cause) {
        super(cause);
    }
}
