/*
 * Maps one product of the SEP release list: a name, a type and a single field holding the patch
 * versions.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A product of a SEP release list. Ordered by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Product implements Comparable<Product> {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String type;

    @XmlElement
    private Field field;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    @Override
    public int compareTo(Product o) {
        // Only the name is compared, so two products with the same name but different types count
        // as equal, and the release list's TreeSet keeps just the first.
        return String.valueOf(name).compareTo(String.valueOf(o.name));
    }
}
