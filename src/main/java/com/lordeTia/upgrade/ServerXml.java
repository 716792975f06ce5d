/*
 * Rewrites a Tomcat server.xml file in place through a chain of text transformations. Each
 * transformation takes the whole file as a String and returns a possibly changed String. upgrade()
 * runs the full chain and upgradeConnectorsIfExists() runs only the Connector step; both read and
 * write UTF-8, write only when the text changed, and log failures instead of throwing. Regular
 * expressions and plain replacement do the edits, and extractParameter and removeParam each act on
 * the last occurrence of an attribute anywhere in the file.
 */
package com.lordeTia.upgrade;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public class ServerXml {
    private final Path path;
    private final Path sslConfigJsonPath;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public ServerXml(Path path, Path sslConfigJsonPath) {
        this.path = path;
        this.sslConfigJsonPath = sslConfigJsonPath;
    }

    /**
     * Order matters. upgradeSslConfiguration looks up the "protocols" value only after
     * sslEnabledProtocols is gone, and fixAccessLogValveIndent re-spaces what addRemoteIpValve
     * leaves. Exceptions are logged, not thrown, and a failure before the write leaves the file
     * untouched.
     */
    public void upgrade() {
        try {
            logger.info("Updating server.xml.");
            var content = Files.readString(path, StandardCharsets.UTF_8);

            var newContent = commentJasperListener(content);
            newContent = addErrorReportValve(newContent);
            newContent = upgradeHttpsToTomcat10(newContent);
            newContent = upgradeSslConfiguration(newContent, sslConfigJsonPath);
            newContent = addRemoteIpValve(newContent);
            newContent = fixAccessLogValveIndent(newContent);
            newContent = addMaxParameterCount(newContent);

            if (!Objects.equals(content, newContent)) {
                Files.writeString(path, newContent, StandardCharsets.UTF_8);
            }

            logger.info("Finished updating server.xml.");
        } catch (Exception e) {
            logger.warn("Failed to upgrade server.xml", e);
        }
    }

    public void upgradeConnectorsIfExists() {
        // Here a missing file is expected, so it is logged at info level instead of failing the
        // read.
        if (!Files.exists(path)) {
            logger.info("Not updating {}. It does not exist.", path);
            return;
        }

        try {
            logger.info("Updating {}.", path);
            var content = Files.readString(path, StandardCharsets.UTF_8);
            var newContent = addMaxParameterCount(content);

            if (!Objects.equals(content, newContent)) {
                Files.writeString(path, newContent, StandardCharsets.UTF_8);
            }

            logger.info("Finished updating {}.", path);
        } catch (Exception e) {
            logger.warn("Failed to upgrade {}", path, e);
        }
    }

    public String addMaxParameterCount(String content) {
        logger.info("Adding maxParameterCount to Connector elements.");

        // The comment alternative comes first, so a Connector inside <!-- --> is consumed whole
        // with group 1 unset and kept as is. The lookahead rejects names like <ConnectorX, and
        // quoted values may contain '>'. The lazy attribute run leaves trailing whitespace to
        // group 2, so the new attribute follows the last one.
        var pattern = Pattern.compile("<!--.*?-->|(<Connector(?=[\\s/>])(?:[^>\"']|\"[^\"]*\"|'[^']*')*?)(\\s*/?>)", Pattern.DOTALL);
        return pattern.matcher(content).replaceAll(result -> {
            var connector = result.group(1);
            if (connector == null || connector.contains("maxParameterCount")) {
                return Matcher.quoteReplacement(result.group());
            }

            // Example: <Connector port="8080"/> becomes <Connector port="8080"
            // maxParameterCount="10000"/>. quoteReplacement keeps any $ or backslash already in
            // the tag literal.
            return Matcher.quoteReplacement(connector + attributeSeparator(connector) + "maxParameterCount=\"10000\"" + result.group(2));
        });
    }

    /**
     * Uses a space for a one-line tag. Otherwise it returns a line break plus the last line's
     * indentation, using CRLF if the tag already has one. For "<Connector port=\"80\"\n
     * protocol=\"HTTP/1.1\"" it returns "\n" and two spaces.
     */
    private String attributeSeparator(String element) {
        var lineBreak = element.lastIndexOf('\n');
        if (lineBreak < 0) {
            return " ";
        }

        var lastLine = element.substring(lineBreak + 1);
        var indent = lastLine.substring(0, lastLine.length() - lastLine.stripLeading().length());
        return (element.contains("\r\n") ? "\r\n" : "\n") + indent;
    }

    public String addErrorReportValve(String content) {
        logger.info("Adding ErrorReportValve");

        if (content.contains("ErrorReportValve")) {
            logger.info("Finished. ErrorReportValve already present.");
            return content;
        }

        // Only the first </Host> gets the valve, just before it. Any "ErrorReportValve" text, even
        // in a comment, skips the step. With no </Host> the content is unchanged.
        var newContent = content.replaceFirst("</Host>", "<Valve className=\"org.apache.catalina.valves.ErrorReportValve\" showReport=\"false\" showServerInfo=\"false\" errorCode.404=\"webapps/lordeTia/WEB-INF/pages/404.html\"/></Host>");
        logger.info("Finished.");

        return newContent;
    }

    public String commentJasperListener(String content) {
        logger.info("Commenting out JasperListener.");

        var jasperListener = "<Listener className=\"org.apache.catalina.core.JasperListener\" />";
        var jasperListenerCommented = "<!--Listener className=\"org.apache.catalina.core.JasperListener\" /-->";
        // Only the first occurrence is rewritten, by turning < into <!-- and /> into /--> so the
        // element becomes a comment.
        var newContent = content.replaceFirst(jasperListener, jasperListenerCommented);

        if (Objects.equals(content, newContent)) {
            logger.info("Finished. Nothing to do - JasperListener not present or already commented out.");
        } else {
            logger.info("Finished.");
        }

        return newContent;
    }

    public String upgradeHttpsToTomcat10(String content) {
        // matches() with a greedy leading .* selects the last self-closing Connector that mentions
        // https and has a quote before />. A converted Connector no longer ends in />, so a second
        // run leaves it alone.
        var connectorMatcher = Pattern.compile("(.*<Connector[^>]+https[^>]+)(\"\\s*)(/>)(.*)", Pattern.DOTALL);
        var matcher = connectorMatcher.matcher(content);

        if (!matcher.matches()) {
            return content;
        }

        // These values are read before removal. Each is the last occurrence in the whole file, or
        // "" if absent.
        var sslEnabledProtocolsValue = extractParameter("sslEnabledProtocols", content);
        var keystoreFileValue = extractParameter("keystoreFile", content);
        var keystorePassValue = extractParameter("keystorePass", content);

        var newContent = content;
        newContent = removeParam("clientAuth", newContent);
        newContent = removeParam("sslProtocol", newContent);
        newContent = removeParam("sslEnabledProtocols", newContent);
        newContent = removeParam("keystoreFile", newContent);
        newContent = removeParam("keystorePass", newContent);

        matcher = connectorMatcher.matcher(newContent);
        while (matcher.find()) {
            // The match starts at offset 0, so this finds the first <Connector in the file, and
            // the indentation comes from that line.
            var connectorStart = newContent.indexOf("<Connector", matcher.start());
            // Address of next line starts after "\n" char
            var lineStart = newContent.lastIndexOf('\n', connectorStart);
            if (lineStart < 0) {
                lineStart = 0;
            }
            var connectorLine = newContent.substring(lineStart + 1, connectorStart);
            // Keeps only the spaces and tabs before <Connector: "    <Connector" gives an indent
            // of four spaces and an innerIndent of eight.
            var indent = connectorLine.replaceAll("[^ \\t]", "");
            var innerIndent = indent + "    ";

            // Groups 2 and 3 are dropped, so the quote is restored here and the self-closing tag
            // becomes an open tag wrapping SSLHostConfig.
            var replacement = "\">\n\n";
            replacement += innerIndent + "<SSLHostConfig hostname=\"_default_\" sslProtocol=\"TLS\" protocols=\"" + sanitizeReplacement(sslEnabledProtocolsValue) + "\">\n";
            replacement += innerIndent + "    <Certificate certificateKeystoreFile=\"" + sanitizeReplacement(keystoreFileValue) + "\" certificateKeystorePassword=\"" + sanitizeReplacement(keystorePassValue) + "\"/>\n";
            replacement += innerIndent + "</SSLHostConfig>\n\n\n";
            replacement += indent + "</Connector>";

            // Values pass through sanitizeReplacement so a '$' in a password isn't read as a group
            // reference, nor a backslash in a Windows path as an escape.
            newContent = matcher.replaceFirst("$1" + replacement + "$4");
        }

        return newContent;
    }

    public String upgradeSslConfiguration(String content, Path sslConfigJsonPath) {
        logger.info("Updating SSL protocols and ciphers");

        var newContent = content;
        JsonNode sslConfigJson;

        try {
            var jsonMapper = JsonMapper.builder().build();
            sslConfigJson = jsonMapper.readTree(sslConfigJsonPath.toFile());
        } catch (Exception e) {
            logger.warn("Failed to update TLS protocols and ciphers!", e);
            return newContent;
        }

        var placeholders = new HashMap<String, String>();
        // Maps the file's current values to the JSON ones. If a JSON key is missing, get returns
        // null and asString throws outside the try, so upgrade() logs the failure and writes
        // nothing. If both current values are equal, the ciphers put wins.
        placeholders.put(extractParameter("protocols", newContent), sslConfigJson.get("sslProtocols").asString());
        placeholders.put(extractParameter("ciphers", newContent), sslConfigJson.get("ciphers").asString());

        for (var entry: placeholders.entrySet()) {
            // A missing attribute yields an empty key, which is skipped. replace swaps every
            // literal occurrence in the file: with protocols="TLSv1.2" and JSON "TLSv1.2+TLSv1.3",
            // every "TLSv1.2" anywhere changes.
            if (entry.getKey() != null && !"".equals(entry.getValue()) && !entry.getKey().isBlank()) {
                newContent = newContent.replace(entry.getKey(), entry.getValue());
            }
        }

        return newContent;
    }

    public String addRemoteIpValve(String content) {
        logger.info("Adding RemoteIpValve.");

        if (content == null || content.contains("org.apache.catalina.valves.RemoteIpValve")) {
            return content;
        }

        // Group 0 runs from the indentation before the first AccessLogValve to the end of the
        // file. Group 1 holds that indentation so the new valve lines up.
        var accessLogPattern = Pattern.compile("([ \\t]*)<Valve className=\"org.apache.catalina.valves.AccessLogValve\".*", Pattern.DOTALL);
        var matcher = accessLogPattern.matcher(content);

        if (!matcher.find()) {
            logger.info("Not adding RemoteIpValve. Failed to find a position where to add it.");
            return content;
        }

        String indent = matcher.group(1);
        // fixAccessLogValveIndent later consumes these two separators and adds its own.
        String remoteIpValveLine = indent + "<Valve className=\"org.apache.catalina.valves.RemoteIpValve\" hostHeader=\"X-Forwarded-Host\" portHeader=\"X-Forwarded-Port\"/>" + System.lineSeparator() + System.lineSeparator();
        String replacement = remoteIpValveLine + matcher.group(0);
        return matcher.replaceFirst(Matcher.quoteReplacement(replacement));
    }

    public String fixAccessLogValveIndent(String content) {
        logger.info("Fixing AccessLogValve indentation and line break.");
        // \u00a0 is non-breaking space.
        // \u200b is zero-width space.
        // \u200c is zero-width non-joiner.
        // \u200d is a zero-width joiner.
        final Pattern pattern = Pattern.compile("[\\s\\u00A0\\u200B\\u200C\\u200D]*(<Valve className=\"org.apache.catalina.valves.AccessLogValve\".*?>)", Pattern.DOTALL);
        final Matcher matcher = pattern.matcher(content);

        if (!matcher.find()) {
            logger.info("No AccessLogValve found. Nothing to fix.");
            return content;
        }

        final String originalValve = matcher.group(1);
        final String indent = "                ";
        // Whatever the spacing before, the valve ends up after two line separators and sixteen
        // spaces, so repeated runs give the same text.
        final String fixedValve = System.lineSeparator() + System.lineSeparator() + indent + originalValve;
        return matcher.replaceFirst(Matcher.quoteReplacement(fixedValve));
    }

    private String extractParameter(String paramName, String content) {
        // The greedy leading group makes one match span the whole content and end at the last
        // occurrence, so replaceFirst("$2") returns only that value:
        // ...keystoreFile="conf/a.jks"... yields conf/a.jks. An empty name="" gives "". Any
        // attribute whose name ends in paramName also matches.
        Pattern paramPattern = Pattern.compile("(.*" + paramName + "\\s*=\\s*\")([^\"]+)(\".*)", Pattern.DOTALL);
        Matcher paramMatcher = paramPattern.matcher(content);

        String value = "";

        while (paramMatcher.find()) {
            value = paramMatcher.replaceFirst("$2");
        }

        return value;
    }

    private String sanitizeReplacement(String replacement) {
        return Matcher.quoteReplacement(replacement);
    }

    private String removeParam(String paramName, String content) {
        // The match works as in extractParameter, so only the last occurrence goes and its
        // surrounding spaces stay: port="8443" clientAuth="want" secure="true" becomes port="8443"
        // secure="true".
        Pattern paramPattern = Pattern.compile("(.*)(" + paramName + "\\s*=\\s*\"[^\"]+\")(.*)", Pattern.DOTALL);
        Matcher paramMatcher = paramPattern.matcher(content);

        String newContent = content;

        while (paramMatcher.find()) {
            newContent = paramMatcher.replaceFirst("$1$3");
        }

        return newContent;
    }
}
