/*
 * Deletes the regular files anywhere under a folder whose last-modified time is older than
 * maxHistory days before the call. clean walks the tree once and filters by that cutoff. Failures
 * are logged, never thrown.
 */
package com.veldevel.ocp.core.task.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/** Removes the files under a folder last changed more than maxHistory days ago. */
@Slf4j
@RequiredArgsConstructor
public class TimeBasedRemover {

    private final String path;
    private final int maxHistory;

    public void clean() {
        // The cutoff is fixed once per call; with maxHistory 7, a file changed eight days ago is
        // older and goes.
        FileTime before = FileTime.from(Instant.now().minus(maxHistory, ChronoUnit.DAYS));
        // A missing path, or one that is a plain file, makes the call do nothing.
        if (!Files.isDirectory(Path.of(path))) {
            return;
        }
        // Files.walk descends into subfolders; try-with-resources closes the open directory
        // handles it holds.
        try (Stream<Path> files = Files.walk(Path.of(path))) {
            // Only regular files are deleted; folders stay, even once they are empty.
            files.filter(Files::isRegularFile).filter(f -> {
                try {
                    // Strictly older: a file exactly at the cutoff is kept.
                    return Files.getLastModifiedTime(f).compareTo(before) < 0;
                } catch (IOException e) {
                    // A file whose time cannot be read is kept, not deleted.
                    return false;
                }
            }).forEach(f -> {
                try {
                    // A failed delete is logged and the walk goes on to the next file.
                    Files.delete(f);
                    log.info("Removed {}", f);
                } catch (IOException e) {
                    log.warn("{} not removed: {}", f, e.getMessage());
                }
            });
        } catch (IOException e) {
            log.warn("{} not cleaned: {}", path, e.getMessage());
        }
    }
}
