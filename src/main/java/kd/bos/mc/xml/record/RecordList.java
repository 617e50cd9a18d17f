/*
 * Reads the record elements into Record objects whose number attribute names an upgrade record to
 * take back. The list keeps document order and duplicates, and is empty rather than null when no
 * record appears.
 */
package kd.bos.mc.xml.record;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * backRecordList.xml of a patch: numbers of the upgrade records it takes back.
 */
@XmlRootElement(name = "recordList")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordList {

    @XmlElement(name = "record")
    private List<Record> details = new ArrayList<>();

    public List<Record> getDetails() {
        return details;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Record {

        @XmlAttribute
        private String number;

        public String getNumber() {
            return number;
        }
    }
}
