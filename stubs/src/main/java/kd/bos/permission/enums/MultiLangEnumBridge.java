// Stands in for the platform class kd.bos.permission.enums.MultiLangEnumBridge: the same enum label as
// kd.bos.multilang.MultiLangEnumBridge, under the permission package.
package kd.bos.permission.enums;

public class MultiLangEnumBridge extends kd.bos.multilang.MultiLangEnumBridge {

    public MultiLangEnumBridge(String text, String key, String project) {
        super(text, key, project);
    }
}
