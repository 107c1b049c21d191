/*
 * Stand-in for the platform's work folder, which cannot be had: a temporary folder under the
 * server's work folder for the files of the items that one operation handles.
 */
package com.torrotro.deployit.repository;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class WorkDir {

    private final Path path;

    public WorkDir(Path path) {
        this.path = path;
    }

    public File getPath() {
        return path.toFile();
    }

    public void delete() {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> files = Files.walk(path)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
