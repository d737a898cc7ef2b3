package com.company.product.services.core.exceptions;

/**
 * Thrown when a requested feature, type or platform is not supported.
 */
public class FeatureNotSupportedException extends RuntimeException {

    /**
     * Unchecked, so methods throwing it need not declare it.
     */
    private static final long serialVersionUID = 1L;

    public FeatureNotSupportedException(String message) {
        super(message);
    }
}
