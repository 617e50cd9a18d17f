/*
 * JAXB root for a configList document; each file element's text becomes one string, kept in
 * document order.
 */
package kd.bos.mc.xml.conf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * conf.xml of the self-upgrade configuration: the update files, in order.
 */
@XmlRootElement(name = "configList")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigList {

    @XmlElement(name = "file")
    private List<String> files = new ArrayList<>();

    /**
     * Live list, empty rather than null when there are no file elements.
     */
    public List<String> getFiles() {
        return files;
    }
}
