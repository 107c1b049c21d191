package com.torrotro.xlrelease.domain.tasks.plugin;

import com.torrotro.xlrelease.osgi.api.tasks.SecretRegistry;
import com.torrotro.xlrelease.osgi.api.tasks.TaskOutput;
import com.torrotro.xlrelease.script.RingWriter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Default implementation of {@link TaskOutput} for plugin tasks.
 */
final class DefaultTaskOutput implements TaskOutput {
    private final String streamType;
    private final PluginTaskLogSink sink;
    private final SecretRegistry secrets;      // for masking
    private final RingWriter tail;
    private final int maxCapturedSize;         // maximum chars returned by captured()
    private final Object lock;

    // Pending partial line. Bytes are buffered as bytes so a multi-byte UTF-8 sequence split
    // across two write() calls still decodes correctly.
    private final ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream();
    private final StringBuilder pendingChars = new StringBuilder();
    private OutputStream outputStream;
    private PrintStream printStream;
    private boolean closed;

    DefaultTaskOutput(final String streamType,
                      final PluginTaskLogSink sink,
                      final SecretRegistry secrets,
                      final int maxCapturedSize,
                      final Object lock) {
        this.streamType = streamType;
        this.sink = sink;
        this.secrets = secrets;
        this.maxCapturedSize = maxCapturedSize;
        this.tail = new RingWriter(maxCapturedSize);
        this.lock = lock;
    }

    public OutputStream asOutputStream() {
        synchronized (lock) {
            if (outputStream == null) {
                // Created once and reused, so every caller shares one pending-line buffer instead
                // of splitting a line across separate buffers.
                outputStream = new LineSplittingOutputStream();
            }
            return outputStream;
        }
    }

    @Override
    public PrintStream asPrintStream() {
        synchronized (lock) {
            if (printStream == null) {
                // The print stream encodes text as UTF-8, matching the UTF-8 decoding in
                // emitPending. Its autoflush cannot push out a partial line, because the stream's
                // flush() does nothing.
                printStream = new PrintStream(asOutputStream(), true /*autoflush*/, StandardCharsets.UTF_8);
            }
            return printStream;
        }
    }

    public void pipeFrom(final Reader source) throws IOException {
        final BufferedReader reader = source instanceof BufferedReader
                ? (BufferedReader) source
                : new BufferedReader(source);
        // readLine() treats LF, CRLF, and lone CR as one terminator; strip it, keep the rest.
        String line;
        // The lock is taken per line, so lines from this reader can interleave with stream writes
        // only at line boundaries.
        while ((line = reader.readLine()) != null) {
            emitLine(line);
        }
    }

    public void pipeFrom(final InputStream source, final Charset charset) throws IOException {
        pipeFrom(new InputStreamReader(source, charset));
    }

    public String captured() {
        synchronized (lock) {
            String pending = currentPartialLine();
            // The partial line has not gone through write(), so it is masked here before being
            // shown.
            if (!pending.isEmpty() && secrets != null) {
                pending = secrets.mask(pending);
            }
            // The pending partial line is appended with no separator. For example, tail "a\nb\n"
            // plus pending "c" gives "a\nb\nc".
            final String all = pending.isEmpty() ? tail.toString() : tail.toString() + pending;
            // drop the trailing line separator
            return lastChars(all.replaceFirst("\r?\n$", ""), maxCapturedSize);
        }
    }

    /** Last {@code max} chars of {@code text}, advanced past a split surrogate pair. */
    static String lastChars(final String text, final int max) {
        // A zero or negative limit returns "" rather than failing in substring.
        if (max <= 0) return "";
        if (text.length() <= max) return text;
        int start = text.length() - max;
        // never start the returned string with an orphan low surrogate (a broken emoji)
        if (Character.isLowSurrogate(text.charAt(start))) start++;
        return text.substring(start);
    }

    public void close() {
        synchronized (lock) {
            if (closed) return;
            try {
                // Flushing must come before closed is set, since write() drops everything once
                // closed.
                flushPending();
            } finally {
                // Set in finally so that close stays single-shot even if flushing or masking
                // throws.
                closed = true;
            }
        }
    }

    /** The in-progress line, decoding any buffered bytes as UTF-8. */
    private String currentPartialLine() {
        if (pendingChars.length() > 0) return pendingChars.toString();
        // An incomplete trailing UTF-8 sequence decodes here as a replacement char. The bytes stay
        // buffered, so a later write can complete them.
        return pendingBytes.size() == 0
                ? ""
                : new String(pendingBytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Write out the buffered partial line and reset both buffers. Caller must hold {@link #lock}. */
    private void flushPending() {
        final String partial = currentPartialLine();
        // Both buffers are reset before writing, so the partial line can never be emitted twice.
        pendingBytes.reset();
        pendingChars.setLength(0);
        if (!partial.isEmpty()) {
            write(partial);
        }
    }

    private void emitLine(final String rawLine) {
        synchronized (lock) {
            write(rawLine);
        }
    }

    private void write(final String rawLine) {
        // After close, lines are dropped from both the tail and the sink.
        if (closed) {
            return;
        }
        final String line = secrets == null ? rawLine : secrets.mask(rawLine);
        try {
            // Each line is masked before it reaches the tail or the sink.
            tail.write(line + System.lineSeparator());
        } catch (IOException ignored) {
            // the tail capture is best-effort
        }
        // A null sink is allowed; the output is then kept only in the tail.
        if (sink != null) {
            sink.log(line);
        }
    }

    /**
     * Splits incoming bytes into lines on LF; a CR directly before the LF is dropped.
     */
    private final class LineSplittingOutputStream extends OutputStream {

        @Override
        public void write(final int b) {
            synchronized (lock) {
                if (closed) return;
                if (b == '\n') {
                    // A lone LF terminates the line on its own. A CRLF arrives as '\r' buffered
                    // below and then this '\n' — ending the line there strips both pieces without
                    // ever special-casing in the buffer itself.
                    emitPending();
                } else {
                    pendingBytes.write(b);
                }
            }
        }

        @Override
        public void write(final byte[] b, final int off, final int len) {
            synchronized (lock) {
                if (closed) return;
                int lineStart = off;
                for (int i = off; i < off + len; i++) {
                    if (b[i] == '\n') {
                        // The bytes before the LF are added, and the LF itself is never buffered.
                        pendingBytes.write(b, lineStart, i - lineStart);
                        emitPending();
                        lineStart = i + 1;
                    }
                }
                // The bytes after the last LF stay pending until a later LF or close.
                pendingBytes.write(b, lineStart, off + len - lineStart);
            }
        }

        /** Emit the buffered bytes as one line, dropping a trailing CR if present. */
        private void emitPending() {
            // The whole line is decoded at once, so a multi-byte sequence split across writes
            // decodes correctly.
            String line = new String(pendingBytes.toByteArray(), StandardCharsets.UTF_8);
            pendingBytes.reset();
            // Only a CR directly before the LF is dropped. A lone CR elsewhere stays in the line,
            // unlike pipeFrom, where it ends the line.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            DefaultTaskOutput.this.write(line);
        }

        @Override
        public void flush() {
            // no underlying buffer to flush — the partial line lives in `pendingBytes` until LF or close
        }
    }
}
