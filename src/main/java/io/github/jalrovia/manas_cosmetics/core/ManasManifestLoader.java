/*
 * Walks a folder tree once, keeps the regular files that the caller's filter accepts, sorts them
 * by path and returns them as a fresh stream, logging how many were found for the given kind.
 */
package io.github.jalrovia.manas_cosmetics.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;

/** Finds the config files of one kind under a folder, sub-folders (packs) included. */
public final class ManasManifestLoader {
    private ManasManifestLoader() {}

    /**
     * The regular files under {@code dir} that {@code filter} accepts, sorted by path. Callers keep
     * the first of duplicate ids, so the order must not depend on the file system.
     */
    public static Stream<Path> walkPacks(Path dir, Predicate<Path> filter, Logger log, String kind) throws IOException {
        List<Path> files;
        // Files.walk holds directory handles open, so it is closed here and the collected list is
        // streamed instead; the returned stream needs no closing.
        try (Stream<Path> all = Files.walk(dir)) {
            files = all.filter(Files::isRegularFile).filter(filter).sorted().toList();
        }
        log.debug("[manas_cosmetics] {} files under {}: {}", kind, dir, files.size());
        return files.stream();
    }
}
