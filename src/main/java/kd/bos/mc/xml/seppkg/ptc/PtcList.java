package kd.bos.mc.xml.seppkg.ptc;

import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * ptcList.xml of a PTC set patch (ptcm): the PTC products it carries.
 */
@XmlRootElement(name = "ptcList")
@XmlAccessorType(XmlAccessType.FIELD)
public class PtcList {

    @XmlElement(name = "ptc")
    private TreeSet<Ptc> items = new TreeSet<>();

    public TreeSet<Ptc> getItems() {
        return items;
    }
}
