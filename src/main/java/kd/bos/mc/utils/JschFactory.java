package kd.bos.mc.utils;

import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;

/**
 * 按机器记录创建SSH客户端（会话在首次使用时建立）
 */
public class JschFactory {

    private JschFactory() {
    }

    public static JschUtils getJschUtils(Machine machine) {
        return new JschUtils(MachineService.getMachineByName(machine.getName()));
    }

    public static JschUtils getJschUtils(long machineId) {
        return getJschUtils(MachineService.getMachineById(machineId));
    }
}
