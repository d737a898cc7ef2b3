package com.company.product.installer.services.task;

/**
 * What a RunnableTask needs to run; each task casts it to its own kind.
 */
public interface TaskParameters {
}
