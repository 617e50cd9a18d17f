/*
 * Holds one product element of the classic descriptor: its attributes arrive as raw strings except
 * force, and the nested app elements fill the app set in document order.
 */
package kd.bos.mc.xml.pkg;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A product of a classic patch, with the apps that upgrade it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Product {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String nameCN;

    @XmlAttribute
    private String version;

    /**
     * Primitive, so a missing force attribute leaves false; JAXB reads it as an XML Schema
     * boolean, where "true" and "1" give true.
     */
    @XmlAttribute
    private boolean force;

    @XmlAttribute
    private String language;

    @XmlAttribute
    private String releaseTime;

    @XmlAttribute
    private String displayName;

    @XmlAttribute
    private String stdDisplayName;

    /**
     * Initialized so an absent app list stays empty. The setter replaces the whole set, so a null
     * passed there is what later reads see.
     */
    @XmlElement(name = "app")
    private Set<App> app = new LinkedHashSet<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameCN() {
        return nameCN;
    }

    public void setNameCN(String nameCN) {
        this.nameCN = nameCN;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getLanguage() {
        return language;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    public Set<App> getApp() {
        return app;
    }

    public void setApp(Set<App> app) {
        this.app = app;
    }
}
