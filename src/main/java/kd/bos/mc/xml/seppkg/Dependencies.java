/*
 * Wraps the dependency elements of a product in a set kept in document order. Dependency defines
 * no equals, so identical entries are all kept, and having none gives an empty set.
 */
package kd.bos.mc.xml.seppkg;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Product versions a SEP product depends on.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Dependencies {

    @XmlElement(name = "dependency")
    private Set<Dependency> dependencies = new LinkedHashSet<>();

    public Set<Dependency> getDependencies() {
        return dependencies;
    }
}
