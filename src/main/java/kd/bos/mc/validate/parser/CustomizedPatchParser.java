/*
 * Checks that a customized patch carries customer certification matching the tenants of the target
 * environment, but only for product versions at or above BOUNDARY_VERSION. The patch descriptor
 * and cluster id are fixed at construction, and both check overloads read them without changing
 * any state. check() looks up tenants by cluster and passes if any one tenant matches any
 * credit-code entry. check(dcIds) looks up tenants by datacenter and requires every tenant to
 * match, listing the tenant numbers that fail. Any failure raises IllegalPatchException with a
 * localized message naming the cluster number.
 */
package kd.bos.mc.validate.parser;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.core.env.version.TenantInfo;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upload.IllegalPatchException;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.xml.seppkg.Certification;
import kd.bos.mc.xml.seppkg.CreditCode;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

/**
 * 定制补丁验证(针对7.0及以上版本)
 * <p>
 * 补丁中的客户认证信息(企业名称和信用代码)需与环境上的租户客户信息一致。
 */
public class CustomizedPatchParser {

    /**
     * 验证定制版补丁版本分界点
     */
    private static final String BOUNDARY_VERSION = "7.0";

    /**
     * Used by check() to fetch the cluster's tenants, and by both checks to look up the cluster
     * number shown in error messages.
     */
    private final long clusterId;

    /**
     * 补丁描述信息
     */
    private final KdpkgsV2 kdpkgsV2;

    public CustomizedPatchParser(long clusterId, KdpkgsV2 kdpkgsV2) {
        this.clusterId = clusterId;
        this.kdpkgsV2 = kdpkgsV2;
    }

    /**
     * UC定制化补丁安装前的客户认证
     */
    public void check() {
        String version = kdpkgsV2.getProduct().getVersion();
        // A version that compares below BOUNDARY_VERSION skips certification entirely, so such
        // patches pass without any credit codes.
        if (Tools.compareVersion(version, BOUNDARY_VERSION) < 0) {
            return;
        }
        Certification certification = kdpkgsV2.getCertification();
        // 定制版UC现场,补丁上的客户信息应该是c.creditCodes[]
        if (certification == null || certification.getCreditCodes() == null) {
            String message = ResManager.loadKDString("补丁描述文件不正确，缺少客户认证信息，不允许上传。", "CustomizedPatchParser_0", "bos-mc-upgrade", new Object[0]);
            throw new IllegalPatchException(message);
        }
        // One flag spans both loops: the inner break only leaves the credit-code loop, so the
        // outer loop tests the flag again to stop scanning tenants.
        boolean isMatch = false;
        List<CreditCode> creditCodes = certification.getCreditCodes();
        List<TenantInfo> info = TenantService.getTenantEnterpriseInfo(clusterId);
        for (TenantInfo item : info) {
            String identificationNumber = item.getIdentificationNumber();
            String customerName = item.getCustomerName();
            for (CreditCode creditCode : creditCodes) {
                String code = creditCode.getCode();
                String cname = creditCode.getCname();
                // Code and name must both match within the same credit-code entry; a tenant whose
                // code matches one entry and whose name matches another does not count.
                if (StringUtils.equals(code, identificationNumber) && StringUtils.equals(cname, customerName)) {
                    isMatch = true;
                    break;
                }
            }
            if (isMatch) {
                break;
            }
        }
        // When the cluster has no tenants the flag stays false, so the patch is rejected.
        if (!isMatch) {
            String clusterNumber = EnvironmentService.getEnvNumber(clusterId);
            String message = String.format(ResManager.loadKDString("集群【%s】中包含的租户的企业名称或统一社会信用代码，与补丁中的均不匹配，不允许上传。", "CustomizedPatchParser_1", "bos-mc-upgrade", new Object[0]), clusterNumber);
            throw new IllegalPatchException(message);
        }
    }


    /**
     * UC定制化补丁安装前的客户认证
     * <p>
     * 当前方案，被升级的所有租户都要与补丁中的企业名称和信用代码匹配才行
     *
     * @param dcIds 数据中心ID列表
     */
    public void check(List<Long> dcIds) {
        String version = kdpkgsV2.getProduct().getVersion();
        if (Tools.compareVersion(version, BOUNDARY_VERSION) < 0) {
            return;
        }
        Certification certification = kdpkgsV2.getCertification();
        // 定制版UC现场,补丁上的客户信息应该是c.creditCodes[]
        if (certification == null || certification.getCreditCodes() == null) {
            String message = ResManager.loadKDString("补丁描述文件不正确，缺少客户认证信息，不允许升级。", "CustomizedPatchParser_2", "bos-mc-upgrade", new Object[0]);
            throw new IllegalPatchException(message);
        }
        List<CreditCode> creditCodes = certification.getCreditCodes();
        // Tenants come from the datacenter IDs, while the cluster number in the message still
        // comes from clusterId.
        List<TenantInfo> info = TenantService.getTenantEnterpriseInfo(dcIds);
        List<String> tenants = new ArrayList<>();
        for (TenantInfo item : info) {
            String identificationNumber = item.getIdentificationNumber();
            String customerName = item.getCustomerName();
            // Each tenant is tested on its own against all credit codes, so one matching tenant
            // cannot cover for another.
            boolean isMatch = creditCodes.stream().anyMatch(x -> StringUtils.equals(x.getCode(), identificationNumber) && StringUtils.equals(x.getCname(), customerName));
            if (!isMatch) {
                tenants.add(item.getTenantNumber());
            }
        }
        // With no tenants in the given datacenters the list stays empty and the check passes,
        // unlike check(), which rejects that case.
        if (!tenants.isEmpty()) {
            // For example, unmatched tenants t1 and t2 are reported as "t1,t2".
            String tenantNumbers = String.join(",", tenants);
            String clusterNumber = EnvironmentService.getEnvNumber(clusterId);
            String format = ResManager.loadKDString("当前集群环境【%1$s】下的租户【%2$s】的企业名称或统一社会信用代码与该补丁包中不一致，不允许升级。", "CustomizedPatchParser_3", "bos-mc-upgrade", new Object[0]);
            String message = String.format(format, clusterNumber, tenantNumbers);
            throw new IllegalPatchException(message);
        }
    }
}
