package kd.bos.mc.upgrade.pojo;

/**
 * Description of a patch shown in the patch-description form: names, an optional link and an
 * optional text content.
 */
public class PatchDetail {

    private String nameCN;
    private String displayName;
    private String url;
    private String content;

    public String getNameCN() {
        return nameCN;
    }

    public void setNameCN(String nameCN) {
        this.nameCN = nameCN;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
