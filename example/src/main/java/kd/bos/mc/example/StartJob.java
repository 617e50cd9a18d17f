/*
 * Seeds an upgrade-status row that looks like a run left RUNNING by a crash, then prints how the
 * node start and the stop-request scan treat it. beforeStart saves the row with a serialized
 * UpgradeStatus whose app-store segment succeeded and whose data-center segment is still running.
 * run prints the same row again, queues a stop request for an id that has no record, and checks
 * the queue before and after a pause. print reads the row by CRASHED_UPDATE_ID, so beforeStart
 * must have run first or print has no row to read.
 */
package kd.bos.mc.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.framework.UpgradeShutdownFactory;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * Start a management-center node. Before the node starts, an upgrade is left RUNNING as after a crash; the
 * start marks it and its open segments FAILURE, and the stop-request scan drops a request for an unknown id.
 */
public final class StartJob {

    /**
     * Id of the seeded row; print looks up only this id.
     */
    public static final long CRASHED_UPDATE_ID = 900001L;

    /**
     * No status row is saved under this id, which is what makes the stop request's target unknown.
     */
    public static final long UNKNOWN_UPDATE_ID = 900099L;

    private StartJob() {
    }

    /** Runs before the node's starters: the record a crash left behind. */
    public static void beforeStart() {
        UpgradeStatus status = new UpgradeStatus();
        status.setUpdateId(CRASHED_UPDATE_ID);
        status.setStat(UpgradeStatusEnum.RUNNING);
        status.setEnvNum(Host.get("env.number"));
        status.setEnvName(Host.get("env.name"));
        status.setDcIds(Collections.singletonList(201L));
        status.setSegmentDetails(Arrays.asList(segment(ProcessCode.APPSTORE_UPDATE, SegmentStatusEnum.SUCCESS),
                segment(ProcessCode.DATACNETER_UPDATE, SegmentStatusEnum.RUNNING)));
        // The result column and the stat inside statuslog are both set to RUNNING, so print can
        // show each one separately after start.
        Host.save("mc_upgrade_status", CRASHED_UPDATE_ID, "envid", Host.envId, "createtime", new Date(),
                "statuslog", JSON.toJSONString(status), "result", UpgradeStatusEnum.RUNNING.getCode());
        print("before start");
    }

    public static void run(String[] args) throws InterruptedException {
        print("after start");
        UpgradeShutdownFactory.getHelper().shutdown(UNKNOWN_UPDATE_ID);
        System.out.println("stop request for unknown id " + UNKNOWN_UPDATE_ID + " queued: "
                + UpgradeShutdownFactory.getHelper().exits(UNKNOWN_UPDATE_ID));
        // The second check after this pause shows whether the scan dropped the queued request.
        Thread.sleep(2500);
        System.out.println("stop request for unknown id " + UNKNOWN_UPDATE_ID + " after the scan: "
                + UpgradeShutdownFactory.getHelper().exits(UNKNOWN_UPDATE_ID));
    }

    private static SegmentDetails segment(ProcessCode code, SegmentStatusEnum state) {
        SegmentDetails segment = new SegmentDetails();
        segment.setProcessCode(code);
        segment.setStatus(state);
        segment.setConsumingTime(0L);
        return segment;
    }

    private static void print(String when) {
        DynamicObject row = QueryServiceHelper.queryOne("mc_upgrade_status", "id,result,statuslog",
                new QFilter[]{new QFilter("id", "=", CRASHED_UPDATE_ID)});
        // Stat and segment states come from the statuslog JSON, not from the result column.
        UpgradeStatus status = JSON.parseObject(row.getString("statuslog"), UpgradeStatus.class);
        StringBuilder segments = new StringBuilder();
        for (SegmentDetails segment : status.getSegmentDetails()) {
            segments.append(' ').append(segment.getProcessCode()).append('=').append(segment.getStatus());
        }
        System.out.println(when + ": upgrade " + CRASHED_UPDATE_ID + " result=" + row.getString("result")
                + " stat=" + status.getStat() + " segments:" + segments);
    }
}
