/*
 * Unmarshals the releaseList root into a TreeSet of release list products, sorted and unique by
 * name. The classic ReleaseList shares the root name, so the target class picks the mapping.
 */
package kd.bos.mc.xml.seppkg.releasefile;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * &lt;type&gt;ReleaseList.xml of the warehouse: SEP patches by product, field and version.
 */
@XmlRootElement(name = "releaseList")
@XmlAccessorType(XmlAccessType.FIELD)
public class SepReleaseList {

    @XmlElement(name = "product")
    private TreeSet<Product> products = new TreeSet<>();

    public TreeSet<Product> getProducts() {
        return products;
    }

    public void setProducts(TreeSet<Product> products) {
        this.products = products;
    }
}
