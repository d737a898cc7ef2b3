/*
 * Lifecycle of a task. TaskServiceImpl treats CREATED and RUNNING as active.
 */
package com.company.product.installer.services.task;

public interface TaskStatus {

    enum STATE {
        CREATED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        STOPPED
    }

    STATE getState();
}
