/*
 * Registers as the engine executor for PluginTask. The execute method reads the task through its
 * soft reference and logs and returns when the task is not in progress. Otherwise it passes the
 * same reference, wrapped in a new PluginTaskJob, to WorkManager.replace, so no run starts on the
 * calling thread.
 */
package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.domain.PluginTask;
import com.torrotro.xlrelease.domain.tasks.TaskExecutor;
import com.torrotro.xlrelease.scheduler.PluginTaskJob;
import com.torrotro.xlrelease.scheduler.WorkManager;
import com.torrotro.xlrelease.script.TaskSoftReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The engine {@link TaskExecutor} for {@link PluginTask}: an in-progress task is run asynchronously
 * via a {@link PluginTaskJob} handed to the {@link WorkManager}.
 */
@Component
public class PluginTaskExecutor implements TaskExecutor<PluginTask> {

    private static final Logger logger = LoggerFactory.getLogger(PluginTaskExecutor.class);

    private final WorkManager workManager;

    @Autowired
    public PluginTaskExecutor(final WorkManager workManager) {
        this.workManager = workManager;
    }

    @Override
    public Class<PluginTask> getTaskClass() {
        return PluginTask.class;
    }

    @Override
    public void execute(final TaskSoftReference<PluginTask> taskRef) {
        final PluginTask task = taskRef.get();
        if (!task.isInProgress()) {
            // The log reports the task's current status, which explains why nothing ran.
            logger.info("Not executing plugin task {} as it is {}", task.getId(), task.getStatus());
            return;
        }
        // The job holds the reference rather than the task object it was just read from.
        workManager.replace(new PluginTaskJob(taskRef));
    }
}
