/*
 * Checked exception that only wraps a cause, whose toString becomes its message.
 */
package com.company.product.installer.services.config;

public class EnvironmentServiceException extends Exception {

    public EnvironmentServiceException(Throwable cause) {
        super(cause);
    }
}
