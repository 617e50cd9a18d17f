package kd.bos.mc.deploy;

import java.util.Set;

/**
 * 向集群配置中心发布数据的部署器。
 */
public abstract class AbstractMcDeployer {

    /**
     * 部署器自定义的配置键
     */
    public abstract Set<String> initCustomKeys();

    /**
     * 发布到配置中心
     */
    public abstract void doDeploy();

    /**
     * 发布结果说明
     */
    public abstract String doReport();
}
