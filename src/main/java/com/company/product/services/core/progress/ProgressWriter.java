package com.company.product.services.core.progress;

/**
 * Receives every progress value a {@link ProgressListener} accepts.
 */
public interface ProgressWriter {

    /**
     * Called with the listener's lock held, so calls for one listener never overlap.
     */
    void persist(int progress);
}
