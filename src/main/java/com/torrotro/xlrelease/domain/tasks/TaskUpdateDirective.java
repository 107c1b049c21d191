package com.torrotro.xlrelease.domain.tasks;

/**
 * What an edit of a task may change: all its properties, or only the configuration of a task
 * that runs (its inputs and outputs).
 */
public enum TaskUpdateDirective {
    UPDATE_ALL_PROPERTIES, UPDATE_TASK_CONFIGURATION
}
