/*
 * Reads the patch warehouse settings from SelfConfService. The URL and the path come back with a
 * single trailing "/" removed, so callers can add their own separator. The warehouse machine is
 * looked up by its configured numeric id.
 */
package kd.bos.mc.upgrade;

import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;

import org.apache.commons.lang3.StringUtils;

public class ConfigUtils {

    private static final String[] patchWareHouseKeys = { "patchwarehouseurl","patchwarehousemachine","patchwarehousepath"};


    /**
     * 获得补丁仓库所在机器的实体对象
     * @return 机器对象
     */
    public static Machine getPatchWarehouseMachine(){
        String patchWarehouseMachineId = SelfConfService.getPatchWarehouseMachineId();
        // An empty id fails early with a localized message; a non-numeric id would make
        // Long.parseLong throw NumberFormatException.
        if (StringUtils.isEmpty(patchWarehouseMachineId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("无法获取补丁仓库信息。", "ConfigUtils_0", "bos-mc-upgrade", new Object[0]));
        }

        return MachineService.getMachineById(Long.parseLong(patchWarehouseMachineId));
    }

    public static String getHttpRootPath(){
        String patchUrl = SelfConfService.getPatchWarehouseUrl();
        if (Objects.nonNull(patchUrl) && patchUrl.endsWith("/")){
            return patchUrl.substring(0, patchUrl.length() - 1);
        }
        return patchUrl;
    }

    public static String getPatchWareHousePath(){
        String patchPath = SelfConfService.getPatchWarehousePath();
        if (Objects.nonNull(patchPath) && patchPath.endsWith("/")) {
            return  patchPath.substring(0, patchPath.length() - 1);
        }
        return patchPath;
    }
}
