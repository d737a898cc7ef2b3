package com.company.product.services.core.progress;

import java.util.Objects;

/**
 * Thread-safe progress holder: reported values are clamped to [min, max] and handed to the
 * writer. A stop request is only a flag; reporting keeps working after it.
 */
public final class ProgressListener {

    private final int min;
    private final int max;
    private final ProgressWriter writer;
    private int currentProgress;
    /**
     * Volatile and outside the lock, so stop and isStopped never wait for a report in progress.
     */
    private volatile boolean stopped;

    private ProgressListener(int min, int max, ProgressWriter writer) {
        this.min = min;
        this.max = max;
        this.writer = writer;
        // Before the first report, progress reads as min.
        this.currentProgress = min;
    }

    public static ProgressListener create(int min, int max, ProgressWriter writer) {
        // min equal to max is allowed, and then every report stores that value.
        if (min > max) {
            throw new IllegalArgumentException("min " + min + " is greater than max " + max);
        }
        return new ProgressListener(min, max, Objects.requireNonNull(writer, "writer"));
    }

    public synchronized void report(int progress) {
        // Example: with min 0 and max 100, report(150) stores 100 and report(-5) stores 0.
        currentProgress = Math.max(min, Math.min(max, progress));
        // persist runs under the lock, so the writer gets values in report order. A slow writer
        // also delays other reports and getCurrentProgress.
        writer.persist(currentProgress);
    }

    public synchronized int getCurrentProgress() {
        return currentProgress;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
