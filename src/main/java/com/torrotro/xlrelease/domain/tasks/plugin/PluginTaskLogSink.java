package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.scheduler.logs.TaskExecutionEntry;
import com.torrotro.xlrelease.scheduler.logs.TaskExecutionLogService;
import com.torrotro.xlrelease.storage.domain.LogEntry;
import com.torrotro.xlrelease.storage.service.LogSizeLimitExceededException;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Buffers the output lines of a single plugin-task execution and flushes them to
 * {@link TaskExecutionLogService} on a fixed cadence.
 *
 * <p>{@link #log} is called synchronously by the writers; the timer thread runs
 * {@link #flushBuffer()} on the supplied scheduled executor.
 *
 * <p>{@link #flushAndClose()} drains the buffer, then stops the timer and marks itself closed.
 */
public final class PluginTaskLogSink {

    private static final Logger logger = LoggerFactory.getLogger(PluginTaskLogSink.class);
    /**
     * Chunks are normally at most this many bytes. A single write at least this large goes
     * straight through as one larger chunk.
     */
    private static final int DEFAULT_CHUNK_SIZE = 8192;

    private final TaskExecutionLogService taskExecutionLogService;
    private final AtomicInteger chunk;

    private final String taskId;
    private final String executionId;
    private final int jobId;

    private final BufferedOutputStream buffer;
    private final TaskExecutionLogOutputStream outputStream;

    private ScheduledFuture<?> cancelableTimer;
    private boolean stopped;
    private boolean closed;
    // Chunks the service accepted.
    private int acceptedChunks;
    // Set when any chunk is dropped (stopped mid-stream or storage exception); never cleared.
    private boolean outputIncomplete;

    /**
     * @param failuresCount used as the job id of every log entry.
     * @param initialChunk  chunk counter start; each written chunk takes the next number.
     */
    public PluginTaskLogSink(TaskExecutionLogService taskExecutionLogService,
                             String taskId,
                             String executionId,
                             int failuresCount,
                             int initialChunk,
                             Duration pollingInterval,
                             ScheduledExecutorService executor) {
        this.taskExecutionLogService = taskExecutionLogService;
        this.taskId = taskId;
        this.executionId = executionId;
        this.jobId = failuresCount;
        // incrementAndGet numbers the first chunk initialChunk + 1. For example, 3 gives chunks 4,
        // 5 and so on.
        this.chunk = new AtomicInteger(initialChunk);
        this.outputStream = new TaskExecutionLogOutputStream();
        this.buffer = new BufferedOutputStream(this.outputStream, DEFAULT_CHUNK_SIZE);

        Runnable timerTask = this::flushBuffer;
        // A polling interval under 1 ms becomes a period of 0, which scheduleAtFixedRate rejects.
        this.cancelableTimer = executor.scheduleAtFixedRate(
                timerTask,
                pollingInterval.toMillis(),
                pollingInterval.toMillis(),
                TimeUnit.MILLISECONDS);
    }

    public void log(String line) {
        synchronized (this) {
            if (stopped) {
                // Flag so the result records that output is missing, instead of passing silently.
                outputIncomplete = true;
                logger.debug("Log sink no longer running for {} / {}, skipping line", taskId, executionId);
                return;
            }
            try {
                // The line and its separator are separate writes, so a chunk may end mid-line or
                // even inside a multi-byte char.
                buffer.write(line.getBytes(StandardCharsets.UTF_8));
                buffer.write(System.lineSeparator().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                storageFailed("append", e);
            }
        }
    }

    private void flushBuffer() {
        synchronized (this) {
            // Once stopped, ticks do nothing; any buffered bytes are never stored.
            if (stopped) {
                return;
            }
            try {
                buffer.flush();
            } catch (Exception e) {
                storageFailed("flush", e);
            }
        }
    }

    public void flushAndClose() {
        synchronized (this) {
            if (closed) {
                return;
            }
            // Set before flushing so that a repeat call returns at once, even if this flush
            // throws.
            closed = true;
            try {
                // If storage already failed, the buffer is discarded rather than retried; output
                // is already flagged incomplete.
                if (!stopped) {
                    buffer.flush();
                    // Truncation is checked only after the final flush succeeded.
                    checkTruncated();
                }
            } catch (Exception e) {
                storageFailed("final flush", e);
            } finally {
                // Stop the timer even if the final flush throws.
                stopped = true;
                cancelTimer();
            }
        }
    }

    // Marks the output incomplete when the stored log was truncated.
    private void checkTruncated() {
        if (acceptedChunks == 0) {
            // nothing stored, nothing to check
            return;
        }
        try {
            Option<TaskExecutionEntry> entry = taskExecutionLogService.getTaskExecutionEntry(taskId, executionId);
            if (entry.isDefined() && entry.get().truncated()) {
                outputIncomplete = true;
            }
        } catch (Exception e) {
            // Can't confirm completeness — fail closed
            outputIncomplete = true;
            logger.warn("Could not read log status for task {} execution {}: {}",
                    taskId, executionId, e.getClass().getName());
        }
    }

    /**
     * Callers hold this monitor. Setting stopped makes every later log() call drop its line and
     * flag the output.
     */
    private void storageFailed(final String step, final Exception e) {
        outputIncomplete = true;
        stopped = true;
        cancelTimer();
        if (e instanceof LogSizeLimitExceededException) {
            // Expected: the size cap stops further storage. Not a warning.
            logger.debug("Log size limit exceeded during {} for task {} execution {}", step, taskId, executionId);
        } else {
            // Throwable name only, not its message.
            logger.warn("Log {} failed for task {} execution {}: {}", step, taskId, executionId, e.getClass().getName());
        }
    }

    private void cancelTimer() {
        if (cancelableTimer != null) {
            // A tick already waiting on the monitor will see stopped and return, so there is no
            // need to interrupt it.
            cancelableTimer.cancel(false);
        }
    }

    /**
     * True when the sink closed normally and every chunk was stored. A mid-stream drop,
     * storage exception, or hit log size limit makes this false.
     */
    boolean isOutputComplete() {
        synchronized (this) {
            // False before close, even if nothing failed.
            return closed && !outputIncomplete;
        }
    }

    private final class TaskExecutionLogOutputStream extends OutputStream {

        @Override
        public void write(byte[] b, int off, int len) {
            if (len <= 0) {
                return;
            }
            // The caller's array is a reused buffer, so the payload must be copied.
            byte[] payload = Arrays.copyOfRange(b, off, off + len);
            LogEntry entry = new LogEntry(
                    taskId,
                    executionId,
                    jobId,
                    chunk.incrementAndGet(),
                    DateTimeFormatter.ISO_INSTANT.format(Instant.now()),
                    payload,
                    Option.empty());
            taskExecutionLogService.log(entry);
            // Counted only when log() returns without throwing.
            acceptedChunks++;
        }

        @Override
        public void write(int b) {
            // BufferedOutputStream passes data on only through the array form, so this is never
            // reached through the buffer.
            throw new UnsupportedOperationException("byte-by-byte writes not supported in PluginTaskLogSink");
        }
    }
}
