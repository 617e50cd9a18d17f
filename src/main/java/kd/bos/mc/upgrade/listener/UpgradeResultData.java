/*
 * Immutable outcome of an upgrade, holding the update id and whether it succeeded, passed to
 * listeners' end(). Instances are made only through the builder.
 */
package kd.bos.mc.upgrade.listener;

/**
 * 升级结果数据
 */
public class UpgradeResultData {

    private long updateId;
    private boolean success;

    private UpgradeResultData(){}

    public long getUpdateId() {
        return updateId;
    }

    public boolean isSuccess() {
        return success;
    }

    public static Builder builder(){return new Builder();}

    public static class Builder{
        private long updateId;
        private boolean result;

        public Builder updateId(long updateId) {
            this.updateId = updateId;
            return this;
        }

        public Builder result(boolean result) {
            this.result = result;
            return this;
        }

        /**
         * Unset fields keep their defaults: without result(...) the data reports failure, and
         * without updateId(...) the id is 0.
         */
        public UpgradeResultData build(){
            UpgradeResultData resultData = new UpgradeResultData();
            resultData.updateId = this.updateId;
            resultData.success = this.result;
            return resultData;
        }
    }
}
