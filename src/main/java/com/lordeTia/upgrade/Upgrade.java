/*
 * Upgrades an existing installation in place from a directory of new files, in one fixed sequence
 * run by main. main first sets the logging system properties, then obtains the shared static
 * logger, checks the arguments and finds the new-files directory. It then runs the TomcatBinary
 * and H2Driver steps, backs up selected files, and deletes or cleans old content. After that it
 * copies in the new files, extracts the war, and patches the XML files and keystores. The backup
 * has to come before the cleaning steps, because readContextName later prefers the backed-up
 * properties file. Failures exit with code 1, a wrong argument count with 2, and a missing
 * new-files directory with 3.
 */
package com.lordeTia.upgrade;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Upgrade {

    /**
     * Null until main assigns it after setting the logging properties; every static and instance
     * method here logs through it, so none of them may run before that point.
     */
    private static Logger logger = null;


    public static void main(String[] args) {
        try {
            // Both properties are set before LoggerFactory is first called, because log4j2 reads
            // its configuration when logging first initializes; getLogPath accepts null or short
            // args, so this can safely come before the argument check.
            System.setProperty("lordeTia.logPath", getLogPath(args));
            System.setProperty("log4j2.configurationFile", "log4j2-upgrade.xml");
            logger = LoggerFactory.getLogger(Upgrade.class);
            logLogo();
            logger.info("Upgrading LordeTia.");
            // Exactly one or two arguments are accepted; exit code 2 marks a usage error, distinct
            // from 1 for a runtime failure and 3 for a missing new-files directory.
            if (args == null || args.length == 0 || args.length > 2) {
                logger.error("Failed to upgrade LordeTia. Incorrect number of parameters");
                logger.info("Expected parameters: 1. Installation directory (mandatory), 2. Directory with new files (optional).");
                System.exit(2);
            }
            String root = args[0];
            logger.info("LordeTia path: {}", root);

            String newFilesDirArg = args.length > 1 ? args[1] : null;
            Path newFilesDir = getNewFilesDir(newFilesDirArg);
            logger.info("Directory with new files: {}", newFilesDir);

            Path rootDirPath = Path.of(root);
            // These paths are built by appending "/..." to root, so root works with or without a
            // trailing separator; Path.of collapses the doubled separator.
            Path serverXmlPath = Path.of(root + "/conf/server.xml");
            Path sslConfigJsonPath = Path.of(root + "/conf/sslConfig.json");
            Path webXmlPath = Path.of(root + "/conf/web.xml");

            TomcatBinary tomcatBinary = new TomcatBinary(rootDirPath);
            Keystore keystore = new Keystore(rootDirPath);
            Upgrade upgrade = new Upgrade();

            // The order matters: deleteOldDirs must remove work and webapps before createEmptyDir
            // runs, because Files.createDirectory throws when the directory already exists.
            tomcatBinary.deleteAndRetryIfNotAccessible();
            H2Driver h2Driver = new H2Driver(rootDirPath, newFilesDir);
            h2Driver.handle();
            upgrade.backupSelectedFiles(rootDirPath);
            upgrade.deleteOldDirs(rootDirPath);
            upgrade.deleteDirectory(Path.of(root + "/snow-mirror-themes"));
            // server.xml, web.xml and sslConfig.json stay in conf because the ServerXml and WebXml
            // steps below patch them in place, and copyFiles never overwrites server.xml or
            // web.xml.
            upgrade.cleanAll(Path.of(root + "/conf"), List.of(serverXmlPath, webXmlPath, sslConfigJsonPath));
            // Keeping snow-mirror/data also keeps the backup directory that backupSelectedFiles
            // has just filled.
            upgrade.cleanAll(Path.of(root + "/snow-mirror"), List.of(
                    Path.of(root + "/snow-mirror/data")
            ));
            // Only regular files directly in root are removed here; subdirectories are handled by
            // the other steps.
            upgrade.cleanFiles(rootDirPath, List.of(
                    "lordeTia.properties",
                    "lordeTia.jks",
                    "lordeTia-https.jks",
                    "uninstall.info"
            ));
            List.of(
                    rootDirPath.resolve("work"),
                    rootDirPath.resolve("webapps")
            ).forEach(upgrade::createEmptyDir);
            upgrade.copyFiles(rootDirPath, newFilesDir);
            upgrade.extractWar(rootDirPath);
            new ServerXml(serverXmlPath, sslConfigJsonPath).upgrade();
            // The main server.xml always goes through upgrade, while the https and http variants
            // go through upgradeConnectorsIfExists.
            new ServerXml(rootDirPath.resolve("conf").resolve("server-https.xml"), sslConfigJsonPath).upgradeConnectorsIfExists();
            new ServerXml(rootDirPath.resolve("conf").resolve("server-http.xml"), sslConfigJsonPath).upgradeConnectorsIfExists();
            new WebXml(webXmlPath).upgrade();
            keystore.importTrustedCertificates();
            keystore.importLordeTiaJksToCacerts();
            logger.info("Upgrade finished.");
        } catch (Exception e) {
            logger.error("Failure.", e);
            System.out.println("Upgrade failed: " + e.getMessage());
            e.printStackTrace();
            System.exit(1);
        } finally {
            try {
                // This runs only when the try block completes normally, because each System.exit
                // call on the other paths halts the JVM without running finally blocks.
                LogManager.shutdown();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * bin and lib are copied in full. In conf and snow-mirror the filters skip the named files at
     * every depth, compared case-insensitively, so the installed server.xml and web.xml survive to
     * be patched in place. Top-level files are copied only when absent, so existing ones such as
     * lordeTia.properties are kept.
     */
    private void copyFiles(Path rootDir, Path newVersionDir) throws IOException {
        copyDir(rootDir, newVersionDir, "bin");
        copyDir(rootDir, newVersionDir, "lib");
        copyDir(rootDir, newVersionDir, "conf", pathname -> !"server.xml".equalsIgnoreCase(pathname.getName()) && !"web.xml".equalsIgnoreCase(pathname.getName()));
        copyDir(rootDir, newVersionDir, "snow-mirror", pathname -> !"snow-mirror-upgrade.jar".equalsIgnoreCase(pathname.getName()) && !"h2.jar".equalsIgnoreCase(pathname.getName()));
        logger.info("Copying files from {} to {}", newVersionDir, rootDir);
        // Files.list is not recursive, and the stream is closed by try-with-resources; an
        // IOException inside the lambda is wrapped in a RuntimeException, which stops the stream
        // and reaches main's catch.
        try(Stream<Path> listStream = Files.list(newVersionDir)) {
            listStream.filter(Files::isRegularFile).forEach(file -> {
                try {
                    Path destPath = rootDir.resolve(file.getFileName());
                    if (!Files.exists(destPath)) {
                        logger.info("Copying {} to {}.", file, destPath);
                        Files.copy(file, destPath);
                    } else {
                        logger.info("Not copying {} to {}: it already exists.", file, destPath);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        logger.info("Finished.");
    }

    /**
     * Unpacks lordeTia.war into webapps/<name>, where the name comes from readContextName; for
     * example a context of /app/ gives webapps/app, and an empty or missing context gives
     * webapps/ROOT.
     */
    private void extractWar(Path rootDir) throws IOException {
        Path warPath = rootDir.resolve("snow-mirror").resolve("webapp").resolve("lordeTia.war");
        if (!Files.exists(warPath)) {
            throw new IOException("War file does not exist: " + warPath);
        }
        Path targetDir = rootDir.resolve("webapps").resolve(readContextName(rootDir)).normalize();
        logger.info("Extracting {} to {}", warPath, targetDir);
        Files.createDirectories(targetDir);
        try(ZipInputStream zis = new ZipInputStream(Files.newInputStream(warPath))) {
            ZipEntry entry;
            while (( entry = zis.getNextEntry()) != null) {
                // Resolving and then normalizing makes an entry such as ../x land outside
                // targetDir, where the startsWith check rejects it; targetDir is normalized too,
                // so both sides are compared in the same form.
                Path entryPath = targetDir.resolve(entry.getName()).normalize();
                if (!entryPath.startsWith(targetDir)) {
                    throw new IOException("Illegal entry in war file: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(entryPath);
                    continue;
                }
                // Parent directories are created for file entries whose directory entries are
                // absent from the archive or come later in it.
                Files.createDirectories(entryPath.getParent());
                // Files.copy reads only the current entry, because ZipInputStream reports end of
                // stream at each entry's boundary; REPLACE_EXISTING lets an entry overwrite a file
                // already at that path.
                Files.copy(zis, entryPath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        logger.info("Finished.");
    }

    /**
     * Prefers the backed-up properties file when present. Only the first lordeTia.context line
     * counts. Lines are matched as raw text, so properties escapes and continuation lines are not
     * interpreted.
     */
    private String readContextName(Path rootDir) throws IOException {
        Path backup = rootDir.resolve("snow-mirror").resolve("data").resolve("backup").resolve("lordeTia.properties");
        Path propertiesPath = Files.exists(backup) ? backup : rootDir.resolve("lordeTia.properties");
        // Stays empty when no properties file exists or no line matches, which ends up as ROOT.
        String context = "";
        if (Files.exists(propertiesPath)) {
            // For example, the line "  lordeTia.context = /app/ " captures "/app/ ", which becomes
            // "/app/" after trim.
            Pattern pattern = Pattern.compile("^\\s*lordeTia\\.context\\s*=\\s*(.*)$");
            for (String line : Files.readAllLines(propertiesPath)) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    context = matcher.group(1).trim();
                    break;
                }
            }
        }
        // Leading and trailing slashes are stripped, so "/app/" becomes "app", and a value of only
        // slashes becomes empty and maps to ROOT.
        context = context.replaceAll("^/+", "").replaceAll("/+$", "");
        String name = context.isEmpty() ? "ROOT" : context;
        logger.info("Context directory name: {} (read from {})", name, propertiesPath);
        return name;
    }

    private void copyDir(Path rootDir, Path newVersionDir, String dir) throws IOException {
        File srcDir = newVersionDir.resolve(dir).toFile();
        File destDir = rootDir.resolve(dir).toFile();
        logger.info("Copying {} to {}", srcDir.getAbsolutePath(), destDir.getAbsolutePath());
        // FileUtils.copyDirectory merges into destDir, creating it if needed and overwriting
        // same-named files; bin and lib were deleted earlier, so they end up with only the new
        // content.
        FileUtils.copyDirectory(srcDir, destDir);
        logger.info("Finished.");
    }

    private void copyDir(Path rootDir, Path newVersionDir, String dir, FileFilter filter) throws IOException {
        FileUtils.copyDirectory(newVersionDir.resolve(dir).toFile(),
                rootDir.resolve(dir).toFile(),
                filter);
    }

    /**
     * Copies server.xml, web.xml and lordeTia.properties into snow-mirror/data/backup, which
     * survives the later cleanAll of snow-mirror.
     */
    private void backupSelectedFiles(Path rootDir) throws IOException {
        Path backupDirPath = rootDir.resolve("snow-mirror").resolve("data").resolve("backup");
        Path backupServerXml = backupDirPath.resolve("server.xml");
        Path backupWebXml = backupDirPath.resolve("web.xml");
        FileUtils.forceMkdir(backupDirPath.toFile());
        Map<Path, Path> map = Map.of(
                rootDir.resolve("conf").resolve("server.xml"), backupServerXml,
                rootDir.resolve("conf").resolve("web.xml"), backupWebXml,
                rootDir.resolve("lordeTia.properties"), backupDirPath.resolve("lordeTia.properties")
        );
        for(Map.Entry<Path, Path> e : map.entrySet()) {
            // The old backup is deleted first for two reasons: Files.copy without options fails on
            // an existing target, and a source that is now missing should leave no stale backup
            // for readContextName to prefer.
            Files.deleteIfExists(e.getValue());
            if(!Files.exists(e.getKey())) {
                logger.info("Not backing up {}. It does not exist.", e.getKey());
                continue;
            }
            Files.copy(e.getKey(), e.getValue());
        }
    }

    private void deleteOldDirs(Path rootDir) {
        deleteDirectory(rootDir.resolve("bin"));
        deleteDirectory(rootDir.resolve("lib"));
        deleteDirectory(rootDir.resolve("license"));
        deleteDirectory(rootDir.resolve("work"));
        deleteDirectory(rootDir.resolve("webapps"));
    }

    private void createEmptyDir(Path dir) {
        try {
            logger.info("Creating directory: {}", dir);
            Files.createDirectory(dir);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void deleteDirectory(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        logger.info("Deleting directory: {}", dir);
        // Sorting in reverse puts each child before its parent, so directories are already empty
        // when deleted; a walk of a, a/b, a/b/c is deleted as a/b/c, a/b, a.
        try (Stream<Path> pathStream = Files.walk(dir)) {
            pathStream
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .forEach(File::delete);
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete a directory: " + dir, e);
        }
        logger.info("Finished.");
    }

    private void cleanAll(Path dir, List<Path> exceptions) {
        try {
            // Copied because callers pass immutable List.of lists, and the loop below removes
            // entries through the iterator.
            List<Path> mutableExceptions = new ArrayList<>(exceptions);
            logger.info("Deleting all directories and files from '{}' except for: {}", dir, mutableExceptions.stream().map(Path::toString).collect(Collectors.joining(", ")));
            Iterator<Path> exceptionsIterator = mutableExceptions.iterator();
            while(exceptionsIterator.hasNext()) {
                Path exceptionPath = exceptionsIterator.next();
                // Exception paths that do not exist are dropped, so FilesAndDirsDeletingVisitor
                // receives only existing ones.
                if(!Files.exists(exceptionPath)) {
                    logger.info("Skipping non-existing exception path: {}", exceptionPath);
                    exceptionsIterator.remove();
                }
            }
            // A missing dir is logged and treated as nothing to clean, not as an error.
            if(Files.exists(dir)) {
                Files.walkFileTree(dir, new FilesAndDirsDeletingVisitor(dir, mutableExceptions));
            } else {
                logger.info("Directory does not exists: {}", dir);
            }
            logger.info("Finished.");
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete a directory: " + dir, e);
        }
    }

    private void cleanFiles(Path dir, List<String> exceptions) {
        try {
            logger.info("Deleting all files from '{}' except for: {}", dir, String.join(", ", exceptions));
            // Exception names are resolved against dir; for example "uninstall.info" becomes
            // dir/uninstall.info.
            List<Path> exceptionPaths = exceptions.stream().map(it -> Path.of(dir + "/" + it)).collect(Collectors.toList());
            try(Stream<Path> stream = Files.list(dir)) {
                stream
                        .filter(Files::isRegularFile)
                        .filter(path -> {
                            try {
                                for(Path exceptionPath : exceptionPaths) {
                                    // isSameFile matches the same file under different path
                                    // spellings; the exists check comes first because isSameFile
                                    // throws for unequal paths when a file is missing.
                                    if (Files.exists(exceptionPath) && Files.isSameFile(path, exceptionPath)) {
                                        return false;
                                    }
                                }
                            } catch (IOException e) {
                                // Wrapped because the filter lambda cannot throw a checked
                                // exception; main's catch then reports it.
                                throw new RuntimeException("Failed to clean files in directory: " + dir, e);
                            }
                            return true;
                        })
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        });
            }
            logger.info("Finished.");
        } catch (IOException e) {
            throw new RuntimeException("Failed to delete a directory: " + dir, e);
        }
    }

    public static void logLogo() {
        logger.info("{}", "\n\n" +
                "   _____                              __  __   _                                        \n" +
                "  / ____|                            |  \\/  | (_)                                      \n" +
                " | (___    _ __     ___   __      __ | \\  / |  _   _ __   _ __    ___    _ __          \n" +
                "  \\___ \\  | '_ \\   / _ \\  \\ \\ /\\ / / | |\\/| | | | | '__| | '__|  / _ \\  | '__| \n" +
                "  ____) | | | | | | (_) |  \\ V  V /  | |  | | | | | |    | |    | (_) | | |            \n" +
                " |_____/  |_| |_|  \\___/    \\_/\\_/   |_|  |_| |_| |_|    |_|     \\___/  |_|         \n" +
                " ______________________________________________________________________________         \n" +
                "              LordeTia - Data Replication Tool for ServiceNow                         \n" +
                " ______________________________________________________________________________         \n");
    }

    private static String getLogPath(String[] args) {
        // For the argument /opt/app, or C:\app\ which keeps its backslash, the result is that
        // directory followed by logs/upgrade-tool.log.
        String path = args != null && args.length >= 1 ? args[0] : "";
        if (!path.endsWith("/") && !path.endsWith("\\")) {
            path += "/";
        }
        path += "logs/upgrade-tool.log";
        return path;
    }

    /**
     * The chosen directory must contain lordeTia.properties, otherwise the process exits with
     * code 3. Example default: a jar at /tmp/new/a/b/snow-mirror-upgrade.jar gives /tmp/new.
     */
    private static Path getNewFilesDir(String newFilesDirArg) throws IOException {
        Path newFilesDirPath;
        if (newFilesDirArg != null) {
            newFilesDirPath = Path.of(newFilesDirArg);
        } else {
            // Walk up three levels from this jar to reach the directory with new files
            Path thisFilePath = getThisFilePath();
            Path upgradeDirPath = getParent(thisFilePath);
            Path lordeTiaDirPath = getParent(upgradeDirPath);
            newFilesDirPath = getParent(lordeTiaDirPath);
        }
        Path lordeTiaProperties = newFilesDirPath.resolve("lordeTia.properties");
        // Logs the absolute path of the properties file that is about to be checked, so a failed
        // lookup shows where it looked.
        logger.info(lordeTiaProperties.toAbsolutePath().toString());
        if (!Files.exists(lordeTiaProperties)) {
            logger.info("Failed to find a directory with new files.");
            System.exit(3);
        }
        return newFilesDirPath;
    }

    /**
     * Throws instead of returning a missing or null parent, so a jar placed too close to the
     * filesystem root fails the three-level walk, reaches main's catch and exits with 1.
     */
    public static Path getParent(Path path) {
        Path parent = path.getParent();
        checkPathExists(parent);
        return parent;
    }

    private static void checkPathExists(Path path) {
        if (path == null || !Files.exists(path)) {
            throw new RuntimeException("Failed to find a directory with new files.");
        }
    }

    private static Path getThisFilePath() {
        // The code source location is the jar or classes directory that this class was loaded
        // from.
        String path = Upgrade.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            // The code-source URL path is percent-encoded; for example, a space appears as %20. A '+'
            // stays a plus sign. If decoding fails, the raw path is used.
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        File jarFile = new File(path);
        String absolutePath = jarFile.getAbsolutePath();
        logger.info("This file path: {}", absolutePath);
        return Path.of(absolutePath);
    }
}
