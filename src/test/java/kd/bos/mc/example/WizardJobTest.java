/*
 * Walks the upgrade wizard through WizardJob, without and with validation, and follows the upgrade
 * it starts until it ends.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

class WizardJobTest {

    @Test
    void wizardChecksTheDataCenterThenStartsTheUpgradeAndOpensItsProgress() throws Exception {
        Host.boot(WizardJob.class);

        FormView wizard = WizardJob.walk(false);

        // Among the items shown there must be the tip asking to choose a data center first, from
        // the wizard's data-center check.
        assertTrue(wizard.shown.stream().anyMatch(item -> "tip".equals(item.kind) && item.text.equals("请先选择数据中心。")));
        // The upgrade the wizard started ends SUCCESS with two segments and leaves the jar at 308
        // bytes.
        UpgradeStatus status = UpgradeJob.await(WizardJob.updateId(wizard)).toJavaObject(UpgradeStatus.class);
        assertEquals(UpgradeStatusEnum.SUCCESS, status.getStat());
        assertEquals(2, status.getSegmentDetails().size());
        assertEquals(308, UpgradeJob.oldJar().length());
    }

    @Test
    void withValidationOnTheChecksPassOnStepValidateBeforeTheUpgradeStarts() throws Exception {
        Host.boot(WizardJob.class);

        FormView wizard = WizardJob.walk(true);

        // With validation on, the step_validate page's status must be A, and the upgrade is
        // awaited only after that check.
        assertEquals("A", WizardJob.page(wizard, "step_validate").getModel().getValue("status"));
        assertEquals(UpgradeStatusEnum.SUCCESS,
                UpgradeJob.await(WizardJob.updateId(wizard)).toJavaObject(UpgradeStatus.class).getStat());
    }
}
