/*
 * Binds the field element of a SEP product: the name and nameCN attributes plus its app elements.
 */
package kd.bos.mc.xml.seppkg;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The field (application area) of a SEP product with its apps.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Field {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String nameCN;

    /**
     * Starts empty, so a field without app elements gives an empty set. Order follows the
     * document, and App defines no equals, so each app element is kept.
     */
    @XmlElement(name = "app")
    private Set<App> apps = new LinkedHashSet<>();

    public String getName() {
        return name;
    }

    public String getNameCN() {
        return nameCN;
    }

    public Set<App> getApps() {
        return apps;
    }
}
