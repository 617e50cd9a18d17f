/*
 * Boots the host for DescriptionJob and checks the text that DescriptionJob.show builds from a
 * whole third-party patch detail and from a split patch detail, each ending in a product line.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mc.upgrade.PatchXmlUtil;

class DescriptionJobTest {

    @Test
    void descriptionFormShowsThePatchDescription() throws Exception {
        Host.boot(DescriptionJob.class);
        assertTrue(DescriptionJob.show(PatchXmlUtil.createWholePatchDetail(PatchXmlUtil.getKdpkgs("third/")))
                .endsWith("contactnotes  \r\n"));
        assertTrue(DescriptionJob.show(PatchXmlUtil.createSepPatchDetail("sep-v/")).endsWith("leavebalance  \r\n"));
    }
}
