/*
 * Checked exception holding either a message text or a wrapped cause.
 */
package com.company.product.installer.services.shell;

public class ShellServiceException extends Exception {

    public ShellServiceException(String message) {
        super(message);
    }

    public ShellServiceException(Throwable cause) {
        super(cause);
    }
}
