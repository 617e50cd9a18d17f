package kd.bos.mc.example;

/**
 * An app-store update of the sample patch third followed by the jar hot swap, called per data center.
 */
public final class HotswapJob {

    private HotswapJob() {
    }

    public static void run(String[] args) throws Exception {
        DcupgradeJob.upgrade(DcupgradeJob.place("third"), "mc.upgrade.appstore", "mc.upgrade.jarhotswap");
    }
}
