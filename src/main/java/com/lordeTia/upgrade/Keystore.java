/*
 * Copies certificates from one of two keystore files under rootDir into the running JVM's
 * truststore. The two public methods differ only in which file they pass to importToTruststore.
 * That method loads the source, opens the truststore and adds each certificate the truststore does
 * not already hold. It writes the truststore back only when something was added.
 */
package com.lordeTia.upgrade;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the certificates of the installation's keystores to the truststore of the running Java:
 * javax.net.ssl.trustStore if set, else the JDK's cacerts.
 */
public class Keystore {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Path rootDir;

    public Keystore(Path rootDir) {
        this.rootDir = rootDir;
    }

    public void importTrustedCertificates() throws IOException, GeneralSecurityException {
        importToTruststore(rootDir.resolve("lordeTia-https.jks"));
    }

    public void importLordeTiaJksToCacerts() throws IOException, GeneralSecurityException {
        importToTruststore(rootDir.resolve("lordeTia.jks"));
    }

    private void importToTruststore(Path keystorePath) throws IOException, GeneralSecurityException {
        // A missing source keystore is not an error; the method logs and returns without touching
        // the truststore.
        if (!Files.exists(keystorePath)) {
            logger.info("Not importing certificates. {} does not exist.", keystorePath);
            return;
        }
        // Certificates are read without a password: the keystore's integrity is not checked.
        KeyStore keystore = KeyStore.getInstance(keystorePath.toFile(), (char[]) null);
        File truststorePath = new File(System.getProperty("javax.net.ssl.trustStore",
                System.getProperty("java.home") + "/lib/security/cacerts"));
        // Falls back to a default password when javax.net.ssl.trustStorePassword is unset; the
        // same password is used again when storing the file.
        char[] truststorePassword = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore truststore = KeyStore.getInstance(truststorePath, truststorePassword);
        boolean changed = false;
        for (String alias : Collections.list(keystore.aliases())) {
            Certificate certificate = keystore.getCertificate(alias);
            // Skips aliases without a certificate and certificates already present under any
            // alias, so a second run of the same import adds nothing.
            if (certificate == null || truststore.getCertificateAlias(certificate) != null) {
                continue;
            }
            logger.info("Importing certificate '{}' from {} to {}.", alias, keystorePath, truststorePath);
            // The alias gets a prefix, so a source alias web is stored as lordetia-web.
            truststore.setCertificateEntry("lordetia-" + alias, certificate);
            changed = true;
        }
        // A truststore that gained nothing is not rewritten.
        if (changed) {
            try (OutputStream out = Files.newOutputStream(truststorePath.toPath())) {
                truststore.store(out, truststorePassword);
            }
        }
    }
}
