/*
 * Stand-in for the platform's per-thread work folder, which cannot be had.
 */
package com.torrotro.deployit.repository;

public final class WorkDirContext {

    private static final ThreadLocal<WorkDir> current = new ThreadLocal<>();

    private WorkDirContext() {
    }

    public static WorkDir get() {
        return current.get();
    }

    public static void initWorkdir(String prefix) {
        current.set(new WorkDirFactory().newWorkDir(prefix));
    }

    public static void clear() {
        current.remove();
    }
}
