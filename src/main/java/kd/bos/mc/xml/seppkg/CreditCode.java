package kd.bos.mc.xml.seppkg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A customer a customized patch is issued to: credit code and name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CreditCode {

    @XmlAttribute
    private String code;

    @XmlAttribute
    private String cname;

    public String getCode() {
        return code;
    }

    public String getCname() {
        return cname;
    }
}
