/*
 * JAXB binding for the config4Insert element: each node child becomes a ConfigNode, in document
 * order.
 */
package kd.bos.mc.xml.conf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Configuration items to insert, by parent node.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Config4Insert {

    @XmlElement(name = "node")
    private List<ConfigNode> nodes = new ArrayList<>();

    /**
     * Returns the live list, so changes to it change this object; it is empty, not null, when
     * there are no node elements.
     */
    public List<ConfigNode> getNodes() {
        return nodes;
    }
}
