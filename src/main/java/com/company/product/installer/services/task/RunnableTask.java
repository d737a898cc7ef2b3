/*
 * A Runnable that receives its parameters before running, reports a status and can be asked to
 * stop.
 */
package com.company.product.installer.services.task;

public interface RunnableTask extends Runnable {

    TaskStatus getTaskStatus();

    void setTaskParameters(TaskParameters params);

    void stop();
}
