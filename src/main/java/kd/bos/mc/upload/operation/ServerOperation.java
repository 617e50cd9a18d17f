/*
 * Maps each supported server type name to a factory that builds the IServerOperation used to talk
 * to that server, and picks the factory from an UploadContext. The map is static and filled once
 * when the class loads, so every instance returned by getInstance shares it. getOperation throws
 * UnsupportedOperationException with a localized message for any type that has no entry.
 */
package kd.bos.mc.upload.operation;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.enums.Server;
import kd.bos.mc.operation.IServerOperation;
import kd.bos.mc.upload.assist.UploadContext;

/**
 * @apiNote 生成对应服务器的操作器
 */
public class ServerOperation {
	public static ServerOperation getInstance() {
		return new ServerOperation();
	}

	/**
	 * Keyed by Server enum name; all three registered types map to the same factory.
	 */
	private static final Map<String, Function<UploadContext, IServerOperation>> uploadOperations = new HashMap<>(3);

	static {
		// Linux connects to the patch warehouse machine, OpenResty to the nginx server, and
		// Windows takes nothing from the context.
		// The operator class per type is chosen by kd.bos.mc.operation.ServerOperation.
		Function<UploadContext, IServerOperation> byType = (UploadContext context) -> kd.bos.mc.operation.ServerOperation
				.getInstance(context.getServerType(), context.getPatchWarehouseMachine(), context.getNginxServer());
		uploadOperations.put(Server.LINUX.name(), byType);
		uploadOperations.put(Server.WINDOWS.name(), byType);
		uploadOperations.put(Server.OPENRESTY.name(), byType);
	}

	public Map<String, Function<UploadContext, IServerOperation>> getUploadOperations() {
		return uploadOperations;
	}

	public IServerOperation getOperation(UploadContext context) {
		String serverType = context.getServerType().name();
		Function<UploadContext, IServerOperation> function = uploadOperations.get(serverType);
		if (function != null) {
			return function.apply(context);
		}
		// Reached when the context's server type has no entry in the map.
		throw new UnsupportedOperationException(
				ResManager.loadKDString("暂不支持该服务器类型。", "ServerOperation_0", "bos-mc-upgrade", new Object[0]));
	}

}
