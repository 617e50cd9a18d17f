package kd.bos.mc.upgrade.pre;

import java.util.Map;

import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;

/**
 * Pre-upgrade hook: validate returns a result, execute returns nothing.
 */
public interface IPreUpgrade {

	/**
	 * 升级前校验
	 * 
	 * @param userName
	 * @param param
	 */
	PreUpgradeResult validate(String userName, Map<String, Object> param);

	/**
	 * 升级前执行
	 * @param userName
	 */
	void execute(String userName);

}
