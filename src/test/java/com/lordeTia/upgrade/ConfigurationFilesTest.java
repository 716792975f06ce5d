/*
 * Checks the server.xml and web.xml rewriters against fixture files copied from the /upgrade test
 * resources into a fresh temporary folder for each test. Each test runs a rewrite and then asserts
 * on substrings, and on their order, in the written text. The full server.xml upgrade is run a
 * second time to show that a second pass leaves the file unchanged.
 */
package com.lordeTia.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationFilesTest {

    @TempDir
    Path dir;

    /**
     * Also used by UpgradeTest to build installations. The target must not exist yet, because
     * Files.copy without options refuses to overwrite.
     */
    static Path copyResource(final String name, final Path target) throws Exception {
        Files.createDirectories(target.getParent());
        try (var in = ConfigurationFilesTest.class.getResourceAsStream("/upgrade/" + name)) {
            Files.copy(in, target);
        }
        return target;
    }

    @Test
    void serverXmlUpgradeMovesTomcat8ConfigurationToTomcat10OnlyOnce() throws Exception {
        final Path serverXml = copyResource("server.xml", dir.resolve("server.xml"));
        final ServerXml upgrade = new ServerXml(serverXml, copyResource("sslConfig.json", dir.resolve("sslConfig.json")));
        upgrade.upgrade();
        final String content = Files.readString(serverXml);

        assertTrue(content.contains("<!--Listener className=\"org.apache.catalina.core.JasperListener\" /-->"));
        // The error report valve must end up before the closing Host tag, that is, inside the
        // host.
        assertTrue(content.indexOf("ErrorReportValve") < content.indexOf("</Host>"));
        assertTrue(content.contains("<SSLHostConfig hostname=\"_default_\" sslProtocol=\"TLS\" protocols=\"TLSv1.2,TLSv1.3\">"));
        assertTrue(content.contains("<Certificate certificateKeystoreFile=\"C:\\lordeTia\\lordeTia-https.jks\" "
                + "certificateKeystorePassword=\"pa$$word\"/>"));
        assertTrue(content.contains("</Connector>"));
        assertTrue(content.contains("ciphers=\"TLS_AES_256_GCM_SHA384\""));
        // The old keystorePass attribute must be gone, with its password now carried by the
        // Certificate element.
        assertFalse(content.contains("keystorePass="));
        assertTrue(content.indexOf("RemoteIpValve") < content.indexOf("AccessLogValve"));
        // Two connectors get the attribute, once each.
        assertEquals(2, countMaxParameterCount(content));
        assertTrue(content.contains("<!-- <Connector port=\"8009\" protocol=\"AJP/1.3\" redirectPort=\"8443\" /> -->"));

        upgrade.upgrade();
        // Running the upgrade again must give the exact same text, so each step must detect that
        // it has already run.
        assertEquals(content, Files.readString(serverXml));
    }

    @Test
    void upgradeConnectorsIfExistsOnlyAddsMaxParameterCount() throws Exception {
        final Path serverXml = copyResource("server.xml", dir.resolve("server-http.xml"));
        final String before = Files.readString(serverXml);
        // The sslConfig.json path given here is never created in this test.
        new ServerXml(serverXml, dir.resolve("sslConfig.json")).upgradeConnectorsIfExists();
        final String content = Files.readString(serverXml);
        assertEquals(2, countMaxParameterCount(content));
        // Removing the added attribute in both forms, on its own indented line and inline, must
        // give back the original text, so nothing else was changed.
        assertEquals(before, content.replace("\n               maxParameterCount=\"10000\"", "")
                .replace(" maxParameterCount=\"10000\"", ""));

        final Path missing = dir.resolve("server-https.xml");
        new ServerXml(missing, dir.resolve("sslConfig.json")).upgradeConnectorsIfExists();
        // For a missing file the call must do nothing, and in particular must not create the file.
        assertFalse(Files.exists(missing));
    }

    @Test
    void webXmlUpgradeWritesUtf8HeaderAndServlet31WebApp() throws Exception {
        // The file is stored in ISO-8859-1, as its header declares.
        final Path webXml = copyResource("web.xml", dir.resolve("web.xml"));
        new WebXml(webXml).upgrade();
        final String content = Files.readString(webXml);
        // readString decodes UTF-8, so the é in the comment only matches if the rewrite turned the
        // ISO-8859-1 bytes into UTF-8 as well as changing the header.
        assertTrue(content.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- Caf\u00e9 -->"));
        assertTrue(content.contains("web-app_3_1.xsd\"\n version=\"3.1\">\n  <session-config>"));
        assertFalse(content.contains("version=\"2.5\""));
    }

    private static int countMaxParameterCount(final String content) {
        // The limit -1 keeps trailing empty strings, so a match at the very end still counts. For
        // example, "a X b X" splits into "a ", " b " and "", which is 3 pieces, minus 1 gives 2.
        return content.split("maxParameterCount=\"10000\"", -1).length - 1;
    }
}
