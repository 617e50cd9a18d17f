package kd.bos.mc.utils;

import org.dom4j.io.SAXReader;

/**
 * dom4j readers for patch XML files, with external entities and DTDs not loaded.
 */
public final class SAXReaderFactory {

    private SAXReaderFactory() {
    }

    public static SAXReader getSAXReader() {
        SAXReader reader = SAXReader.createDefault();
        try {
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception ignore) {
            // the parser does not know the feature; createDefault already turned entities off
        }
        reader.setEncoding("UTF-8");
        return reader;
    }
}
