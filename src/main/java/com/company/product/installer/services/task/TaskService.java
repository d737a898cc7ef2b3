package com.company.product.installer.services.task;

/**
 * Runs tasks in the background under a uuid, so that their status can be polled by that uuid.
 */
public interface TaskService {

    /**
     * TaskServiceImpl refuses with TaskServiceException while the uuid's last task is CREATED or
     * RUNNING.
     */
    void runTask(String uuid, RunnableTask task, TaskParameters params) throws TaskServiceException;

    /**
     * Returns null when no task ran under the uuid.
     */
    TaskStatus getTaskStatus(String uuid);

    /**
     * Asks every task that is still running to stop.
     */
    void sendStopSignal();
}
