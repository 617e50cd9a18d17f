/*
 * Exercises the gray-upgrade flow end to end, and the parsing of data-center replies to gray
 * operations. The first test runs GrayJob, then reads the gray version, gray history and
 * data-center version tables through QueryServiceHelper, filtered per product by prod. It also
 * reads the app-group nodes from the test ZooKeeper. The second test feeds canned JSON replies to
 * the async and sync result parsers and expects each to fail.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.junit.jupiter.api.Test;

import kd.bos.mc.upgrade.gray.AsyncGrayInvokeResult;
import kd.bos.mc.upgrade.gray.GrayInvokeResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class GrayJobTest {

    @Test
    void grayUpgradeThenFinishOneAndCancelTheOther() throws Exception {
        Host.boot(GrayJob.class);
        GrayJob.run(new String[0]);

        // The finished product acme_crm keeps a TERMINATED gray version row, while the cancelled
        // acme_hr has none left; history keeps SUCCESS for one and TERMINATION for the other.
        assertEquals("TERMINATED", state("acme_crm"));
        assertNull(QueryServiceHelper.queryOne("mc_grayversion", "state", prod("acme_hr")));
        assertEquals("SUCCESS", QueryServiceHelper.queryOne("mc_grayhistory", "finalstate", prod("acme_crm"))
                .getString("finalstate"));
        assertEquals("TERMINATION", QueryServiceHelper.queryOne("mc_grayhistory", "finalstate", prod("acme_hr"))
                .getString("finalstate"));
        // acme_crm ends with two version rows in mc_datacenter_versions.
        assertEquals(2, QueryServiceHelper.query("mc_datacenter_versions", "version",
                new QFilter[]{new QFilter("productnumber", "=", "acme_crm")}).size());
        // A separate Curator client with a single 100 ms retry reads the group nodes, and
        // try-with-resources closes it after the checks.
        try (CuratorFramework zk = CuratorFrameworkFactory.newClient(Host.zookeeper.getConnectString(),
                new RetryOneTime(100))) {
            zk.start();
            assertEquals("acme-app=g00001", new String(zk.getData().forPath("/dev/common/mainAppGroup"),
                    StandardCharsets.UTF_8));
            assertEquals("", new String(zk.getData().forPath("/dev/common/grayingAppGroup"), StandardCharsets.UTF_8));
        }
    }

    @Test
    void failedOrIncompleteDataCenterRepliesFailTheGrayOperation() throws Exception {
        Host.boot(GrayJob.class);
        AsyncGrayInvokeResult async = new AsyncGrayInvokeResult();
        // Reply 201 has status 0 with warn false, and reply 202 has status 1 with no warn field;
        // both are expected among the failed data centers once resolve has run.
        async.addResponse("201", "{\"success\":true,\"data\":{\"status\":0,\"warn\":false}}");
        async.addResponse("202", "{\"success\":true,\"data\":{\"status\":1}}");
        async.resolve();
        assertFalse(async.isSuccess());
        // The list is sorted so the comparison does not depend on the order getFailDatacenters
        // returns.
        assertEquals(Arrays.asList("201", "202"), async.getFailDatacenters().stream().sorted().toList());

        GrayInvokeResult sync = new GrayInvokeResult();
        // A reply whose success flag is false fails the synchronous result.
        sync.addResponse("201", "{\"success\":false,\"data\":{\"message\":\"no such group\"}}");
        sync.resolve();
        assertFalse(sync.isSuccess());
    }

    /**
     * queryOne gives null for a missing row, as the acme_hr check relies on, so this helper throws
     * NullPointerException for a product without a gray version.
     */
    private static String state(String prod) {
        return QueryServiceHelper.queryOne("mc_grayversion", "state", prod(prod)).getString("state");
    }

    /**
     * Filters on prodnum, the product column shared by mc_grayversion and mc_grayhistory;
     * mc_datacenter_versions uses productnumber instead.
     */
    private static QFilter[] prod(String prod) {
        return new QFilter[]{new QFilter("prodnum", "=", prod)};
    }
}
