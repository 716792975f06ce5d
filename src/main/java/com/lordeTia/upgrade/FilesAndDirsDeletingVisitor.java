/*
 * A file-tree visitor that empties dir while sparing the listed paths. Files are deleted as they
 * are visited, and excepted directories are skipped whole. On leaving a directory, the visitor
 * deletes it only if nothing is left inside. Paths are compared in absolute, normalized form, so
 * relative or dotted spellings of the same path match.
 */
package com.lordeTia.upgrade;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Deletes everything below dir except the exceptions. An excepted folder is kept whole; dir itself
 * and the folders that still hold an exception are kept too.
 */
public class FilesAndDirsDeletingVisitor extends SimpleFileVisitor<Path> {

    private final Path dir;
    private final List<Path> exceptions;

    public FilesAndDirsDeletingVisitor(Path dir, List<Path> exceptions) {
        this.dir = normalize(dir);
        // Normalizing once here means each visit needs only one normalize call, on the visited
        // path; lookups scan the list.
        this.exceptions = exceptions.stream().map(FilesAndDirsDeletingVisitor::normalize).collect(Collectors.toList());
    }

    @Override
    public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) {
        // SKIP_SUBTREE also means postVisitDirectory is never called for that directory, so it
        // cannot be removed.
        return exceptions.contains(normalize(directory)) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        if (!exceptions.contains(normalize(file))) {
            Files.delete(file);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path directory, IOException exc) throws IOException {
        if (exc != null) {
            throw exc;
        }
        // dir itself is never deleted, even when it ends up empty.
        if (!normalize(directory).equals(dir)) {
            try (Stream<Path> children = Files.list(directory)) {
                // A directory that still holds a kept file or folder stays in place.
                if (children.findAny().isEmpty()) {
                    Files.delete(directory);
                }
            }
        }
        return FileVisitResult.CONTINUE;
    }

    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }
}
