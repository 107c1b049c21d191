package com.torrotro.xlrelease.osgi.api.tasks;

import java.util.Map;
import java.util.Optional;

/**
 * What a plugin task sees of its task during one run: its inputs, its outputs, its log and status
 * line.
 */
public interface TaskExecutionContext {

    String getTaskId();

    String getReleaseId();

    String getTaskType();

    /** True when the run resumes a suspended task. */
    boolean isResume();

    <T> Optional<T> getInputProperty(String name, Class<T> type);

    Map<String, Object> getInputProperties();

    void setOutputProperty(String name, Object value);

    <T> Optional<T> getOutputProperty(String name, Class<T> type);

    void log(String message);

    void setStatusLine(String statusLine);

    /** True once the task is aborted: a run that takes long may stop then. */
    default boolean isAborted() {
        return false;
    }
}
