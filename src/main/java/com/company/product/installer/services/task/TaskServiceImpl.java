/*
 * Starts each task on a new thread named after its uuid and records the task in a map by that
 * uuid, replacing the entry of a finished task. Status polls and stop signals read the same map.
 * runTask is synchronized so that the active check and the put happen together, while readers use
 * the ConcurrentHashMap without locking.
 */
package com.company.product.installer.services.task;

import com.company.product.services.i18n.Lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs each task on a thread of its own and keeps the last task of every uuid for status polls.
 */
@Service
public class TaskServiceImpl implements TaskService {

    @Autowired
    private Logger logger;

    private final Map<String, RunnableTask> tasks = new ConcurrentHashMap<>();

    @Override
    public synchronized void runTask(String uuid, RunnableTask task, TaskParameters params) throws TaskServiceException {
        RunnableTask previous = tasks.get(uuid);
        // An earlier task that is SUCCEEDED, FAILED or STOPPED, or that has a null status, is
        // replaced rather than rejected.
        if (previous != null && isActive(previous.getTaskStatus())) {
            throw new TaskServiceException(Lang.get("services.task.already.running", uuid));
        }
        // Parameters are set and the task is registered before its thread starts, so a poll made
        // right after this call finds it.
        task.setTaskParameters(params);
        tasks.put(uuid, task);
        logger.info(Lang.get("services.task.started", uuid));
        new Thread(task, "task-" + uuid).start();
    }

    @Override
    public TaskStatus getTaskStatus(String uuid) {
        RunnableTask task = tasks.get(uuid);
        return task == null ? null : task.getTaskStatus();
    }

    @Override
    public void sendStopSignal() {
        for (RunnableTask task : tasks.values()) {
            if (isActive(task.getTaskStatus())) {
                task.stop();
            }
        }
    }

    private static boolean isActive(TaskStatus status) {
        return status != null
                && (TaskStatus.STATE.CREATED.equals(status.getState()) || TaskStatus.STATE.RUNNING.equals(status.getState()));
    }
}
