package kd.bos.mc.utils;

import java.io.StringReader;

import kd.bos.mc.common.log.LoggerBuilder;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.slf4j.Logger;

/**
 * Parses XML text already read from a file.
 */
public final class SAXReaderUtils {

    private static final Logger LOGGER = LoggerBuilder.getLogger(SAXReaderUtils.class);

    private SAXReaderUtils() {
    }

    /**
     * @param filePath where the content came from, for the log
     * @param content  XML text
     * @return the document, or null when the text cannot be parsed
     */
    public static Document read(String filePath, String content) {
        if (content == null) {
            return null;
        }
        try {
            return SAXReaderFactory.getSAXReader().read(new StringReader(content));
        } catch (DocumentException e) {
            LOGGER.error("read xml failed. path: {}", filePath, e);
            return null;
        }
    }
}
