package com.lordeTia.upgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps an H2 driver in lib: the copy of snow-mirror skips h2.jar, so when the installation has an
 * H2 driver in lib, the new h2.jar from snow-mirror is put into the new lib before lib is copied.
 */
public class H2Driver {

    private static final String H2_JAR = "h2.jar";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Path rootDir;
    private final Path newFilesDir;

    public H2Driver(Path rootDir, Path newFilesDir) {
        this.rootDir = rootDir;
        this.newFilesDir = newFilesDir;
    }

    public void handle() throws IOException {
        Path libDir = rootDir.resolve("lib");
        if (!Files.isDirectory(libDir)) {
            logger.info("No H2 driver to keep. {} does not exist.", libDir);
            return;
        }
        try (Stream<Path> libs = Files.list(libDir)) {
            if (libs.map(lib -> lib.getFileName().toString()).noneMatch(name -> name.startsWith("h2") && name.endsWith(".jar"))) {
                logger.info("No H2 driver in {}.", libDir);
                return;
            }
        }
        Optional<Path> newDriver;
        try (Stream<Path> files = Files.walk(newFilesDir.resolve("snow-mirror"))) {
            newDriver = files.filter(file -> H2_JAR.equals(file.getFileName().toString())).findFirst();
        }
        if (newDriver.isEmpty()) {
            logger.warn("The installation uses an H2 driver, but the new files hold no {}.", H2_JAR);
            return;
        }
        Path target = newFilesDir.resolve("lib").resolve(H2_JAR);
        logger.info("Copying H2 driver {} to {}.", newDriver.get(), target);
        Files.createDirectories(target.getParent());
        Files.copy(newDriver.get(), target, StandardCopyOption.REPLACE_EXISTING);
    }
}
