/*
 * Checked exception built from either a message text or a wrapped cause.
 */
package com.company.product.installer.services.service;

public class ServiceManagerServiceException extends Exception {

    public ServiceManagerServiceException(String message) {
        super(message);
    }

    public ServiceManagerServiceException(Throwable cause) {
        super(cause);
    }
}
