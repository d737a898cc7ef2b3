/*
 * Checked exception with two forms: one built from message text, and one wrapping another
 * throwable as its cause.
 */
package com.company.product.installer.custom.services;

public class NotifyProductChangeInstallmentException extends Exception {

    public NotifyProductChangeInstallmentException(String message) {
        super(message);
    }

    public NotifyProductChangeInstallmentException(Throwable cause) {
        super(cause);
    }
}
