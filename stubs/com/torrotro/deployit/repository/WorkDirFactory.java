/*
 * Stand-in for the platform's work folder factory, which cannot be had.
 */
package com.torrotro.deployit.repository;

import com.torrotro.xlrelease.config.XlrConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.stereotype.Component;

@Component
public class WorkDirFactory {

    public WorkDir newWorkDir(String prefix) {
        try {
            Path tmp = Files.createDirectories(Paths.get(XlrConfig.getInstance().repository().workDir(), "tmp"));
            return new WorkDir(Files.createTempDirectory(tmp, prefix));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
