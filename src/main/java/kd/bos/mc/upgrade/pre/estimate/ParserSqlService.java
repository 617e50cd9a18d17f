package kd.bos.mc.upgrade.pre.estimate;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.configuration.SQLScriptExecutor;
import kd.bos.mc.configuration.pojo.SQLScript;
import kd.bos.mc.mode.DM;
import kd.bos.mc.sql.parser.ISqlParser;
import kd.bos.mc.sql.parser.ParserFactory;
import kd.bos.mc.sql.tool.scanobject.IfSql;
import kd.bos.mc.sql.tool.scanobject.SqlObject;
import kd.bos.mc.sql.tool.scanobject.SqlObjectCreator;
import kd.bos.mc.upgrade.pre.pojo.EstimateObject;
import kd.bos.mc.utils.SAXReaderUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.util.Strings;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;

public class ParserSqlService {
    private static final Logger logger = LoggerBuilder.getLogger(ParserSqlService.class);

    /**
     * Any failure while locating, downloading or parsing is logged and swallowed, so the caller
     * gets an empty list instead of an exception.
     */
    public static List<EstimateObject.EstimateSqlScript> querySqlScriptByDm(DM dm, SqlFilterHandler<List<SqlObject>> resultHandler) {
        List<EstimateObject.EstimateSqlScript> result = new ArrayList<>();
        String url = dm.getDmUrl();
        boolean isWindows = url.startsWith("file://");
        InputStream is = null;
        try {
            if (isWindows) {
                File file = new File(url.substring("file://".length()));
                // A missing or non-regular file is turned into an exception so that it is logged
                // like a download failure.
                if (!file.isFile() || !file.exists()) {
                    throw new Exception(String.format(ResManager.loadKDString("下载dm脚本文件【%s】不存在，请检查。",
                            "EstimateService_0", "bos-mc-upgrade", new Object[0]), url));
                }
                is = Files.newInputStream(file.toPath());
            } else {
                HttpsHelper httpsHelper = new HttpsHelper(url);
                byte[] bytes = httpsHelper.readStream();
                // A null body from the helper is handled the same way as a missing local file.
                if (Objects.isNull(bytes)) {
                    throw new Exception(String.format(ResManager.loadKDString("下载dm脚本文件【%s】不存在，请检查。",
                            "EstimateService_0", "bos-mc-upgrade", new Object[0]), url));
                }
                is = new ByteArrayInputStream(bytes);
            }
            // 将流转换成对象
            result = querySqlScriptByStream(url, is, resultHandler);
        } catch (Exception e) {
            logger.warn(String.format("download dm file %s failure.", url), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.warn("querySqlScriptByDm failure. cause by: {}", e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * The zip must be read to its end before any configuration is parsed, because datamodel.xml
     * may come after the files it refers to. If datamodel.xml is absent the path set stays empty
     * and the result is empty. IOExceptions are logged and rethrown.
     */
    public static List<EstimateObject.EstimateSqlScript> querySqlScriptByStream(String url, InputStream is, SqlFilterHandler<List<SqlObject>> sqlFilterHandler) throws IOException {
        Set<String> scriptDetailPaths = new HashSet<>();
        Map<String, String> cacheContent = new HashMap<>(128);
        /*
         * zipInputStream流中包含多个entry文件流，每一个文件流对应一个entry； 因此要遍历每个entry：
         * datamodel.xml解析出脚本配置文件的相对路径，存到scriptDetailPaths；
         * 其余文件内容以字符串形式缓存到cacheContent，之后再解析脚本配置和SQL。
         */
        try (InputStream inputStream = new BufferedInputStream(is);
             ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                final String name = entry.getName();
                // 如果是文件夹，继续循环
                if (entry.isDirectory()) {
                    continue;
                }
                // datamodel.xml is parsed here and not cached, so it is never treated as a script
                // configuration or script body; a second copy would replace the first path set.
                if ("datamodel/datamodel.xml".equals(name)) {
                    // 将文件流转换成Document对象
                    Document document = getDocumentByStream(name, zipInputStream);
                    scriptDetailPaths = getScriptDetailPathsByDocument(document);
                } else {
                    // 将文件流转换成string,存储到内存中，后期多次使用
                    String content = readContentByZipStream(zipInputStream);
                    cacheContent.put(name, content);
                }
                zipInputStream.closeEntry();
            }
            zipInputStream.closeEntry();
        } catch (IOException e) {
            logger.warn(String.format(ResManager.loadKDString("通过dm[%s]文件流获取脚本文件内容异常，请检查。",
                    "EstimateService_1", "bos-mc-upgrade", new Object[0]), url), e);
            throw e;
        }
        // Only cached entries whose paths were listed in datamodel.xml are parsed as
        // configurations.
        Map<String, SQLScript> scriptsMap = parserScriptDetail(cacheContent, scriptDetailPaths);
        return parserSql(cacheContent, scriptsMap, sqlFilterHandler);
    }

    /**
     * 解析脚本对象
     *
     * @param cacheContent     文件内容的缓存信息
     * @param scriptDetailPaths 脚本文件的相对路径
     * @return 数据关系
     */
    private static Map<String, SQLScript> parserScriptDetail(Map<String, String> cacheContent, Set<String> scriptDetailPaths) {
        Map<String, SQLScript> scriptsMap = new HashMap<>(16);
        // Listed paths with no cached or empty content are skipped rather than failing.
        for (String scriptDetailPath : scriptDetailPaths) {
            String content = cacheContent.get(scriptDetailPath);
            if (Strings.isEmpty(content)) {
                continue;
            }
            Document document = getDocumentByStr(scriptDetailPath, content);
            // Script paths in a configuration are relative to its folder, e.g.
            // "datamodel/1.0/app/abc.xml" gives the prefix "datamodel/1.0/app/".
            String perfix = scriptDetailPath.substring(0, scriptDetailPath.lastIndexOf("/") + 1);
            // A script path declared in two configurations keeps whichever was merged last, and
            // HashSet iteration order is unspecified.
            scriptsMap.putAll(getScriptMapByDocument(perfix, document));
        }
        return scriptsMap;
    }

    /**
     * Results are added per statement, not per script, so one SQLScript can appear in several
     * EstimateSqlScript entries, each holding the objects the filter kept for one statement.
     */
    private static List<EstimateObject.EstimateSqlScript> parserSql(Map<String, String> cacheContent, Map<String, SQLScript> scriptsMap, SqlFilterHandler<List<SqlObject>> sqlFilterHandler) throws IOException {
        List<EstimateObject.EstimateSqlScript> result = new ArrayList<>(32);
        ISqlParser parser = ParserFactory.createParser();
        for (Map.Entry<String, SQLScript> scriptEntry : scriptsMap.entrySet()) {
            String  scriptPath= scriptEntry.getKey();
            String content = cacheContent.get(scriptPath);
            if (Strings.isEmpty(content)) {
                continue;
            }
            SQLScript sqlScript = scriptEntry.getValue();
            // 拆解脚本内容
            List<String> sqls = new ArrayList<>();
            // If splitting fails the script contributes no statements; the error is logged and the
            // loop moves on.
            try {
                sqls = SQLScriptExecutor.readerSqlStatement(new BufferedReader(new StringReader(content)), sqlScript.getSeparator());
            } catch (Exception e) {
                logger.warn(String.format(ResManager.loadKDString("通过文件内容【%s】解析SQL脚本异常，请检查。",
                        "EstimateService_4", "bos-mc-upgrade", new Object[0]), content), e);
            }
            // 解析sql
            for (String sql : sqls) {
                List<SqlObject> sqlObjects = new ArrayList<>();
                // A statement that fails to parse leaves an empty object list, which is still
                // passed to the filter.
                try {
                    sqlObjects = parser.parser(sql);
                } catch (Exception e) {
                    logger.warn(String.format(ResManager.loadKDString("通过解析SQL【%s】异常，请检查。",
                            "EstimateService_5", "bos-mc-upgrade", new Object[0]), sql), e);
                }
                List<SqlObject> sqlObjectList = new ArrayList<>(sqlObjects.size());
                for (SqlObject sqlObject : sqlObjects) {
                    // 处理if分支
                    if (sqlObject instanceof IfSql) {
                        List<SqlStmt> list = (List<SqlStmt>) ((SqlIfStmt) sqlObject.getSource()).trueStmtList;
                        for (SqlStmt sqlStmt : list) {
                            SqlObject sqlObject1 = SqlObjectCreator.createSqlObject(sqlStmt);
                            if (sqlObject1 != null) {
                                sqlObject1.setName(sqlObject.getName());
                                sqlObject1.setSql(sqlObject.getSql());
                                sqlObjectList.add(sqlObject1);
                            }
                        }
                    } else {
                        sqlObjectList.add(sqlObject);
                    }
                }
                // Every object's SQL text is reset to the full statement text, which also
                // overwrites the text copied from the IF object above.
                sqlObjectList.forEach(s -> s.setSql(sql));
                List<SqlObject> handlerResult = sqlFilterHandler.handle(sqlScript, sqlObjectList);
                // A null or empty filter result drops the statement from the output.
                if (CollectionUtils.isNotEmpty(handlerResult)) {
                    result.add(new EstimateObject.EstimateSqlScript(sqlScript, handlerResult));
                }
            }
        }
        return result;
    }

    /**
     * 解析文档流
     *
     * @return 文档流内容
     * @throws IOException 解析异常
     */
    private static String readContentByZipStream(ZipInputStream zipIn) throws IOException {
        String content;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int len;
            // ZipInputStream.read returns -1 at the end of the current entry, so this reads
            // exactly one entry's bytes.
            while ((len = zipIn.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }
            // Bytes are decoded as UTF-8 whatever the file declares, and a leading BOM is then
            // removed.
            content = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
        // 去掉 BOM
        return removeBOM(content);
    }

    /**
     * 去掉 BOM 头
     *
     * @param s 文档内容
     * @return 去掉BOM头的内容
     */
    public static String removeBOM(String s) {
        // Null passes through unchanged, and only one leading U+FEFF character is removed.
        if (s != null && s.startsWith("\uFEFF")) {
            return s.substring(1);
        }
        return s;
    }

    /**
     * datamodel 文件内容转换成Document对象
     *
     * @param zipInputStream 输入流
     * @return dom对象
     */
    private static Document getDocumentByStream(String filePath, ZipInputStream zipInputStream) throws IOException {
        String content = readContentByZipStream(zipInputStream);
        return getDocumentByStr(filePath, content);
    }

    /**
     * 将字符串内容转换成Document对象
     *
     * @param filePath 文件路径
     * @param content 文件内容
     * @return dom对象
     */
    private static Document getDocumentByStr(String filePath, String content) {
        Document document = SAXReaderUtils.read(filePath, content);
        // A null from the reader becomes a KDException with code 619 naming the file.
        if (Objects.isNull(document)) {
            throw new KDException(new ErrorCode(String.valueOf(619), String.format(ResManager.loadKDString("下载文件【%s】异常，请检查。",
                    "EstimateService_2", "bos-mc-upgrade", new Object[0]), filePath)));
        }
        return document;
    }

    /**
     * 获取datamodel dom树中的脚本文件的相对路径
     *
     * @param document dom树
     * @return 脚本数据关系
     */
    private static Set<String> getScriptDetailPathsByDocument(Document document) {
        Set<String> result = new HashSet<>();
        Element rootElement = document.getRootElement();
        // A root other than Package, or an empty ver value, yields no paths and so, further on, no
        // scripts.
        if (!"Package".equals(rootElement.getName())) {
            return result;
        }
        // ver内容为空不处理
        Element verEl = rootElement.element("ver");
        String ver = verEl.getTextTrim();
        if (StringUtils.isEmpty(ver)) {
            return result;
        }
        Element appEl = rootElement.element("app");
        List<Element> itemEls = appEl.elements("item");
        // Each app item maps to "datamodel/<ver>/<path>/<id>.xml", e.g. ver "1.0", path "app", id
        // "abc" gives "datamodel/1.0/app/abc.xml"; duplicates collapse in the set.
        result = itemEls.stream().map(p -> "datamodel/" + ver + "/" + p.attribute("path").getValue() + "/" + p.attribute("id").getValue() + ".xml").collect(Collectors.toSet());
        return result;
    }

    /**
     * 根据脚本文件的dom树获取 脚本数据列表
     *
     * @param document dom树
     * @return 脚本内容
     */
    private static Map<String, SQLScript> getScriptMapByDocument(String perfix, Document document) {
        Map<String, SQLScript> result = new HashMap<>();
        Element rootElement = document.getRootElement();
        // A configuration whose root is not DataModel contributes no scripts.
        if (!"DataModel".equals(rootElement.getName())) {
            return result;
        }
        List<Element> sqlScripts = rootElement.elements("SqlScript");
        for (Element sqlScript : sqlScripts) {
            String scriptPath = sqlScript.getTextTrim();
            try {
                // SqlScript elements with blank text are skipped.
                if (StringUtils.isNotEmpty(scriptPath)) {
                    String path = perfix + scriptPath;
                    String name = path.substring(path.lastIndexOf("/") + 1);
                    Attribute typeAttribute = sqlScript.attribute("Type");
                    // Type defaults to "KSQL" and Separator to ";" when their attributes are
                    // absent; the name is the last path segment, e.g. "abc.sql".
                    String sqlType = Objects.nonNull(typeAttribute) ? typeAttribute.getValue() : "KSQL";
                    Attribute separatorAttribute = sqlScript.attribute("Separator");
                    String separator = Objects.nonNull(separatorAttribute) ? separatorAttribute.getValue() : ";";
                    String dbKey = sqlScript.attribute("dbkey").getValue();
                    result.put(path, new SQLScript(name, sqlType, separator, dbKey, path));
                }
            } catch (Exception e) {
                // Any failure here, such as a missing dbkey attribute, is rethrown as KDException
                // code 609 naming the relative script path.
                throw new KDException(new ErrorCode(String.valueOf(609),
                        String.format(ResManager.loadKDString("脚本解析【%s】异常，请检查。", "EstimateService_2", "bos-mc-upgrade", new Object[0]), scriptPath)));
            }
        }
        return result;
    }

    /**
     * Callback given each script descriptor with the objects parsed from one statement; its return
     * value is what gets kept for that statement.
     */
    public interface SqlFilterHandler<T> {
        T handle(SQLScript script, List<SqlObject> sqlObjects);
    }
}
