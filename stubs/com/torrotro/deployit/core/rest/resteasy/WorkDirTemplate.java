/*
 * Stand-in for the platform's work folder helper of REST calls, which cannot be had: runs a callback
 * with the thread's work folder and removes the folder afterwards.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;

public final class WorkDirTemplate {

    private WorkDirTemplate() {
    }

    @FunctionalInterface
    public interface Callback {
        Object doInWorkDir(WorkDir workDir);
    }

    public static Object cleanOnFinally(Callback callback) {
        WorkDir workDir = WorkDirContext.get();
        try {
            return callback.doInWorkDir(workDir);
        } finally {
            if (workDir != null) {
                workDir.delete();
            }
            WorkDirContext.clear();
        }
    }
}
