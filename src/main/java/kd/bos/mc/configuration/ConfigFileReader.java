/*
 * Parses a configuration descriptor XML and turns each non-empty SqlScript element under its root
 * into an SQLScript whose path is resolved against the descriptor's own directory. Missing
 * attributes take the defaults passed to attr. A listed script that is not an existing file stops
 * the whole read with error code 609, so no partial list is returned.
 */
package kd.bos.mc.configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.configuration.pojo.SQLScript;
import kd.bos.mc.utils.SAXReaderFactory;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 读取配置描述文件中的 SQL 脚本：每个 SqlScript 元素的文本为相对描述文件目录的脚本路径，
 * 属性 Type（默认 KSQL）、Separator（默认 ;）、dbkey。
 */
public class ConfigFileReader {

    private final File configXmlFile;

    public ConfigFileReader(File configXmlFile) {
        this.configXmlFile = configXmlFile;
    }

    public List<SQLScript> getSQLScripts() throws Exception {
        Document document = SAXReaderFactory.getSAXReader().read(configXmlFile);
        List<SQLScript> result = new ArrayList<>();
        File baseDir = configXmlFile.getParentFile();
        for (Element element : document.getRootElement().elements("SqlScript")) {
            String relPath = element.getTextTrim();
            // Blank elements are skipped rather than failing, so an empty SqlScript element adds
            // nothing.
            if (StringUtils.isEmpty(relPath)) {
                continue;
            }
            File script = new File(baseDir, relPath);
            if (!script.isFile()) {
                throw new KDException(new ErrorCode(String.valueOf(609),
                        String.format("sql script %s not found in %s.", relPath, configXmlFile.getName())));
            }
            // The name is the bare file name while the stored path is absolute, so later readers
            // need not know the descriptor's directory.
            result.add(new SQLScript(script.getName(), attr(element, "Type", "KSQL"),
                    attr(element, "Separator", ";"), attr(element, "dbkey", ""), script.getAbsolutePath()));
        }
        return result;
    }

    private static String attr(Element element, String name, String defaultValue) {
        Attribute attribute = element.attribute(name);
        // An attribute that is present but empty returns "" rather than the default; for Separator
        // the executor then falls back to ";".
        return Objects.nonNull(attribute) ? attribute.getValue() : defaultValue;
    }
}
