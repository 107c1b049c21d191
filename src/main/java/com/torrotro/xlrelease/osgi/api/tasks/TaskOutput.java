package com.torrotro.xlrelease.osgi.api.tasks;

import java.io.PrintStream;

/**
 * An output stream of a plugin task, written to the task's log line by line.
 */
public interface TaskOutput {

    PrintStream asPrintStream();
}
