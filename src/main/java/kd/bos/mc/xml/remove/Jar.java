/*
 * Collects the class elements under a jar element of a remove entry, in document order, and is
 * empty when none appear; Class defines no equals, so repeated entries are all kept.
 */
package kd.bos.mc.xml.remove;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Classes removed from jars.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Jar {

    @XmlElement(name = "class")
    private Set<Class> classes = new LinkedHashSet<>();

    public Set<Class> getClasses() {
        return classes;
    }
}
