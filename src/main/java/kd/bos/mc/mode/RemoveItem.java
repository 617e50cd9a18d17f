/*
 * Serializable description of something a patch removes from the app store: a type, a name and an
 * output path fixed at construction, plus an optional map of classes to delete grouped by jar
 * name. The type is stored as given, without comparing it to REMOVE_TYPE, and classes stays null
 * until setClasses is called.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 补丁中声明需要从应用仓库删除的内容。
 */
public class RemoveItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 支持的删除类型：jar 删除整个文件，class 删除 jar 中的类
     */
    public static final Collection<String> REMOVE_TYPE = Collections.unmodifiableList(Arrays.asList("jar", "class"));

    private final String type;
    private final String name;
    private final String outputPath;
    private Map<String, List<RemoveClass>> classes;

    public RemoveItem(String type, String name, String outputPath) {
        this.type = type;
        this.name = name;
        this.outputPath = outputPath;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * 按 jar 名称分组的待删除类
     */
    public Map<String, List<RemoveClass>> getClasses() {
        return classes;
    }

    public void setClasses(Map<String, List<RemoveClass>> classes) {
        this.classes = classes;
    }
}
