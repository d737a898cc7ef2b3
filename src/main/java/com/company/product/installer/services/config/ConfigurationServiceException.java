/*
 * Checked exception built from either a message or a cause; callers must catch or declare it.
 */
package com.company.product.installer.services.config;

public class ConfigurationServiceException extends Exception {

    public ConfigurationServiceException(String message) {
        super(message);
    }

    public ConfigurationServiceException(Throwable cause) {
        super(cause);
    }
}
