/*
 * Lists the resourceProfile elements of a SEP descriptor in document order, each holding a type
 * and a path; the list is empty, not null, when the wrapper holds none.
 */
package kd.bos.mc.xml.seppkg;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Resource profiles of a SEP patch.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceProfiles {

    @XmlElement(name = "resourceProfile")
    private List<ResourceProfile> resourceProfiles = new ArrayList<>();

    public List<ResourceProfile> getResourceProfiles() {
        return resourceProfiles;
    }
}
