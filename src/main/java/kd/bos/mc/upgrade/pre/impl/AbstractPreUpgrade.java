/*
 * Base class for every pre-upgrade step. validate and execute take an operation name. They send
 * "previous" and "next" to their own hooks and any other name to validateOther or executeOther.
 * The default validations return a PreUpgradeResult for the operation with no checks, and the
 * default actions do nothing, so subclasses override only the hooks they need. Every hook shares
 * the PreUpgradeContext given to the constructor.
 */
package kd.bos.mc.upgrade.pre.impl;

import java.util.Map;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.pre.IPreUpgrade;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeContext;
import kd.bos.mc.upgrade.pre.pojo.PreUpgradeResult;

import org.slf4j.Logger;

/**
 * 【升级预处理】抽象实现，所有预处理功能都需要继承该对象
 */
public abstract class AbstractPreUpgrade implements IPreUpgrade {

    private static final Logger LOG = LoggerBuilder.getLogger(AbstractPreUpgrade.class);

    /**
     * 【升级预处理】上下文
     */
    protected PreUpgradeContext context;

    protected AbstractPreUpgrade(PreUpgradeContext context) {
        // The context field is protected, so subclasses read and replace its contents directly.
        this.context = context;
    }

    @Override
    public PreUpgradeResult validate(String op, Map<String, Object> conditions) {
        // A String switch throws NullPointerException when op is null, and the same holds in
        // execute.
        switch (op) {
            case "previous":
                return validatePrevious();
            case "next":
                return validateNext(conditions);
            default:
                return validateOther(op, conditions);
        }
    }

    @Override
    public void execute(String op) {
        switch (op) {
            case "previous":
                previous();
                break;
            case "next":
                next();
                break;
            default:
                executeOther(op);
                break;
        }
    }

    /**
     * 上一步校验
     *
     * @return 校验结果
     */
    public PreUpgradeResult validatePrevious() {
        // No check is made; the result is returned exactly as PreUpgradeResult constructs it for
        // "previous".
        return new PreUpgradeResult("previous");
    }

    /**
     * 下一步校验
     *
     * @param conditions 条件
     * @return 校验结果
     */
    public PreUpgradeResult validateNext(Map<String, Object> conditions) {
        return new PreUpgradeResult("next");
    }

    /**
     * 其他步骤校验
     *
     * @param op         步骤标识
     * @param conditions 条件
     * @return 校验结果
     */
    public PreUpgradeResult validateOther(String op, Map<String, Object> conditions) {
        // The operation name passes into the result unchanged.
        return new PreUpgradeResult(op);
    }

    /**
     * 上一步
     */
    public void previous() {
    }

    /**
     * 下一步
     */
    public void next() {
    }

    /**
     * 其他步骤
     */
    public void executeOther(String op) {
    }

    public PreUpgradeContext getContext() {
        return context;
    }

}
