/*
 * Drives the log sink against a mocked log service and a real single-thread scheduler. It checks
 * how buffered lines are cut into numbered chunks on flushAndClose. It also checks that a
 * size-limit failure stops the sink and marks its output incomplete.
 */
package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.scheduler.logs.TaskExecutionLogService;
import com.torrotro.xlrelease.storage.domain.LogEntry;
import com.torrotro.xlrelease.storage.service.LogSizeLimitExceededException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import scala.Option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class PluginTaskLogSinkTest {

    private final TaskExecutionLogService service = mock(TaskExecutionLogService.class);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private PluginTaskLogSink sink() {
        // The assertions show that the 2 ends up as every entry's jobId and that chunks are
        // numbered from 4, one past the 3.
        return new PluginTaskLogSink(service, "Task1", "E1", 2, 3, Duration.ofHours(1), timer);
    }

    @AfterEach
    void stopTimer() {
        // shutdownNow keeps the scheduler thread of one test from outliving it, because each test
        // instance creates its own.
        timer.shutdownNow();
    }

    @Test
    void linesGoOutInChunksOfAtMost8KBNumberedAfterTheLastStoredOne() {
        List<LogEntry> stored = new ArrayList<>();
        // Each LogEntry the sink sends is captured in order, so the chunking can be asserted
        // afterwards.
        doAnswer(call -> stored.add(call.getArgument(0))).when(service).log(any());
        // The stubbed lookup finds no stored execution entry for Task1/E1.
        when(service.getTaskExecutionEntry("Task1", "E1")).thenReturn(Option.empty());
        PluginTaskLogSink sink = sink();
        for (int i = 0; i < 100; i++) {
            // Each line plus its separator is exactly 100 characters, so 100 lines make 10000. The
            // 8KB (8192) chunk cap fits 81 lines (8100) but not 82 (8200), which leaves 1900 for
            // the second chunk.
            sink.log("x".repeat(100 - System.lineSeparator().length()));
        }
        sink.flushAndClose();
        assertEquals(List.of("2/4/8100", "2/5/1900"), stored.stream().map(e -> e.jobId() + "/" + e.chunk() + "/" + e.payload().length).toList());
        assertTrue(sink.isOutputComplete());
    }

    @Test
    void aLogPastItsSizeLimitStopsTheSinkAndItsOutputIsIncomplete() {
        // Every log call throws, so the first chunk sent triggers the limit.
        doThrow(new LogSizeLimitExceededException("full")).when(service).log(any());
        PluginTaskLogSink sink = sink();
        sink.log("x".repeat(9000));
        sink.log("dropped");
        sink.flushAndClose();
        // Only the 9000-character chunk reaches the service; after the limit is hit, "dropped" is
        // never sent.
        verify(service, times(1)).log(any());
        assertFalse(sink.isOutputComplete());
    }
}
