/*
 * Declares one operation that changes an active task's type and returns a Task.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;

public interface TaskTypeConversion {

    Task changeActiveTaskType(String taskId, Type taskType);

}
