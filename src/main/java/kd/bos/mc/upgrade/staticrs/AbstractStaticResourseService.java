/*
 * Base for the static-resource upgrade segment: it takes environment, patch info and upgrade
 * status from MainUpgradeContext.get() when it is built, and execute runs preProcess and then the
 * subclass's staticRsUpdate while it records start and end times. Any exception is written to the
 * upgrade log and to the class logger, and execute then returns false; postProcess runs after
 * timing in every case.
 */
package kd.bos.mc.upgrade.staticrs;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

import org.slf4j.Logger;

public abstract class AbstractStaticResourseService implements StaticResourseService {

	private static final Logger logger = LoggerBuilder.getLogger(AbstractStaticResourseService.class);

	private long startTime;

	private long endTime;

	final Environment environment;
	protected final PatchInfo patchInfo;
	/**
	 * Field initializers run before the constructor body, so ctx is already set when the
	 * constructor reads it.
	 */
	final MainUpgradeContext ctx = MainUpgradeContext.get();
	protected final UpgradeLogger upgradeLogger;

	final UpgradeStatus upgradeStatus;

	/**
	 * 构造函数，为子类提供初始化
	 */
	public AbstractStaticResourseService() {
		environment = ctx.environment();
		patchInfo = ctx.patchInfo();
		upgradeStatus = ctx.upgradeStatus();
		upgradeLogger = new UpgradeLoggerHelper(environment.getId(), ctx.updateId(), this.processCode());
	}

	public long startTime() {
		return startTime;
	}

	public long endTime() {
		return endTime;
	}

	@Override
	public boolean execute() {
		// Stays false when preProcess or staticRsUpdate throws.
		boolean res=false;
		try {
			this.startTime = System.currentTimeMillis();
			preProcess();
			res=staticRsUpdate();
		} catch (Exception e) {
			this.upgradeLogger().error(e.getMessage());
			logger.error("segment {} execute error. ", this.name(), e);
		} finally {
			this.endTime = System.currentTimeMillis();
		}
		// Called outside the try, after endTime is set, so it runs on failure too, but exceptions
		// it throws are not caught here.
		postProcess();
		return res;
	}

	/**
	 * 静态资源更新
	 */
	protected abstract boolean staticRsUpdate();

	/**
	 * 获取当前升级日志对象
	 */
	@Override
	public UpgradeLogger upgradeLogger() {
		return this.upgradeLogger;
	}

	@Override
	public ProcessCode processCode() {
		return ProcessCode.STATIC_RESOURCE;
	}

}
