package kd.bos.mc.xml.seppkg;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SepPatchList.xml of a whole SEP patch: the SEP patch zips it holds.
 */
@XmlRootElement(name = "sepPatchList")
@XmlAccessorType(XmlAccessType.FIELD)
public class SepPatchList {

    @XmlElement(name = "sepPatch")
    private List<SepPatch> sepPatches = new ArrayList<>();

    public List<SepPatch> getSepPatches() {
        return sepPatches;
    }
}
