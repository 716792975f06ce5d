/*
 * Deletes every entry in rootDir/bin whose name starts with tomcat, retrying each one a fixed
 * number of times with a pause between tries. The names are collected first and then deleted one
 * by one. The first entry that still fails after its last try aborts the loop with an IOException,
 * leaving any later entries in place.
 */
package com.lordeTia.upgrade;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes the Tomcat binaries in bin (tomcat10.exe, tomcat-juli.jar, ...), which a running Tomcat
 * holds open on Windows, so that the upgrade stops before anything else is touched.
 */
public class TomcatBinary {

    /**
     * With 5 attempts and a 1000 ms pause, one stubborn file costs about 4 seconds of sleeping
     * before the error is thrown.
     */
    private static final int ATTEMPTS = 5;
    private static final long PAUSE_MILLIS = 1000L;

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Path binDir;

    public TomcatBinary(Path rootDir) {
        this.binDir = rootDir.resolve("bin");
    }

    public void deleteAndRetryIfNotAccessible() throws IOException, InterruptedException {
        if (!Files.isDirectory(binDir)) {
            logger.info("Not deleting Tomcat binaries. {} does not exist.", binDir);
            return;
        }
        List<Path> binaries;
        try (Stream<Path> files = Files.list(binDir)) {
            // The prefix test is case-sensitive, and the listing stream is closed before any
            // deletion starts.
            binaries = files.filter(file -> file.getFileName().toString().startsWith("tomcat")).collect(Collectors.toList());
        }
        for (Path binary : binaries) {
            for (int attempt = 1; ; attempt++) {
                try {
                    logger.info("Deleting Tomcat binary: {}", binary);
                    // deleteIfExists treats a file that vanished in the meantime as success.
                    Files.deleteIfExists(binary);
                    break;
                } catch (IOException e) {
                    if (attempt == ATTEMPTS) {
                        throw new IOException("Failed to delete " + binary + ". Is Tomcat still running?", e);
                    }
                    logger.warn("Failed to delete {} (attempt {} of {}). Retrying.", binary, attempt, ATTEMPTS);
                    // An interrupt during the pause propagates as InterruptedException and stops
                    // the deletion.
                    Thread.sleep(PAUSE_MILLIS);
                }
            }
        }
    }
}
