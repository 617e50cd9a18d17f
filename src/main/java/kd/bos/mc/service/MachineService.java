/*
 * Loads mc_machine_entity rows by id or name and checks that a Machine has enough to connect.
 * getMachineById turns the row into a Machine through toMachine, which EnvironmentService relies
 * on for the app store and static resource machines.
 */
package kd.bos.mc.service;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.Machine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 机器信息（mc_machine_entity）查询。
 */
public class MachineService {

    public static final String ENTITY = "mc_machine_entity";
    private static final String FIELDS = "id,number,name,ip,port,username,password";

    private MachineService() {
    }

    public static Machine getMachineById(long machineId) {
        // An unknown id gives null, since toMachine passes a null row through.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{new QFilter("id", "=", machineId)});
        return toMachine(row);
    }

    /**
     * 按名称取机器记录（含连接信息）
     */
    public static DynamicObject getMachineByName(String name) {
        return QueryServiceHelper.queryOne(ENTITY, FIELDS, new QFilter[]{new QFilter("name", "=", name)});
    }

    /**
     * 机器信息完整（地址、端口、用户名）时返回 true
     */
    public static boolean checkMachineInform(Machine machine) {
        // The password is not checked; a null machine, a blank ip or username, or a port of 0 or
        // below fails.
        return Objects.nonNull(machine) && StringUtils.isNotBlank(machine.getIp()) && machine.getPort() > 0
                && StringUtils.isNotBlank(machine.getUsername());
    }

    static Machine toMachine(DynamicObject row) {
        if (Objects.isNull(row)) {
            return null;
        }
        Machine machine = new Machine();
        machine.setId(row.getLong("id"));
        machine.setName(row.getString("name"));
        machine.setIp(row.getString("ip"));
        // The port is read as an int, so a row with no port value is not carried over as 0 by
        // anything shown here; checkMachineInform rejects ports of 0 or below.
        machine.setPort(row.getInt("port"));
        machine.setUsername(row.getString("username"));
        machine.setPassword(row.getString("password"));
        return machine;
    }
}
