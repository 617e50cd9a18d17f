/*
 * JAXB binding of a node element: the path attribute names the parent, and each item child becomes
 * a ConfigItem, in order.
 */
package kd.bos.mc.xml.conf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A parent node (path "a/b") with the items to insert under it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigNode {

    @XmlAttribute
    private String path;

    @XmlElement(name = "item")
    private List<ConfigItem> items = new ArrayList<>();

    public String getPath() {
        return path;
    }

    /**
     * Live list; empty, not null, when the node has no items.
     */
    public List<ConfigItem> getItems() {
        return items;
    }
}
