/*
 * Holds one configuration package of a patch. Its download data is fixed at construction, product
 * and app are set later, and the extracted description file is attached once the package is
 * downloaded. It is Sortable by its name and Serializable.
 */
package kd.bos.mc.mode;

import java.io.File;
import java.io.Serializable;

import kd.bos.mc.core.framework.Sortable;

/**
 * 补丁中的配置包（kdpkg 类型 config）。
 */
public class ConfigPack implements Sortable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These four are final and set only by the constructor; productNum and appName stay null until
     * their setters run.
     */
    private final String fileUrl;
    private final String name;
    private final String secret;
    private final String version;
    private String productNum;
    private String appName;
    /**
     * 配置包下载解压后的配置描述文件
     */
    private transient File configXmlFile;

    public ConfigPack(String fileUrl, String name, String secret, String version) {
        this.fileUrl = fileUrl;
        this.name = name;
        this.secret = secret;
        this.version = version;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getSecret() {
        return secret;
    }

    public String getVersion() {
        return version;
    }

    public String getProductNum() {
        return productNum;
    }

    public void setProductNum(String productNum) {
        this.productNum = productNum;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * The field is transient, so a deserialized pack returns null here until setConfigXmlFile is
     * called again.
     */
    public File getConfigXmlFile() {
        return configXmlFile;
    }

    public void setConfigXmlFile(File configXmlFile) {
        this.configXmlFile = configXmlFile;
    }
}
