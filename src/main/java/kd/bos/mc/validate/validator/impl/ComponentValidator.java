/*
 * Runs one of the two component checks a job names and records pass or failure on it. Each private
 * check returns null when it passes or a localized message when it fails. validate turns that
 * message into an error whose code depends on the job's type number.
 */
package kd.bos.mc.validate.validator.impl;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.mc.validate.validator.IValidator;

/**
 * Checks of category 4: the cluster's service answers at its URL, and each third-party package
 * chosen in the options is in the app store's "cus" folder.
 */
public class ComponentValidator extends AbstractValidator implements IValidator {
    @Override
    public ValidateCategory category() {
        return new ValidateCategory(4);
    }

    @Override
    public List<ValidateType> validateTypes() {
        return Arrays.asList(new ValidateType(12), new ValidateType(13));
    }

    /**
     * A type number other than the two known ones leaves failure null, so the job passes.
     */
    @Override
    public void validate(ValidateContext context, ValidateJob job) {
        String failure = "component_service".equals(job.getTypeNumber()) ? service(context.getServiceUrl())
                : "dependency_third_party_package".equals(job.getTypeNumber()) ? packages(context, job) : null;
        if (failure == null) {
            this.success(job);
        } else {
            // component_service failures get MC-005-001; every other failure, which can only come
            // from the package check, gets MC-005-002.
            this.error(job, new ErrorCode("component_service".equals(job.getTypeNumber()) ? "MC-005-001" : "MC-005-002", failure));
        }
    }

    /**
     * Any HTTP status, error statuses included, counts as reachable, because getResponseCode
     * returns it without throwing. Only connection problems fail: a bad URL, a refused connection,
     * or a connect or read timeout of 10 seconds.
     */
    private String service(String url) {
        String message = ResManager.loadKDString("集群服务地址【%s】无法访问：%s", "ComponentValidator_0", "bos-mc-upgrade", new Object[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.getResponseCode();
            connection.disconnect();
            return null;
        } catch (Exception ex) {
            return String.format(message, url, ex.getMessage());
        }
    }

    private String packages(ValidateContext context, ValidateJob job) {
        List<String> names = context.getCusFileNames();
        // With no packages chosen or no app store machine there is nothing to check, and the job
        // passes.
        if (names == null || names.isEmpty() || context.getAppstoreMachine() == null) {
            return null;
        }
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            ValidateDispatcher.updateExtend(job.getJobId(), name);
            // Single quotes are stripped from the name so it cannot end the quoted path, and the
            // app store path must end with a separator. For example, path "/data/store/" and name
            // "a'b.jar" give ls '/data/store/cus/ab.jar'.
            String cmd = "ls '" + context.getAppstorePath() + "cus/" + name.replace("'", "") + "'";
            if (!SCPUtils.isResultOk(SCPUtils.execShell(context.getAppstoreMachine(), cmd))) {
                missing.add(name);
            }
        }
        return missing.isEmpty() ? null : String.format(ResManager.loadKDString("应用仓库中缺少第三方依赖包：%s",
                "ComponentValidator_1", "bos-mc-upgrade", new Object[0]), StringUtils.join(missing.toArray(), ","));
    }
}
