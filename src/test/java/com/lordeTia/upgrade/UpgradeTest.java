/*
 * Runs the Upgrade main class in a child JVM against a fake installation built in a temporary
 * folder, then checks the file tree, the exit code and the truststore the child was given.
 * installation builds the old layout with a JKS keystore, newFiles builds the new distribution
 * with a small war, and emptyTruststore makes a PKCS12 store passed to the child through
 * javax.net.ssl.trustStore. The exit codes checked are 0 for success, 2 for no arguments, 3 for an
 * empty new-files folder and 1 for a Tomcat binary that can't be deleted. Child output is appended
 * to target/upgrade-test-output.log.
 */
package com.lordeTia.upgrade;

import static com.lordeTia.upgrade.ConfigurationFilesTest.copyResource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeTest {

    /**
     * Taken from java.home, so the child JVM and keytool come from the same runtime that runs the
     * tests.
     */
    private static final String JAVA_BIN = System.getProperty("java.home") + "/bin/";

    @TempDir
    Path dir;

    @Test
    void upgradesInstallationInPlace() throws Exception {
        final Path root = installation();
        final Path newFiles = newFiles();
        final Path truststore = emptyTruststore();

        assertEquals(0, upgrade(truststore, root.toString(), newFiles.toString()));

        // Each configuration file the upgrade rewrites or keeps must have a copy in the backup
        // folder.
        for (final String backup : List.of("server.xml", "web.xml", "lordeTia.properties")) {
            assertTrue(Files.exists(root.resolve("snow-mirror/data/backup").resolve(backup)), backup);
        }
        assertEquals("new", Files.readString(root.resolve("bin/startup.sh")));
        // tomcat10.exe isn't among the new files, so the old binary must be deleted, not just left
        // in place.
        assertFalse(Files.exists(root.resolve("bin/tomcat10.exe")));
        // The old jars are gone. h2.jar exists only under snow-mirror/upgrade in the new files,
        // and that copy is gone afterwards.
        assertEquals(List.of("h2.jar", "new.jar"), list(root.resolve("lib")));
        assertEquals(List.of("logging.properties", "server.xml", "sslConfig.json", "web.xml"), list(root.resolve("conf")));
        assertEquals("new", Files.readString(root.resolve("conf/logging.properties")));
        // The old server.xml was upgraded in place rather than overwritten by the new file, whose
        // content is just "new".
        assertTrue(Files.readString(root.resolve("conf/server.xml")).contains("<SSLHostConfig"));
        assertTrue(Files.readString(root.resolve("conf/web.xml")).contains("version=\"3.1\""));
        assertEquals("data", Files.readString(root.resolve("snow-mirror/data/db.txt")));
        assertTrue(Files.exists(root.resolve("snow-mirror/webapp/lordeTia.war")));
        assertFalse(Files.exists(root.resolve("snow-mirror/old.txt")));
        assertFalse(Files.exists(root.resolve("snow-mirror/upgrade/h2.jar")));
        assertFalse(Files.exists(root.resolve("snow-mirror/upgrade/snow-mirror-upgrade.jar")));
        assertFalse(Files.exists(root.resolve("snow-mirror-themes")));
        assertFalse(Files.exists(root.resolve("license")));
        // The work folder is emptied but kept, and webapps holds only "mirror", the context kept
        // in lordeTia.properties, unpacked from the war built in newFiles.
        assertEquals(List.of(), list(root.resolve("work")));
        assertEquals(List.of("mirror"), list(root.resolve("webapps")));
        assertEquals("<html/>", Files.readString(root.resolve("webapps/mirror/index.html")));
        // The installed properties win over the new file's context "/".
        assertEquals("lordeTia.context=/mirror/\n", Files.readString(root.resolve("lordeTia.properties")));
        assertTrue(Files.exists(root.resolve("uninstall.info")));
        // other.txt is removed only by a finished upgrade. The failing tests check that it is
        // still there.
        assertFalse(Files.exists(root.resolve("other.txt")));
        assertTrue(Files.readString(root.resolve("logs/upgrade-tool.log")).contains("Upgrade finished."));
        // One entry is expected, coming from the single keystore that installation creates.
        assertEquals(1, KeyStore.getInstance(truststore.toFile(), "changeit".toCharArray()).size());
    }

    @Test
    void exitCodesForWrongArgumentsAndMissingNewFiles() throws Exception {
        // No arguments at all.
        assertEquals(2, upgrade(emptyTruststore()));
        final Path root = installation();
        // An empty new-files folder gives 3, and the installation is left as it was.
        assertEquals(3, upgrade(emptyTruststore(), root.toString(), Files.createDirectories(dir.resolve("empty")).toString()));
        assertTrue(Files.exists(root.resolve("other.txt")));
    }

    @Test
    void tomcatBinaryThatCannotBeDeletedStopsTheUpgradeBeforeAnythingIsTouched() throws Exception {
        final Path root = installation();
        // A non-empty folder stands for a binary that a running Tomcat holds open.
        write(root, "bin/tomcat9.exe/held", "");

        // Exit code 1, and the asserts below show that no file was backed up, removed or replaced.
        assertEquals(1, upgrade(emptyTruststore(), root.toString(), newFiles().toString()));

        assertTrue(Files.exists(root.resolve("bin/tomcat9.exe/held")));
        assertEquals(List.of("h2-1.4.200.jar", "old.jar"), list(root.resolve("lib")));
        assertFalse(Files.exists(root.resolve("snow-mirror/data/backup")));
        assertTrue(Files.exists(root.resolve("other.txt")));
    }

    @Test
    void keystoreAddsTheCertificatesOfBothKeystoresToTheTruststoreOnce() throws Exception {
        keystore(dir.resolve("lordeTia.jks"), "app");
        keystore(dir.resolve("lordeTia-https.jks"), "https");
        final Path truststore = emptyTruststore();
        // Keystore is given the truststore through this system property. Clearing it in finally
        // keeps it from reaching other tests in the same JVM.
        System.setProperty("javax.net.ssl.trustStore", truststore.toString());
        try {
            final Keystore keystore = new Keystore(dir);
            // A second round of both imports must add nothing, so the count stays at 2, one entry
            // per keystore.
            for (int run = 0; run < 2; run++) {
                keystore.importTrustedCertificates();
                keystore.importLordeTiaJksToCacerts();
            }
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
        }
        assertEquals(2, KeyStore.getInstance(truststore.toFile(), "changeit".toCharArray()).size());
    }

    private Path installation() throws Exception {
        final Path root = dir.resolve("installation");
        write(root, "bin/startup.sh", "old");
        write(root, "bin/tomcat10.exe", "old");
        write(root, "lib/h2-1.4.200.jar", "old");
        write(root, "lib/old.jar", "old");
        copyResource("server.xml", root.resolve("conf/server.xml"));
        copyResource("web.xml", root.resolve("conf/web.xml"));
        copyResource("sslConfig.json", root.resolve("conf/sslConfig.json"));
        write(root, "conf/logging.properties", "old");
        write(root, "snow-mirror/data/db.txt", "data");
        write(root, "snow-mirror/old.txt", "old");
        write(root, "snow-mirror-themes/theme.css", "old");
        write(root, "webapps/ROOT/index.html", "old");
        write(root, "work/Catalina/cache", "old");
        write(root, "license/license.txt", "old");
        write(root, "lordeTia.properties", "lordeTia.context=/mirror/\n");
        write(root, "uninstall.info", "old");
        write(root, "other.txt", "old");
        keystore(root.resolve("lordeTia.jks"), "lordetia");
        return root;
    }

    private Path newFiles() throws Exception {
        final Path newFiles = dir.resolve("new");
        write(newFiles, "lordeTia.properties", "lordeTia.context=/\n");
        write(newFiles, "bin/startup.sh", "new");
        write(newFiles, "lib/new.jar", "new");
        write(newFiles, "conf/logging.properties", "new");
        write(newFiles, "conf/server.xml", "new");
        write(newFiles, "snow-mirror/upgrade/snow-mirror-upgrade.jar", "new");
        write(newFiles, "snow-mirror/upgrade/h2.jar", "new");
        Files.createDirectories(newFiles.resolve("snow-mirror/webapp"));
        // The war's single index.html is what the upgrade test expects to find unpacked under
        // webapps/mirror.
        try (ZipOutputStream war = new ZipOutputStream(Files.newOutputStream(newFiles.resolve("snow-mirror/webapp/lordeTia.war")))) {
            war.putNextEntry(new ZipEntry("index.html"));
            war.write("<html/>".getBytes());
        }
        return newFiles;
    }

    private Path emptyTruststore() throws Exception {
        // A temp file gets a unique name, so one test can create several truststores, as the
        // exit-code test does.
        final Path truststore = Files.createTempFile(dir, "truststore", ".p12");
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty store, which KeyStore requires before store can
        // be called.
        keyStore.load(null, null);
        try (OutputStream out = Files.newOutputStream(truststore)) {
            // "changeit" is the password the assertions use to open the truststore again.
            keyStore.store(out, "changeit".toCharArray());
        }
        return truststore;
    }

    private static void keystore(final Path file, final String alias) throws Exception {
        run(JAVA_BIN + "keytool", "-genkeypair", "-keystore", file.toString(), "-storetype", "JKS", "-storepass", "secret",
                "-keypass", "secret", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias);
    }

    private static int upgrade(final Path truststore, final String... args) throws Exception {
        // The child gets the test class path so it can load Upgrade and its dependencies.
        final List<String> command = new ArrayList<>(List.of(JAVA_BIN + "java", "-Djavax.net.ssl.trustStore=" + truststore,
                "-cp", System.getProperty("java.class.path"), Upgrade.class.getName()));
        command.addAll(List.of(args));
        return run(command.toArray(new String[0]));
    }

    private static int run(final String... command) throws Exception {
        final Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/upgrade-test-output.log"))).start();
        // waitFor returns false after 60 seconds. Asserting first keeps exitValue from being
        // called on a process that is still running, where it would throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    private static void write(final Path root, final String file, final String content) throws Exception {
        Files.createDirectories(root.resolve(file).getParent());
        Files.writeString(root.resolve(file), content);
    }

    private static List<String> list(final Path folder) throws Exception {
        try (var files = Files.list(folder)) {
            // Sorted so the lists can be compared with equals whatever order the file system
            // returns.
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }
}
