/*
 * Checked exception that carries either a plain message or a wrapped underlying cause.
 */
package com.company.product.installer.custom.services;

public class JobRunnerCheckerException extends Exception {

    public JobRunnerCheckerException(String message) {
        super(message);
    }

    public JobRunnerCheckerException(Throwable cause) {
        super(cause);
    }
}
