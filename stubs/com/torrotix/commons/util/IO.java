/*
 * Stand-in for the deploy server's commons IO helper, which no registry serves: only the two
 * members the plug-in calls, on plain java.nio.
 */
package com.torrotix.commons.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IO {

    /**
     * Creates the folder with any missing parents.
     */
    public static void mkdirs(File dir) throws IOException {
        Files.createDirectories(dir.toPath());
    }

    /**
     * Removes a file, or a folder with everything it holds.
     */
    public static void delete(File file) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(file.toPath())) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            Files.delete(path);
        }
    }
}
