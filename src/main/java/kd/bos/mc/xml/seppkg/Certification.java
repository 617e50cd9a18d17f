/*
 * Gathers the creditCode elements under certification into a list in document order, each giving a
 * code and a name. The list is empty, not null, when no creditCode appears.
 */
package kd.bos.mc.xml.seppkg;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Customers a customized patch is issued to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Certification {

    @XmlElement(name = "creditCode")
    private List<CreditCode> creditCodes = new ArrayList<>();

    public List<CreditCode> getCreditCodes() {
        return creditCodes;
    }
}
