/*
 * Rewrites an installed web.xml in place: the old ISO-8859-1 XML declaration becomes UTF-8, and
 * the first web-app start tag is replaced with a fixed version 3.1 tag. upgrade reads the file,
 * passes the text through updateHeader and then updateWebAppElement, and writes UTF-8 only when
 * the text changed. Failures are printed and swallowed, so the calling upgrade continues.
 */
package com.lordeTia.upgrade;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebXml {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Path path;

    public WebXml(Path path) {
        this.path = path;
    }

    public void upgrade() {
        try {
            logger.info("Updating conf/web.xml");
            String content = Files.readString(path, StandardCharsets.ISO_8859_1);
            if (!content.contains("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>")) {
                // Only a file with the old header that updateHeader replaces is read as ISO-8859-1.
                content = Files.readString(path, StandardCharsets.UTF_8);
            }
            String newContent = updateHeader(content);
            newContent = updateWebAppElement(newContent);
            // An unchanged result is not written back, so rerunning the upgrade leaves an already
            // upgraded file as it is.
            if (!Objects.equals(content, newContent)) {
                Files.writeString(path, newContent, StandardCharsets.UTF_8);
            }
            logger.info("Finished updating conf/web.xml");
        } catch (Exception e) {
            System.out.println("Failed to upgrade web.xml");
            e.printStackTrace();
        }
    }

    public String updateHeader(String content) {
        logger.info("Updating header.");
        String oldHeader = "<\\?xml version=\"1\\.0\" encoding=\"ISO-8859-1\"\\?>";
        String newHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        // replaceFirst treats oldHeader as a regex, hence the escaped ? and . characters;
        // newHeader holds no $ or backslash, so it is inserted literally.
        String newContent = content.replaceFirst(oldHeader, newHeader);
        if (Objects.equals(content, newContent)) {
            logger.info("Finished. Nothing to do - header already up-to-date.");
        } else {
            logger.info("Finished.");
        }
        return newContent;
    }

    public String updateWebAppElement(String content) {
        logger.info("Updating web-app element");
        // [^>]* stops at the first '>', so attributes spread over several lines are covered; the
        // text counts as unchanged only when the first tag already equals newElement.
        String oldElement = "<web-app[^>]*>";
        String newElement = """
                <web-app xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                 xmlns="http://xmlns.jcp.org/xml/ns/javaee"
                 xsi:schemaLocation="http://xmlns.jcp.org/xml/ns/javaee http://xmlns.jcp.org/xml/ns/javaee/web-app_3_1.xsd"
                 version="3.1">""";
        String newContent = content.replaceFirst(oldElement, newElement);
        if (Objects.equals(content, newContent)) {
            logger.info("Finished. Nothing to do - element already up-to-date.");
        } else {
            logger.info("Finished.");
        }
        return newContent;
    }
}
