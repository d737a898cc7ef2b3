/*
 * Checked error from TaskService, thrown when a uuid's task is still active.
 */
package com.company.product.installer.services.task;

public class TaskServiceException extends Exception {

    public TaskServiceException(String message) {
        super(message);
    }
}
