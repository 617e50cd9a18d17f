package kd.bos.mc.upgrade.pojo;

/**
 * One rule of a cluster's custom DM sort order ("mc.dm.sort.rule", a JSON array): packs whose name
 * starts with one of the comma-separated include prefixes, and none of the exclude prefixes, form
 * one segment.
 */
public class CustomizedPriority {

    private String includePrefixes;
    private String excludePrefixes;

    public String getIncludePrefixes() {
        return includePrefixes;
    }

    public void setIncludePrefixes(String includePrefixes) {
        this.includePrefixes = includePrefixes;
    }

    public String getExcludePrefixes() {
        return excludePrefixes;
    }

    public void setExcludePrefixes(String excludePrefixes) {
        this.excludePrefixes = excludePrefixes;
    }
}
