package kd.bos.mc.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Kind of patch chosen in the upgrade wizard. Codes: 0 whole, 2 version, 3 emergency, 4 language,
 * 5 customer, 6 ptc, 7 r, 8 ptcm. For split patches it also carries the root sign of the
 * warehouse folder and the selected patch ids. Kept in the page cache as JSON.
 */
public class PatchType implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String rootSign;
    private List<String> selectPatches = new ArrayList<>();

    public PatchType() {
    }

    public PatchType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getRootSign() {
        return rootSign;
    }

    public void setRootSign(String rootSign) {
        this.rootSign = rootSign;
    }

    public List<String> getSelectPatches() {
        return selectPatches;
    }

    public void setSelectPatches(List<String> selectPatches) {
        this.selectPatches = selectPatches;
    }
}
