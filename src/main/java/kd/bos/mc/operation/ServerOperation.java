/*
 * Static factory mapping a Server type to its IServerOperation: LINUX uses the machine, OPENRESTY
 * uses the proxy address and WINDOWS uses neither; any other value, including null, throws
 * UnsupportedOperationException with a localized message.
 */
package kd.bos.mc.operation;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.enums.Server;
import kd.bos.mc.mode.Machine;

/**
 * 按服务器类型选择操作器：Linux连接给定机器，Windows操作本机文件系统，OpenResty调用文件代理
 */
public class ServerOperation {

    private ServerOperation() {
    }

    public static IServerOperation getInstance(Server server, Machine machine, String nginxServer) {
        if (Server.LINUX.equals(server)) {
            return LinuxOperation.getInstance(machine);
        }
        if (Server.WINDOWS.equals(server)) {
            return WindowsOperation.getInstance();
        }
        if (Server.OPENRESTY.equals(server)) {
            return OpenRestyOperation.getInstance(nginxServer);
        }
        throw new UnsupportedOperationException(
                ResManager.loadKDString("暂不支持该服务器类型。", "ServerOperation_0", "bos-mc-upgrade", new Object[0]));
    }
}
