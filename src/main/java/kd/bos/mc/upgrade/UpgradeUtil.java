/*
 * Static helpers behind cluster upgrades: they resolve which upgrade steps run, check that an
 * environment and its data centers can be upgraded, and turn patch descriptions into PatchInfo
 * objects. Patch descriptions come from a patch XML, from a list of data-model package URLs, or
 * from separately shipped patch folders, and all three paths end in one PatchInfo. Progress is
 * read back from the newest mc_upgrade_status row, and step logs come from two log stores, the
 * second used only when the first yields nothing. The class also records versions after an
 * upgrade, opens progress forms, and releases the cluster upgrade lock. Its incremental file merge
 * downloads an app package and a patch, then overlays the patch onto the package.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.Constants;
import kd.bos.mc.common.constant.UpgradeConfigConst;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.configuration.pojo.Configuration;
import kd.bos.mc.core.env.version.ProductType;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.service.UpgradeOptionService;
import kd.bos.mc.service.UpgradeRecordService;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.upgrade.sep.SepVersionComparator;
import kd.bos.mc.upgrade.sep.VersionComparatorFactory;
import kd.bos.mc.utils.JarUtils;
import kd.bos.mc.utils.NginxUtils;
import kd.bos.mc.utils.ProcessHelper;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.record.RecordList;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.ptc.PtcList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.xmlbeans.impl.common.JarHelper;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class UpgradeUtil {
    /**
     * Logs with the same class as LOGGER; within this class only deleteFile uses this one.
     */
    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeUtil.class);
    public static final String LOG_PROGRESS_ONLY = "p";
    public static final String LOG_PROGRESS_AND_LOGS = "s";
    public static final int UPGRADE_FULL_PROGRESS = 100;
    /**
     * Stands in a separate-patch id where a path separator belongs; createSepPatchInfo turns each
     * occurrence into File.separator before building the patch folder path.
     */
    public static final String SEP_PATCH_ID_SEPARATOR = "#__";

	private UpgradeUtil() {
	}

    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeUtil.class);
    /**
     * Product number under which the most recent data-model upgrade version of a data center is
     * looked up in getDms.
     */
    public static final String DEFAULT_DM_UPGRADE_PROD_NUM="cosmic_dm_upgrade";

    /**
     * Builds the step switch map for an upgrade. Explicit unit values win: null values are dropped
     * and the rest are stringified. With no unit map, the cluster's advanced settings are used
     * instead. Any known key still missing then gets a default of "true", except the jar hot-swap
     * key, which gets "false". For example, an empty unit map yields every known key as "true"
     * apart from mc.upgrade.jarhotswap.
     */
    public static Map<String, String> getUpgradeConf(long envId, Map<String, Object> executeUnitMap) {

        Map<String, String> configs = new HashMap<>();
		if (Objects.nonNull(executeUnitMap)) {
			for (Map.Entry<String, Object> entry : executeUnitMap.entrySet()) {
				if (Objects.isNull(entry.getValue())) {
					continue;
				}
				configs.put(entry.getKey(), entry.getValue().toString());
			}
		} else {
			configs = getClusterUpgradeConf(envId);
		}

        for (String key : UpgradeConfigConst.UPGRADE_CONFIGS) {
            if (Objects.isNull(configs.get(key))) {
				if ("mc.upgrade.jarhotswap".equals(key)) {
					configs.put(key, Boolean.FALSE.toString());
				} else {
					configs.put(key, Boolean.TRUE.toString());
				}
            }
        }
		return configs;
	}

    public static Map<String,String> getClusterUpgradeConf(long envId){
		Map<String, String> res = new HashMap<>();
		// Only keys listed in UpgradeConfigConst.UPGRADE_CONFIGS are kept. Values are lower-cased
		// so that later string checks see "true" or "false", whatever case was stored.
		Map<String, String> advanceCfgMap = UpgradeOptionService.getClusterAdvanceCfgMap(envId);
        for (Map.Entry<String, String> config : advanceCfgMap.entrySet()) {
            if(ArrayUtils.contains(UpgradeConfigConst.UPGRADE_CONFIGS,config.getKey())) {
				res.put(config.getKey(), config.getValue().toLowerCase());
            }
        }

		return res;

    }

    /**
     * A step runs unless its value is "false" in any letter case. A missing value (null) or any
     * other text, such as "no", still counts as run.
     */
    public static boolean needToExecute(String upgradeConf) {
        return upgradeConf == null || !upgradeConf.equalsIgnoreCase("false");
    }
    
    public static boolean hasWarnStatus(long updateId,ProcessCode processCode) {
    	return hasWarnStatus(updateId, null, processCode);
    }
    
    /**
     * Checks whether the data-center update log holds a WARN row for this update and process code.
     * When dcId is null, no data-center filter is added, so a warning on any data center counts.
     */
    public static boolean hasWarnStatus(long updateId, Long dcId,ProcessCode processCode) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("excutenumber", "=", updateId));
        filters.add(new QFilter("state", "=", DMStatusEnum.WARN.name()));
        filters.add(new QFilter("processcode", "=", processCode.getProcessCode()));
        if(!Objects.isNull(dcId)) {
        	filters.add(new QFilter("datacenterid", "=", dcId));
        }
        return QueryServiceHelper.exists("mc_datacenter_update_log", filters.toArray(new QFilter[0]));
    }

    public static boolean isUpdating(long envId) {
        return isUpdating(envId, 0);
    }

    /**
     * Reads the newest status JSON of the environment and reports RUNNING. A dcId of 0 means any
     * data center: RUNNING alone returns true. Otherwise the dcId must appear in the status's
     * "dcIds" list, and a missing list counts as not updating. No status row, or a non-RUNNING
     * stat, gives false.
     */
    public static boolean isUpdating(long envId, long dcId) {
        String upgradeData = getUpgradeData(envId);
        if (StringUtils.isNotEmpty(upgradeData)) {
            JSONObject status = JSON.parseObject(upgradeData);
            String stat = status.getString("stat");
            if (UpgradeStatusEnum.RUNNING.name().equals(stat)) {
            	if (dcId == 0) {
            		return true;
            	}
                Object dcIds = status.get("dcIds");
                if (Objects.isNull(dcIds)) {
					return false;
				}
                List<Long> updatingDcIds = (List<Long>) dcIds;
                return updatingDcIds.contains(dcId);
            }
        }
        return false;
    }

    /**
     * Queries the logging tables for the events of one update in time order. The update id is
     * matched against MAPPED_VALUE, and the process code, when given, against MAPPED_KEY.
     * Parameter type 12 is java.sql.Types.VARCHAR, so both values are bound as strings. Query
     * failures are logged and give null, which callers must handle.
     */
    public static DataSet getLog(String processCode, Long updateId) {
        String sql;
        List<SqlParameter> param = new ArrayList<>();
        param.add(new SqlParameter(12, updateId.toString()));
        if (StringUtils.isEmpty(processCode)) {
            sql = "SELECT * FROM T_MC_LOGGING_EVENT_PROPERTY PROPERTY, " +
                    "T_MC_LOGGING_EVENT EVENT WHERE PROPERTY.EVENT_ID = EVENT.EVENT_ID AND MAPPED_VALUE = ? ORDER BY " +
                    "EVENT.TIMESTMP ASC";
        } else {
            sql = "SELECT * FROM T_MC_LOGGING_EVENT_PROPERTY PROPERTY, " +
                    "T_MC_LOGGING_EVENT EVENT WHERE PROPERTY.EVENT_ID = EVENT.EVENT_ID AND MAPPED_VALUE = ? AND MAPPED_KEY = ? ORDER BY " +
                    "EVENT.TIMESTMP ASC";
            param.add(new SqlParameter(12, processCode));
        }
        try {
            return DB.queryDataSet("queryUpgradeSegmentLog", DBRoute.basedata, sql, param.toArray(new SqlParameter[0]));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return null;
        }
    }

    /**
     * Tries the formatted event-table log first. When that yields null (query failure) or no rows,
     * it falls back to UpgradeLoggerHelper's formatted log for the same update and process code.
     */
    public static JSONArray getEnvUpdateLogs(long updateId,String processCode) {
        JSONArray res=getEnvUpdateLogs_01(updateId,processCode);
        if(res==null||res.isEmpty()){
            res=getEnvUpdateLogs_02(updateId,processCode);
        }
        return res;
    }

	private static JSONArray getEnvUpdateLogs_02(long updateId, String processCode) {
		return UpgradeLoggerHelper.getFormatLog(updateId,processCode);

	}

	private static JSONArray getEnvUpdateLogs_01(long updateId, String processCode) {
		JSONArray jsonArray = new JSONArray();
        // A null DataSet is allowed as a try-with-resources resource; the close is then skipped,
        // and null is returned so the caller falls back to the other log source.
        try (DataSet data = getLog(processCode, updateId);) {
        	if (data == null) {
                return null;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            while (data.hasNext()) {
                Row next = data.next();
                // Each row becomes one line: a millisecond timestamp, the level, then
                // class.method:line, then " ---> " and the message.
                String format_log_string = sdf.format(next.get("timestmp")) + " " +
                        next.getString("level_string") + " " +
                        next.getString("caller_class") + "." + next.getString("caller_method") + ":" +
                        next.getString("caller_line") +
                        " ---> " + next.getString("formatted_message");
                jsonArray.add(format_log_string);
            }
		}
		return jsonArray;
	}

	/**
	 * Loads the environment and refuses to upgrade it: error code 619 is thrown when the
	 * environment is missing or when checkEnvInfo4Upgrade rejects it.
	 */
	public static Environment getEnv4Upgrade(Long envId) {
		Environment env = EnvironmentService.getEnvironment(envId);
        if (Objects.isNull(env)){
            ErrorCode error = new ErrorCode(String.valueOf(619),
					ResManager.loadKDString("未发现环境信息",
									"UpgradeUtil_0", "bos-mc-upgrade"));
            throw new KDException(error);
        }
        if (!checkEnvInfo4Upgrade(env)){
            ErrorCode error = new ErrorCode(String.valueOf(619),
					ResManager.loadKDString("请完善环境应用仓库、静态资源、云平台(如果启用金蝶云平台)的相关信息。",
									"UpgradeUtil_1", "bos-mc-upgrade"));
            throw new KDException(error);
        }
        return env;
    }

	public static List<DataCenter> getDataCenters(Long envId) {
		return getDataCenters(envId, null);
	}

	/**
	 * Fetches the data centers selected by the comma-separated id string, passing true to the
	 * service. An empty result throws error 625, so callers never get an empty list.
	 */
	public static List<DataCenter> getDataCenters(Long envId, String datacenterIds) {
        List<DataCenter> dataCenters = DataCenterService.getDataCenters(envId, datacenterIds, true);
        if (dataCenters.isEmpty()) {
            ErrorCode error = new ErrorCode(String.valueOf(625),
					ResManager.loadKDString("环境中未发现启用数据中心信息，无法升级。请启用需要升级的数据中心。",
									"UpgradeUtil_2", "bos-mc-upgrade"));
            throw new KDException(error);
        }
        return dataCenters;
    }

    /**
     * Validates the environment before an upgrade. A null environment fails. When the cloud
     * platform is enabled, each cloud credential field must be non-empty. The app-store and
     * static-resource machine checks run only when the environment has no nginx server deployed.
     * The static-resource check fails if either the machine info check fails or its path is blank.
     */
    public static boolean checkEnvInfo4Upgrade(Environment env){

        if (env == null)return false;

        boolean isNginxServer = NginxUtils.isDeployNginxServer(env.getId());

        String region = env.getKdcloud_region();
        String pid = env.getKdcloud_pid();
        String cname =  env.getKdcloud_cname();
        String X_Console_Ukey =  env.getKdcloud_xconsoleukey();
        String X_Api_ClientID = env.getKdcloud_pid();
        String X_Api_ClientSecret = env.getKdcloud_xapiclientsecret();

        boolean isUseKDCloud = env.getIsusekdcloud();
        if(isUseKDCloud && (StringUtils.isEmpty(region) || StringUtils.isEmpty(pid) || StringUtils.isEmpty(cname) || StringUtils.isEmpty(X_Console_Ukey) || StringUtils.isEmpty(X_Api_ClientID) || StringUtils.isEmpty(X_Api_ClientSecret)))
            return false;

        if (!isNginxServer) {
            String path = env.getAppstore_machine_path();
            if (!MachineService.checkMachineInform(env.getAppstore_machine()) && StringUtils.isBlank(path)) {
                LOGGER.error(ResManager.loadKDString("环境中应用仓库相关信息不足，请完善环境配置信息。",
						"UpgradeUtil_3", "bos-mc-upgrade"));
                return false;
            }
            path = env.getStatic_rs_machine_path();
            if (!MachineService.checkMachineInform(env.getStatic_rs_machine()) || StringUtils.isBlank(path)) {
                LOGGER.error(ResManager.loadKDString("环境中静态资源信息不足，请完善环境配置信息。",
						"UpgradeUtil_4", "bos-mc-upgrade"));
                return false;
            }
        }

        return true;
    }

    public static Document readXMLConf(String urls) {
        SAXReader reader = SAXReaderFactory.getSAXReader();
        String[] urlsArray = urls.split(",");
        for (String url : urlsArray) {
            if (StringUtils.isNotEmpty(url) && (url.startsWith("file://") || url.startsWith("file:\\\\"))) {
                url = url.replaceFirst("file://", "");
                // replaceFirst takes a regex, so this pattern removes "file:" followed by two
                // backslashes.
                url = url.replaceFirst("file:\\\\\\\\", "");
            }
            try {
                Document doc = reader.read(url);
                return doc;
            } catch (DocumentException e) {
                LOGGER.error(e.getMessage());
            }
        }
        return null;
    }

    public static PatchInfo getPatchInfo(Long envId, String path, String productNumber, String datacenterIds, Map<String, String> executeUnitMap) {
        return getPatchInfo(envId, path, productNumber, datacenterIds, executeUnitMap, null, null);
    }

    /**
     * Main XML-patch path. It validates the environment and data centers, and loads the patch
     * document from the given path, or the default patch when the path is empty. It rejects a
     * missing document or a format above 4.2, and builds a parser. When pvMap4Verify is given,
     * every product in the patch must have a target version there that equals the patch version.
     * For example, a target "5.0" against patch "5.1" throws UpdateException. For an MC
     * environment, the data-model jar version is also set.
     */
    public static PatchInfo getPatchInfo(long envId, String path, String productNumber, String datacenterIds, Map<String, String> executeUnitMap,
            List<String> customDmNames, Map<String, String> pvMap4Verify) {

        Environment env = UpgradeUtil.getEnv4Upgrade(envId);
        List<DataCenter> dataCenters = UpgradeUtil.getDataCenters(envId, datacenterIds);
        DocPathValue docPath = StringUtils.isEmpty(path) ? PatchXmlUtil.getDefaultPatchDoc() : PatchXmlUtil.loadFileByPath(path);
        if (docPath == null) {
            ErrorCode error = new ErrorCode(String.valueOf(625),
					ResManager.loadKDString("补丁解析错误，无法使用升级功能。",
									"UpgradeUtil_5", "bos-mc-upgrade"));
            throw new KDException(error);
        }
		if (!PatchXmlUtil.checkPatchFormatVersion(docPath, "4.2")) {
			ErrorCode error = new ErrorCode(String.valueOf(625),
					String.format(ResManager.loadKDString("当前MC无法支持此补丁包版本(当前MC版本：%1$s，支持的补丁包格式最大版本：%2$s)",
							"UpgradeUtil_6", "bos-mc-upgrade"), "1.0", "4.2"));
            throw new KDException(error);
        }
        AbstractXmlParser parser = PatchXmlUtil.getXmlParser(docPath, productNumber, dataCenters, env, customDmNames);

		Map<String, ProductInfo> productInfo = parser.getProductInfo();
		Set<String> productNumbers = parser.getProductNumbers();

		if (Objects.nonNull(pvMap4Verify)) {
			for (String pn : productNumbers) {
				ProductInfo info = productInfo.get(pn);
				if (Objects.isNull(info)) {
					throw new UpdateException(String.format(ResManager.loadKDString(
							"无法获取产品编码为[%s]的补丁信息", "UpgradeUtil_7", "bos-mc-upgrade"), pn));
				}
				if (Objects.isNull(pvMap4Verify.get(pn))) {
					throw new UpdateException(String.format(ResManager.loadKDString("无法获取产品编码为[%s]的目标版本信息",
							"UpgradeUtil_8", "bos-mc-upgrade"), pn));
				}
				String dstVersion = pvMap4Verify.get(pn);
				if (!dstVersion.equals(info.getVersion())) {
					throw new UpdateException(String.format(ResManager.loadKDString(
							"产品编码为[%1$s]版本信息不一致，升级目标版本[%2$s]，当前补丁版本[%3$s]",
							"UpgradeUtil_9", "bos-mc-upgrade"), pn, dstVersion, info.getVersion()));
				}
			}
		}
		try {
			PatchInfo patchInfo = parser.getPatchInfo(envId, executeUnitMap);
			if (CommonUtils.isMCEnv(envId)) {
				patchInfo.setDmVersion(PatchXmlUtil.getJarVersionByParser(parser));
            }
			return patchInfo;
		} catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			// KDExceptions pass through unchanged so their specific codes reach the caller; any
			// other exception is reported as the generic parse error 609.
			if (e instanceof KDException) {
				throw (KDException) e;
			}
            ErrorCode error = new ErrorCode(String.valueOf(609),
					ResManager.loadKDString("解析补丁出错",
									"UpgradeUtil_10", "bos-mc-upgrade"));
            throw new KDException(error);
        }
    }

	/**
	 * Variant for callers that already hold the environment, data centers and document. It does no
	 * version checks, and a parser failure is only logged, so the result may be null.
	 */
	public static PatchInfo getPatchInfo(Environment environment, List<DataCenter> dataCenters, DocPathValue docPath, String product,
			Map<String, String> executeSteps) {
		AbstractXmlParser parser = PatchXmlUtil.getXmlParser(docPath, product, dataCenters, environment, null);
		PatchInfo patchInfo = null;
		try {
			patchInfo = parser.getPatchInfo(environment.getId(), executeSteps);
		} catch (Exception ex) {
			LOGGER.error(ResManager.loadKDString("升级校验构造PatchInfo失败，原因：", "UpgradeUtil_11",
							"bos-mc-upgrade")
					+ ExceptionUtils.getExceptionStackTraceMessage(ex));
		}
		return patchInfo;
	}

    public static PatchInfo getPatchInfo(long envId, List<String> urls, String version, String datacenterIds, String prodNum) {
        return getPatchInfo(envId, urls, version, datacenterIds, prodNum, false);
    }

    /**
     * Builds a PatchInfo for data-model packages given as URLs, with no patch XML. A Kdpkgs tree
     * is assembled in memory with one forced product, one dm package and one app per URL. It then
     * goes through the same dmAnalysis and getDms steps used for real patches. Jar and static
     * resource lists stay empty, so only data-model work results.
     */
    public static PatchInfo getPatchInfo(long envId, List<String> urls, String version, String datacenterIds, String prodNum, boolean isParallelUpgrade) {
		Environment env = UpgradeUtil.getEnv4Upgrade(envId);
		List<DataCenter> dataCenters = UpgradeUtil.getDataCenters(envId, datacenterIds);
        List<Jar> jarZips = new ArrayList<>(0);
        Map<String, Object> staticRs = new HashMap<>(0);
        // One distinct random id per URL; the same index links each package id to its app's
        // resource, which is how dmAnalysis later finds the package of each app.
        List<String> getIdRandom = Tools.getDistinctRandom(9, urls.size());
        //模拟组建kdpkgs
        Kdpkgs kdpkgs = new Kdpkgs();
        kdpkgs.setVer(version);
        kdpkgs.setIsv("kingdee");
        Set<Kdpkg> kdpkgSet = new HashSet<>(16);
        Set<Product> products = new HashSet<>(16);
        Product product = new Product();
        Set<App> apps = new HashSet<>(16);

		for (int i = 0; i < urls.size(); i++) {
			String url = urls.get(i);
			String name = url.substring(url.lastIndexOf('/') + 1);
			Kdpkg kdpkg = new Kdpkg();
			kdpkg.setId(getIdRandom.get(i));
            // The md5 field is not a digest here: it is the current time in milliseconds followed
            // by the package id, which only makes the value unique per package.
            String md5Str = System.currentTimeMillis() + getIdRandom.get(i);
            kdpkg.setMd5(md5Str);
            kdpkg.setType("dm");
            kdpkg.setName(name);
            kdpkg.setSourcePath(url);
            kdpkgSet.add(kdpkg);
        }
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            String name = url.substring(url.lastIndexOf('/') + 1);
            App app = new App();
            app.setResource(getIdRandom.get(i));
            app.setVersion(version);
            // The app name is the file name without a trailing ".zip", e.g. ".../hr_dm.zip" gives
            // "hr_dm".
            app.setName(StringUtils.removeEnd(name, ".zip"));
            app.setForce("true");
            apps.add(app);
        }
        kdpkgs.setKdpkg(kdpkgSet);
        product.setApp(apps);
        product.setForce(true);
        product.setName(prodNum);
        product.setNameCN(ResManager.loadKDString("金蝶云苍穹平台-特殊",
				"UpgradeUtil_12", "bos-mc-upgrade"));
        product.setVersion(version);
        products.add(product);
        kdpkgs.setProducts(products);

        List<DM> dmAnalysis = UpgradeUtil.dmAnalysis(kdpkgs);
		Map<String, Object> dms = UpgradeUtil.getDms(dmAnalysis, dataCenters, envId, isParallelUpgrade);
		Map<String, ProductInfo> prodInfoes = new HashMap<>(4);
        ProductInfo prodInfo = new ProductInfo.Builder(prodNum,
				ResManager.loadKDString("金蝶云苍穹平台-特殊", "UpgradeUtil_12",
						"bos-mc-upgrade"), version, "").build();
        prodInfoes.put(prodNum, prodInfo);
        PatchInfo patchInfo = new PatchInfo(jarZips, dms, staticRs, prodInfoes,
                "upgradeForDm", version, false, true, env, dataCenters, version);
        return patchInfo;
    }

    /**
     * Sets the gray app group and app ids both on the patch and on its first product, so code
     * reading either place sees the same values.
     */
    public static void injectGrayAppGroup(PatchInfo patchInfo, String appGroup, String appIds) {
        patchInfo.appGroup(appGroup);
        patchInfo.appIds(appIds);
        ProductInfo productInfo = patchInfo.getFirstProductInfo();
        productInfo.setAppIds(appIds);
        productInfo.setAppGroup(appGroup);
    }

    /**
     * Flattens products, apps and the comma-separated resource ids of each app into one DM per
     * data-model package. Resources with no matching "dm" package are skipped. A DM is forced only
     * when both its product and its app are forced.
     */
    private static List<DM> dmAnalysis(Kdpkgs kdpkgs) {
        List<DM> res = new LinkedList<>();
        String isv = kdpkgs.getIsv();
		for (Product product : kdpkgs.getProducts()) {
			String productNum = product.getName();
			String productName = product.getNameCN();
			String productVer = product.getVersion();
            boolean productForce = product.isForce();
			String language = PatchXmlUtil.getLanguage(product);
            for (App app : product.getApp()) {
				String appVersion = app.getVersion();
				String appIds = app.getAppIds();
				String appName = app.getName();
				String appForce = app.getForce();
                for (String resourceId : app.getResource().split(",")) {
                    Kdpkg kdpkg = PatchXmlUtil.getKdpkg(kdpkgs.getKdpkg(), resourceId, "dm");
                    if (Objects.isNull(kdpkg))
                        continue;
					String kdpkgName = kdpkg.getName();
					String secret = PatchXmlUtil.getSecret(kdpkg);
					String sourcePath = PatchXmlUtil.getSourcePath(kdpkg);
					DM dm = DM.create()
							.isv(isv)
							.productNumber(productNum)
							.productName(productName)
							.productVersion(productVer)
							.ver(appVersion)
							.appIds(appIds)
							.appName(appName)
							.isForce(productForce && Boolean.parseBoolean(appForce))
							.secret(secret)
							.dmUrl(sourcePath)
							.name(kdpkgName)
							.language(language)
							.build();
					res.add(dm);
                }
            }
        }
        return res;
    }

    /**
     * Chooses, per data center, the DMs to run and groups them. A DM is kept when its version is
     * newer than or equal to the center's recorded product version, or when it is forced. A
     * product with no recorded version is treated as newer. For example, DM 1.2 against recorded
     * 1.3 is dropped unless forced. Kept DMs are filtered by center versions and ordered into
     * batches by the comparator. The result holds the total URL count, per-center counts, and
     * per-center entries, or null when no center has work or the center list is null.
     */
    private static Map<String, Object> getDms(List<DM> dmAnalysis, List<DataCenter> dataCenters, Long envId, boolean isParallelUpgrade) {
        if (dataCenters == null)
            return null;

        int dmCount = 0;
        Map<String, Integer> dcsDmCount = new HashMap<>();

        ArrayList<HashMap<String, Object>> dms = new ArrayList<>();
        PackComparator<DM> dmComparator = PackComparatorFactory.comparator(envId, isParallelUpgrade);
        for (DataCenter dataCenter : dataCenters) {
            Map<String, String> oldVersions = dataCenter.getVersions();
			String version = UpgradeVersionService
					.getRecentVersion(dataCenter.getCenterId(), DEFAULT_DM_UPGRADE_PROD_NUM);
            int dcDmCount = 0;
            List<List<DM>> dcDms = new ArrayList<>();
            HashSet<String> apps = new HashSet<>();
            List<DM> segDms = new ArrayList<>();
            for (DM dmItem : dmAnalysis) {
                // Works on a copy, because the version may be overwritten below per data center
                // while dmAnalysis is shared by all centers.
                DM dm = dmItem.copy();
                String productNumber = dm.getProductNumber();
				int compare;
				if (oldVersions != null && !StringUtils.isEmpty(oldVersions.get(productNumber))) {
					String oldVersion = oldVersions.get(productNumber);
					compare = Tools.compareVersion(dm.getVer(), oldVersion);

				} else {
					compare = 1;
				}
				if (compare == 1 || compare == 0 || dm.isForce()) {
                    String dmUrlStr = dm.getDmUrl();
					String appIds = dm.getAppIds();
					if (org.apache.commons.lang.StringUtils.isNotEmpty(dmUrlStr)) {
						if (kd.bos.util.StringUtils.isNotEmpty(appIds)) {
                            apps.addAll(Arrays.asList(appIds.split(",")));
                        }
                        // Counts each comma-separated URL of the DM, so a DM with two URLs adds 2
                        // to both the center count and the total.
                        String[] dmUrlArr = dmUrlStr.split(",");
						dcDmCount += dmUrlArr.length;
                        dmCount += dmUrlArr.length;
                        // When the center has a recent data-model upgrade version, it replaces the
                        // DM version for this center only.
                        if (StringUtils.isNotEmpty(version)) {
                        	dm.setVer(version);
						}
                        segDms.add(dm);
                    }
                }

            }

            if (!segDms.isEmpty()) {
            	DMFilter.byDCVersion(segDms, dataCenter.getVersions());
            	dcDms = dmComparator.oderDcDms(segDms);
            }
            
            // Centers with no counted URLs get no entry and no count, so callers see only centers
            // with work.
            if (dcDmCount > 0) {
				HashMap<String, Object> temp = new HashMap<>();
                temp.put("datacenter", dataCenter);
                temp.put("dms", dcDms);
                temp.put("apps", apps);
                dms.add(temp);
                dcsDmCount.put(String.valueOf(dataCenter.getCenterId()), dcDmCount);
            }
        }
        if (dms.isEmpty()) {
            return null;
        }
		HashMap<String, Object> result = new HashMap<>();
        result.put("dm_count", dmCount);
        result.put("dc_dms", dcsDmCount);

        result.put("dms", dms);
        return result;
    }

	/**
	 * Lists the patches in the configured patch warehouse as JSON rows for display. Each row
	 * carries the path, the products, names and versions joined with "|", the ISV, standard or
	 * non-standard type, description, times, and whether an upgrade is needed. Patches without
	 * products are skipped, and any failure on one patch is logged without stopping the others.
	 */
	public static List<JSONObject> getAllPatchInfo(long envId) {
		Environment environment = EnvironmentService.getEnvironment(envId);
		List<JSONObject> result = new ArrayList<>();
		String patchWarehousePath = SelfConfService.getPatchWarehousePath();
		boolean isWindows = Tools.isWindowsLoaclPath(patchWarehousePath);
		List<DocPathValue> patches = PatchXmlUtil.parseReleaseList(isWindows, patchWarehousePath);
		if (patches.isEmpty())
			return result;
		for (DocPathValue docPathValue : patches) {
			try {
				AbstractXmlParser parser = PatchXmlUtil.getXmlParser(docPathValue, null, null, environment);
				Map<String, ProductInfo> products = parser.getProductInfo();
				if (MapUtils.isEmpty(products))
					continue;
				boolean isStandard = parser.isStandard();
				Date modifyTime = docPathValue.getModifyTime();
				String path = docPathValue.getPath();
				String isv = parser.getIsv();
				String type = isStandard ? ResManager.loadKDString("标准", "UpgradeUtil_15",
						"bos-mc-upgrade")
						: ResManager.loadKDString("非标", "UpgradeUtil_16", "bos-mc-upgrade");
				String patchDesc = parser.getPatchDescription();
				String descContent = parser.getDescContent();
				String releaseTime = parser.getDescReleaseTime();
				boolean patchIsNeedUpgrade = parser.isNeedUpgrade(products);
				// A standard patch whose path ends with "latest" is flagged as the default choice.
				boolean isDefault = isStandard && docPathValue.getPath().endsWith("latest");
				String displayName = parser.getDisplayName();
				String patchSeparator = "|";
				List<String> patchNames = new ArrayList<>();
				List<String> patchVersions = new ArrayList<>();
				List<String> patchProducts = new ArrayList<>();
				// Standard patches with exactly two products are shown in fixed order, platform
				// then business, read by the product keys cosmic_bos and cosmic_biz.
				if (isStandard && products.size() == 2) {
					patchNames.add(new Constants().getCosmicBosName());
					patchNames.add(ResManager.loadKDString("业务", "UpgradeUtil_17",
							"bos-mc-upgrade"));
					patchVersions.add(products.get("cosmic_bos").getVersion());
					patchVersions.add(products.get("cosmic_biz").getVersion());
					patchProducts.add("cosmic_bos");
					patchProducts.add("cosmic_biz");
				} else {
					// 非标准补丁，或者产品数量不为2的补丁包
					for (Map.Entry<String, ProductInfo> entry : products.entrySet()) {
						ProductInfo productInfo = entry.getValue();
						patchNames.add(productInfo.getName());
						patchVersions.add(productInfo.getVersion());
						patchProducts.add(entry.getKey());
					}
				}
				// A display name, when present, replaces the joined version text, e.g. versions
				// "5.0" and "5.1" otherwise show as "5.0|5.1".
				String ver = StringUtils.isNotEmpty(displayName) ? displayName :
						String.join(patchSeparator, patchVersions);

				JSONObject obj = new JSONObject();
				obj.put("path", path);
				obj.put("products", String.join(patchSeparator, patchProducts));
				obj.put("name", String.join(patchSeparator, patchNames));
				obj.put("ver", ver);
				obj.put("isv", isv);
				obj.put("type", type);
				obj.put("isDefault", isDefault);
				obj.put("desc", patchDesc);
				obj.put("descContent", descContent);
				obj.put("modifyTime", modifyTime);
				obj.put("releaseTime", releaseTime);
				obj.put("needUpgrade", patchIsNeedUpgrade);
				result.add(obj);
			} catch (Exception e) {
				LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
		}
		return result;
	}


	/**
	 * These six methods each parse the release list of one separate-patch type ("v", "r", "eme",
	 * "lang", "cp", "ptc") against the given data-center versions.
	 */
	public static List<JSONObject> getVPatchInfo(JSONObject dcVersions) {
		return PatchXmlUtil.parseSepReleaseList(PatchXmlUtil.getNewSepReleaseFileUrl("v"), dcVersions, "v");
	}

	public static List<JSONObject> getRPatchInfo(JSONObject dcVersions) {
		return PatchXmlUtil.parseSepReleaseList(PatchXmlUtil.getNewSepReleaseFileUrl("r"), dcVersions, "r");
	}

	public static List<JSONObject> getEmePatchInfo(JSONObject dcVersions) {
		return PatchXmlUtil.parseSepReleaseList(PatchXmlUtil.getNewSepReleaseFileUrl("eme"), dcVersions, "eme");
	}

	public static List<JSONObject> getLangPatchInfo(JSONObject dcVersions) {
		return PatchXmlUtil.parseSepReleaseList(PatchXmlUtil.getNewSepReleaseFileUrl("lang"), dcVersions, "lang");
	}

	public static List<JSONObject> getCpPatchInfo(JSONObject dcVersions) {
		return PatchXmlUtil.parseSepReleaseList(PatchXmlUtil.getNewSepReleaseFileUrl("cp"), dcVersions, "cp");
	}

	public static List<JSONObject> getPtcPatchInfo(JSONObject dcVersions) {
		return PatchXmlUtil.parseSepReleaseList(PatchXmlUtil.getNewSepReleaseFileUrl("ptc"), dcVersions, "ptc");
	}
	
	public static boolean isUnzip() {
		return SystemParam.isUnzipDmBeforeUpgrade();
	}

	/**
	 * Formats a byte count as whole kilobytes, rounded down, with commas every three digits. Below
	 * 1024 it returns "<1". For example, 1536000 bytes gives 1500 KB; reversed "0051" is cut into
	 * "005" and "1", joined as "005,1", and reversed back to "1,500".
	 */
	public static String getFileSizeKB(long size) {
		if (size < 1024) {
			return "<1";
		}
		BigDecimal bigSize = new BigDecimal(size);
		int kbSize = bigSize.divide(new BigDecimal(1024), RoundingMode.DOWN).intValue();
		String kb = String.valueOf(kbSize);
		String kbReverse = StringUtils.reverse(kb);
		char[] chars = kbReverse.toCharArray();
		int len = chars.length;
		List<String> nums = new ArrayList<>();
		StringBuilder num = new StringBuilder();
		for (int i = 0; i < len; i++) {
			num.append(chars[i]);
			if ((i + 1) % 3 == 0) {
				nums.add(num.toString());
				num = new StringBuilder();
			}
		}
		if (num.length() > 0) {
			nums.add(num.toString());
		}
		return StringUtils.reverse(String.join(",", nums));
	}

	/**
	 * Returns the status JSON text of the newest mc_upgrade_status row for the environment (newest
	 * by createtime, limit 1), or null when none exists.
	 */
	public static String getUpgradeData(long envId) {
		DynamicObjectCollection col = QueryServiceHelper.query("mc_upgrade_status", "id, statuslog",
				new QFilter[] { new QFilter("envid", "=", envId) }, "createtime desc", 1);
		if (!col.isEmpty()) {
			return ((DynamicObject) col.get(0)).getString("statuslog");
		} else {
			return null;
		}
	}
	
	/**
	 * Reads the cluster's "ignore_failed" option; a null option becomes the text "null", which
	 * parses as false.
	 */
	public static boolean isIgnoreSegFailed(long clusterId) {
		String ignoreFailed = String.valueOf(UpgradeOptionService.getUpgradeOption("ignore_failed", clusterId));
		return Boolean.parseBoolean(ignoreFailed);
	}

	/**
	 * Returns true when the value contains at least one of the listed ASCII or full-width
	 * punctuation characters, found anywhere via find().
	 */
	public  static boolean checkDmPriorityFormat(String value) {
		String regex = "[`~!@#$%^&*()+=|{}':;\\[\\].<>/?！￥…（）—【】‘；：”“’。，、？]";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(value);
		return matcher.find();
        
    }
	@Deprecated
	public static boolean isDisableRebuild(long clusterId) {
		return Boolean.parseBoolean(EnvironmentService.getClusterAdvanceCfg(clusterId, "mc.upgrade.disablerebuild"));
	}

	/**
	 * Reads the "split_dc_upgrade" option as a boolean through ObjectUtil.
	 */
	public static boolean isSplitDCUpdate(long clusterId) {
		return ObjectUtil.parseBoolean(UpgradeOptionService.getUpgradeOption("split_dc_upgrade", clusterId));
	}

	/**
	 * Extracts data.taskid from a JSON response. A null parse or success=false gives an empty
	 * string. Any exception, including a missing "success" or "data" field, is rethrown as
	 * UpdateException carrying the response text.
	 */
	public static String parseBADCUpgradeTaskId(String response) {
		try {
			JSONObject obj = JSON.parseObject(response);
			if (obj == null || !obj.getBoolean("success"))
				return "";
			JSONObject data = obj.getJSONObject("data");
			LOGGER.info(String.format("type:u resp -> %s", response));
			return data.getString("taskid");
		} catch (Exception e) {
			LOGGER.info(String.format(
					ResManager.loadKDString("尝试获取数据中心升级前后接口taskid失败，response = %s", "UpgradeUtil_18",
							"bos-mc-upgrade"),
					response));
			throw new UpdateException(
					String.format(
							ResManager.loadKDString("尝试获取数据中心升级前后接口taskid失败，response = %s",
									"UpgradeUtil_18", "bos-mc-upgrade"),
							response),
					e);
		}
	}

	/**
	 * True for the four process codes that run per data center: data center update, metadata
	 * rebuild, schema update and preset data update.
	 */
	public static boolean isDatacenterUpgradeSegment(String processCode) {
		return ProcessCode.DATACNETER_UPDATE.getProcessCode().equals(processCode)
				|| ProcessCode.REBUILD_METADATA.getProcessCode().equals(processCode)
				|| ProcessCode.METE_SCHEMA_UPDATE.getProcessCode().equals(processCode)
				|| ProcessCode.PRE_INS_DATA_UPDATE.getProcessCode().equals(processCode);
	}

	/**
	 * Turns separate-patch ids into folder paths under the root, then builds the PatchInfo. For
	 * example, rootSign "r1" and id "a#__b" give "kingdee/r1/a/b/" on Unix, each ending with a
	 * separator.
	 */
	public static PatchInfo createSepPatchInfo(List<String> selectedSepPatch, Environment environment,
											   List<DataCenter> dataCenters, String rootSign, boolean isIgnorePatchValidate) {
		List<String> paths = new ArrayList<>(selectedSepPatch.size());
		for (String sepPatch : selectedSepPatch) {
			String replace = sepPatch.replace(SEP_PATCH_ID_SEPARATOR, File.separator);
			String relativePath =
					formatRootSign(rootSign) + File.separatorChar + replace + File.separatorChar;
			paths.add(relativePath);
		}
		return createNewSepPatchInfo(paths, environment, dataCenters, isIgnorePatchValidate);
	}

	/**
	 * Builds a PatchInfo from separate-patch folders. Each readable folder adds its jars, config
	 * packs, product info, patch type and back-record numbers, and keeps the highest package
	 * version, starting from "2.0". Folders without a descriptor are skipped, so if every folder
	 * is skipped, the increment set is empty and the mixing check throws. Unless validation is
	 * ignored, it runs the version-support check, the minimum dependency check and the
	 * upgradable-content check before assembling.
	 */
	public static PatchInfo createNewSepPatchInfo(List<String> paths, Environment environment, List<DataCenter> dataCenters, boolean isIgnorePatchValidate) {
		List<Jar> jarZips = new ArrayList<>();
		HashMap<String, ProductInfo> productInfoMap = new HashMap<>();
		String maxVer = "2.0";
		int size = paths.size();
		Map<String, KdpkgsV2> pathKdpkgsMap = new HashMap<>(size);
		List<KdpkgsV2> v2List = new ArrayList<>(size);
		Set<String> increments = new HashSet<>(size);
		Set<String> records = new HashSet<>(size);
		Set<String> patchTypes = new HashSet<>(size);
		Map<String, Configuration> configurations = new HashMap<>(paths.size());
		for (String path : paths) {
			KdpkgsV2 sepKdPkg = PatchXmlUtil.getSepKdpkgs(path);
			if (Objects.isNull(sepKdPkg)) {
				continue;
			}
			// 判断为全量包还是增量包
			String increment = sepKdPkg.getIncrement();
			// Only "1" marks an incremental package; null or any other value counts as full.
			if (increment != null && StringUtils.equals(increment, "1")) {
				increments.add("1");
			} else {
				increments.add("0");
			}
			maxVer = Tools.compareVersion(sepKdPkg.getVer(), maxVer) > 0 ? sepKdPkg.getVer() : maxVer;
			v2List.add(sepKdPkg);
			pathKdpkgsMap.put(path, sepKdPkg);
			jarZips.addAll(SepKdpkgsUtils.parseJar(sepKdPkg, path));
			Configuration configuration = new Configuration(SepKdpkgsUtils.parseConfigPack(sepKdPkg, path));
			configuration.setConfigurationCarryInfo(SepKdpkgsUtils.parseConfigurationCarryInfo(sepKdPkg, path));
			String productName = sepKdPkg.getProduct().getName();
			ProductInfo productModel = genProductInfo(sepKdPkg, environment.getProductVersions());
			String patchType = getPatchType(productModel);
			// ptcm补丁附带加载ptc列表
			if (StringUtils.equalsIgnoreCase(patchType, "ptcm")) {
				PtcList ptcList = PatchXmlUtil.loadPtcList(path);
				if (ptcList != null && ptcList.getItems() != null) {
					productModel.setPtcList(ptcList);
				}
			}
			productInfoMap.put(productName, productModel);
			patchTypes.add(patchType);
			configurations.put(productName, configuration);
			RecordList recordList = PatchXmlUtil.getSepXmlFile(path, "backRecordList.xml",
					RecordList.class);

			if (recordList != null && recordList.getDetails() != null && !recordList.getDetails().isEmpty()) {
				recordList.getDetails().forEach(x -> records.add(x.getNumber()));
			}
		}
		// 全量和增量补丁包不能同时安装
		if (increments.size() != 1) {
			throw new UnsupportedOperationException(ResManager
					.loadKDString("暂不支持全量包和增量包同时执行。", "UpgradeUtil_19", "bos-mc-upgrade"));
		}

		List<RemoveItem> removeItems = SepKdpkgsUtils.parseRemoveItems(pathKdpkgsMap.values());
		Map<String, Object> dmZips = SepKdpkgsUtils.parseDm(environment.getId(), pathKdpkgsMap, dataCenters);
		Map<String, Object> staticRs = SepKdpkgsUtils.parseStaticRs(pathKdpkgsMap, environment);

		boolean isIncrement = StringUtils.equals(increments.iterator().next(), "1");
		String patchType = patchTypes.iterator().next();
		// ptc, ptcm and cp patches are treated as exclusive by the version comparator.
		boolean isExclusive = StringUtils.equals(patchType, "ptc")
				|| StringUtils.equals(patchType, "ptcm")
				|| StringUtils.equals(patchType, "cp");

		if (!isIgnorePatchValidate) {
			SepKdpkgsUtils.supportSepVersionCheck(v2List);
			VersionComparatorFactory factory = new VersionComparatorFactory(isIncrement, isExclusive);
			SepVersionComparator comparator = factory.getComparator(v2List, dataCenters);
			// 检测最低依赖版本
			checkMiniDependVersion(comparator);
			// 检测是否包含非可升级项
			SepKdpkgsUtils.isIncludeNeedUpgradeInfo(jarZips, dmZips, staticRs);
		}
		PatchInfo patchInfo = new PatchInfo(jarZips, dmZips, staticRs, productInfoMap, null, "kingdee", true,
				true, environment, dataCenters, maxVer);
		patchInfo.setSep(true);
		patchInfo.setRemoveItems(removeItems);
		patchInfo.setRecords(records);
		patchInfo.setFullPatch(!isIncrement);
		patchInfo.setConfigurations(configurations);
		return patchInfo;
	}

	public static ProductInfo genProductInfo(KdpkgsV2 kdpkgsV2, Map<String, String> envProductVer) {
		return new ProductInfo.Builder(kdpkgsV2, envProductVer).build();
	}

	/**
	 * Variant taking descriptors already loaded, keyed by folder. It requires one patch type and
	 * one full/incremental kind across all entries. The dependency check can be skipped, but the
	 * upgradable-content check always runs. Unlike the path variant, it attaches no
	 * configurations.
	 */
	public static PatchInfo createSepPatchInfo(Map<String, KdpkgsV2> kdpkgsV2Map, Environment environment,
			List<DataCenter> dataCenters, boolean ignoredDepend) {
		List<Jar> jarZips = new LinkedList<>();
		HashMap<String, ProductInfo> productInfoMap = new HashMap<>();
		String maxVer = "2.0";
		int size = kdpkgsV2Map.size();
		Map<String, KdpkgsV2> pathKdpkgsMap = new HashMap<>(size);
		List<KdpkgsV2> v2List = new ArrayList<>(size);
		Set<String> increments = new HashSet<>(size);
		Set<String> records = new HashSet<>(size);
		Set<String> patchTypes = new HashSet<>(size);
		for (Map.Entry<String, KdpkgsV2> entry : kdpkgsV2Map.entrySet()) {
			String sepPatch = entry.getKey();
			KdpkgsV2 sepKdpkgs = entry.getValue();
			// 判断为全量包还是增量包
			String increment = sepKdpkgs.getIncrement();
			if (increment != null && StringUtils.equals(increment, "1")) {
				increments.add("1");
			} else {
				increments.add("0");
			}
			maxVer = Tools.compareVersion(sepKdpkgs.getVer(), maxVer) > 0 ? sepKdpkgs.getVer() : maxVer;
			v2List.add(sepKdpkgs);
			pathKdpkgsMap.put(sepPatch, sepKdpkgs);
			jarZips.addAll(SepKdpkgsUtils.parseJar(sepKdpkgs, sepPatch));
			String productName = sepKdpkgs.getProduct().getName();
			ProductInfo productModel = genProductInfo(sepKdpkgs, environment.getProductVersions());
			productInfoMap.put(productName, productModel);
			patchTypes.add(getPatchType(productModel));
			RecordList recordList = PatchXmlUtil.getSepXmlFile(sepPatch, "backRecordList.xml",
					RecordList.class);
			if (recordList != null && recordList.getDetails() != null && !recordList.getDetails().isEmpty()) {
				recordList.getDetails().forEach(x -> records.add(x.getNumber()));
			}
		}
		if (patchTypes.size() != 1) {
			throw new UnsupportedOperationException(ResManager
					.loadKDString("暂不支持多种类型补丁包同时执行。", "UpgradeUtil_20", "bos-mc-upgrade"));
		}
		// 全量和增量补丁包不能同时安装
		if (increments.size() != 1) {
			throw new UnsupportedOperationException(ResManager
					.loadKDString("暂不支持全量包和增量包同时执行。", "UpgradeUtil_19", "bos-mc-upgrade"));
		}

		boolean isIncrement = StringUtils.equals(increments.iterator().next(), "1");
		String patchType = patchTypes.iterator().next();
		boolean isExclusive = StringUtils.equals(patchType, "ptc")
				|| StringUtils.equals(patchType, "ptcm")
				|| StringUtils.equals(patchType, "cp");

		if (!ignoredDepend) {
			VersionComparatorFactory factory = new VersionComparatorFactory(isIncrement, isExclusive);
			SepVersionComparator comparator = factory.getComparator(v2List, dataCenters);
			// 检测最低依赖版本
			checkMiniDependVersion(comparator);
		}
		List<RemoveItem> removeItems = SepKdpkgsUtils.parseRemoveItems(pathKdpkgsMap.values());
		Map<String, Object> dmZips = SepKdpkgsUtils.parseDm(environment.getId(), pathKdpkgsMap, dataCenters);
		Map<String, Object> staticRs = SepKdpkgsUtils.parseStaticRs(pathKdpkgsMap, environment);
		// 检测是否包含非可升级项
		SepKdpkgsUtils.isIncludeNeedUpgradeInfo(jarZips, dmZips, staticRs);
		PatchInfo patchInfo = new PatchInfo(jarZips, dmZips, staticRs, productInfoMap, null, "kingdee", true,
				true, environment, dataCenters, maxVer);
		patchInfo.setSep(true);
		patchInfo.setRemoveItems(removeItems);
		patchInfo.setRecords(records);
		patchInfo.setFullPatch(!isIncrement);
		return patchInfo;
	}

	/**
	 * Builds the root folder name: "kingdee" alone for an empty sign, otherwise "kingdee" plus a
	 * separator and the sign.
	 */
	public static String formatRootSign(String rootSign) {
    	if (StringUtils.isEmpty(rootSign)) {
			return "kingdee";
		}
		return "kingdee" + File.separatorChar + rootSign;
	}

	/**
	 * Asks the comparator for data centers whose versions fall below the patch's minimum
	 * dependencies. If any exist, one UpdateException lists their names and, for each center, the
	 * products with the required versions.
	 */
	private static void checkMiniDependVersion(SepVersionComparator comparator) {
		Map<Long, Map<String, String>> misMatchVersion = comparator.checkMiniDependVersion();
		if (!misMatchVersion.isEmpty()) {
			Set<Long> misMatchIds = misMatchVersion.keySet();
			List<Long> idList = new ArrayList<>(misMatchIds);
			StringBuilder logCnt = new StringBuilder();
			for (Map.Entry<Long, Map<String, String>> entry : misMatchVersion.entrySet()) {
				Long dcId = entry.getKey();
				String dcName = DataCenterService.getDCName(dcId);
				logCnt.append(ResManager.loadKDString("数据中心：", "UpgradeUtil_21", "bos-mc-upgrade")).append(dcName)
						.append(ResManager.loadKDString(", 缺少依赖版本：", "UpgradeUtil_28", "bos-mc-upgrade")).append("\n\r")
						.append(parseProduct(entry.getValue()))
						.append("\n\r");
			}
			String titleFormat = ResManager.loadKDString("存在不满足升级版本依赖的数据中心%s，详细依赖版本如下：\n", "UpgradeUtil_23",
					"bos-mc-upgrade");

			String message = String.format(titleFormat, DataCenterService.getDCNames(idList)) + logCnt;

			throw new UpdateException(message);
		}
	}

	/**
	 * Renders each product and dependency version pair with the localized template, joined by two
	 * spaces.
	 */
	private static String parseProduct(Map<String, String> depends) {
		return depends.entrySet().stream()
				.map(entry -> String.format(ResManager.loadKDString("产品名:%1$s  依赖版本: %2$s",
						"UpgradeUtil_29", "bos-mc-upgrade"), entry.getKey(), entry.getValue()))
				.collect(Collectors.joining("  "));
	}

	/**
	 * Every known step key mapped to "false"; Collectors.toMap would throw if the key list held
	 * duplicates.
	 */
	private static Map<String, String> upgradeConfTemplate() {
		return Arrays.stream(UpgradeConfigConst.UPGRADE_CONFIGS)
				.collect(Collectors.toMap(k -> k, v -> String.valueOf(false)));
	}

	/**
	 * Gray upgrades run only the data center and metadata steps; all other steps stay "false".
	 */
	public static Map<String, String> grayExecuteUnitMap() {
		Map<String, String> map = upgradeConfTemplate();
		map.put("mc.upgrade.datacenter", String.valueOf(true));
		map.put("mc.upgrade.metadata", String.valueOf(true));
		return map;
	}

	/**
	 * Same map copied into an Object-valued map, the shape getUpgradeConf takes as its unit map.
	 */
	public static Map<String, Object> grayExecuteUnitMap0() {
		Map<String, String> map = grayExecuteUnitMap();
		return new HashMap<>(map);
	}

	public static void showUpgradeProgress(IFormView view, long updateId) {
		JSONObject statusLog = UpdateService.getStatusLog(updateId);
		showUpgradeProgress(view, statusLog);
	}

	/**
	 * Opens the modal upgrade detail form with the status JSON plus its updateId and envId. A null
	 * status only shows an error notice, since the logs may have been deleted.
	 */
	public static void showUpgradeProgress(IFormView view, JSONObject statusLog) {
		if (Objects.isNull(statusLog)) {
			view.showErrorNotification(ResManager.loadKDString("无法获取此次升级的状态信息，可能相关日志已被删除",
							"UpgradeUtil_24", "bos-mc-upgrade"));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("mc_upgradedetail");
		showParameter.setCustomParam("status", statusLog);
		showParameter.setCustomParam("updateId", statusLog.get("updateId"));
		showParameter.setCustomParam("envId", statusLog.get("envId"));
		view.showForm(showParameter);
	}

	/**
	 * Plugin variant: it takes envId from the argument rather than from the status, and registers
	 * "upgradeCloseCallback" on the plugin for when the form closes.
	 */
	public static void showUpgradeProgress(AbstractFormPlugin plugin, long envId, JSONObject status) {
		if (Objects.isNull(status)) {
			plugin.getView().showErrorNotification(String.format(
					ResManager.loadKDString("集群[%s]当前升级记录不存在",
							"UpgradeUtil_25", "bos-mc-upgrade"), envId));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("mc_upgradedetail");
		showParameter.setCustomParam("status", status);
		showParameter.setCustomParam("updateId", Objects.requireNonNull(status).getLong("updateId"));
		showParameter.setCustomParam("envId", envId);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, "upgradeCloseCallback"));
		plugin.getView().showForm(showParameter);
	}

	/**
	 * Opens the modal gray-upgrade form, passing the environment id as text and the GRAY type
	 * code.
	 */
	public static void showGrayUpgrade(AbstractFormPlugin plugin, long envId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("mc_grayupgrade");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParam("envId", String.valueOf(envId));
		parameter.setCustomParam("upgradeType", UpgradeType.GRAY.getCode());
		plugin.getView().showForm(parameter);
	}

	/**
	 * Same list as getAllPatchInfo, but a row with a value exactly equal to "cosmic_trans" is
	 * marked as not needing upgrade. That happens when its version differs from the environment's
	 * business version, provided that version is known.
	 */
	public static List<JSONObject> getUpgradeAllVersion(Long envId) {
		List<JSONObject> allVersion = getAllPatchInfo(envId);
		String bizVer = EnvironmentService.getEnvBizVersion(envId);
		for (JSONObject allVer : allVersion) {
			if (allVer.containsValue("cosmic_trans")) {
				String transVer = allVer.getString("ver");
				if (bizVer != null && !StringUtils.isEmpty(bizVer) && !transVer.equals(bizVer)) {
					allVer.put("needUpgrade", false);
				}
			}
		}
		return allVersion;
	}

	/**
	 * Frees the cluster's upgrade lock under the key "bos/mc/upgrade-lock-" plus the id. If the
	 * lock cannot be taken, it is force-unlocked. If it can, it is held only until the try block
	 * closes it.
	 */
	public static void unLockCluster(long envId) {
		String key = "bos/mc/upgrade-lock-" + envId;
		try (DLock lock = DLock.create(key)) {
			if (!lock.tryLock()) {
				DLock.forceUnlock(new String[] { key });
			}
		}
	}
 
	/**
	 * Applies an incremental patch to one app-store package. The package and the patch are
	 * downloaded into "appstore" and "patch" folders under tempPath. If the package unpacked into
	 * a folder and the patch unpacked into a folder too, every patch entry is merged in and the
	 * package is zipped again. A single patch file is merged directly. When no package was
	 * downloaded, the patch file is copied into the app-store folder under the package name.
	 */
	public static void increment(Jar jar, String url, String tempPath, boolean isWindow, UpgradeLogger logger) throws Exception {
		String jarName = jar.getName();
		String outPath = jar.getOutPath();
		String appstoreSavePath = tempPath + File.separator + "appstore";
		String appDirPath = downloadAppstoreJar(url, outPath, jarName, appstoreSavePath, logger);
		String downUrlPath = jar.getDownUrlPath();
		String patchSavePath = tempPath + File.separator + "patch";
		String patchDirPath = downloadPatchJar(isWindow, downUrlPath, jarName, patchSavePath, appDirPath, logger);
		if (StringUtils.isNotBlank(appDirPath)) {
			File patchDir = new MCFile(patchDirPath).getFile();
			// 压缩包 有子文件
			if (patchDir.isDirectory()) {
				File[] patchFiles = patchDir.listFiles();
				// listFiles returns null on an I/O error, which is reported as a patch extraction
				// failure.
				if (patchFiles == null) {
					throw new UpdateException(ResManager.loadKDString("补丁文件解压异常。",
									"UpgradeUtil_26", "bos-mc-upgrade"));
				}
				for (File jarFile : patchFiles) {
					updateFile(jarFile, patchDirPath, appDirPath, logger);
				}
				// 解压缩包，替换补丁包，再压缩
				File file = new MCFile(appDirPath).getFile();
				String zipFilePath = CommonUtils.getFilePath(appstoreSavePath + File.separator + jarName);
				ZipUtils.patchZip(file, zipFilePath);
			} else {
				updateFile(patchDir, patchDirPath, appstoreSavePath, logger);
			}
		} else {
			updateFile(jarName, patchDirPath, appstoreSavePath, logger);
		}
	}

	/**
	 * Records app-store versions and back records after an upgrade, in its own new transaction; MC
	 * environments are skipped. Every product's app-store version is saved, but new upgrade
	 * records are added only for products that need back-record checks. Record numbers listed by
	 * the patch are then deleted. Any failure rolls back the whole transaction and is only logged,
	 * so the upgrade itself continues.
	 */
	public static void addAppUpgradeRecord(long envId, PatchInfo patchInfo) {
		if (CommonUtils.isMCEnv(envId)) {
			return;
		}
		try (TXHandle tx = TX.requiresNew()) {
			try {
				Map<String, ProductInfo> products = patchInfo.getProductInfo();
				List<Jar> jarZips = patchInfo.getJarZips();
				for (Map.Entry<String, ProductInfo> entry : products.entrySet()) {
					ProductInfo product = entry.getValue();
					UpgradeVersionService.saveAppstoreVersion(envId, product, jarZips);
					if (!checkBackRecordType(product)) {
						continue;
					}
					String patchType = UpgradeUtil.getPatchType(product);
					UpgradeRecordService.addNewUpgradeRecords(envId, product.getNumber(), product.getVersion(),
							product.getDisplayName(), "app", patchType);
				}
				Set<String> records = patchInfo.getRecords();
				UpgradeRecordService.deleteUpgradeRecords(envId, records, "app");
			} catch (Exception ex) {
				tx.markRollback();
				LOGGER.error("addAppUpgradeRecord error", ex);
			}
		}
	}

	/**
	 * Same record handling for static resources under type "rs", without saving app-store
	 * versions; failures also roll back and are only logged.
	 */
	public static void updateRsUpgradeRecord(long envId, PatchInfo patchInfo) {
		if (CommonUtils.isMCEnv(envId)) {
			return;
		}
		try (TXHandle tx = TX.requiresNew()) {
			try {
				Map<String, ProductInfo> products = patchInfo.getProductInfo();
				for (Map.Entry<String, ProductInfo> entry : products.entrySet()) {
					ProductInfo product = entry.getValue();
					if (!checkBackRecordType(product)) {
						continue;
					}
					String patchType = UpgradeUtil.getPatchType(product);
					UpgradeRecordService.addNewUpgradeRecords(envId, product.getNumber(), product.getVersion(),
							product.getDisplayName(), "rs", patchType);
				}
				Set<String> records = patchInfo.getRecords();
				UpgradeRecordService.deleteUpgradeRecords(envId, records, "rs");
			} catch (Exception ex) {
				tx.markRollback();
				LOGGER.error("updateRsUpgradeRecord error", ex);
			}
		}
	}

	/**
	 * A product needs back-record tracking if either its format type or its format version is in
	 * the listed sets.
	 */
	public static boolean checkBackRecordType(ProductInfo product) {
		return ProductType.NEED_CHECK_BACK_RECORD_TYPE.contains(product.getFormatType()) ||
				PatchXmlUtil.NEED_CHECK_BACK_RECORD_VER.contains(product.getFormatVer());
	}

	/**
	 * An explicit format type wins. Otherwise the format version is mapped, e.g. "3.1" gives "eme"
	 * and "4.3" gives "ptcm". A blank or unknown version gives "".
	 */
	public static String getPatchType(ProductInfo product) {
		String formatType = product.getFormatType();
		if (StringUtils.isNotBlank(formatType)) {
			return formatType;
		}
		String formatVer = product.getFormatVer();
		if (StringUtils.isBlank(formatVer)) {
			return "";
		}
		String patchType;
		switch (formatVer) {
			case "2.0":
			case "3.0":
				patchType = "v";
				break;
			case "3.1":
				patchType = "eme";
				break;
			case "3.2":
				patchType = "lang";
				break;
			case "4.1":
				patchType = "cp";
				break;
			case "4.2":
				patchType = "ptc";
				break;
			case "4.3":
				patchType = "ptcm";
				break;
			default:
				patchType = "";
		}
		return patchType;
	}

	public static long genUpdateId() {
		return CommonUtils.createRandomID();
	}

	/**
	 * Same check as isUpdating for any data center.
	 */
	public static boolean isBGUpdating(Long clusterId) {
		return isUpdating(clusterId);
	}

	/**
	 * Downloads the app package from url/outPath/jarName. A zip is extracted beside it and the
	 * folder named after the file without extension is returned, e.g. "app.zip" gives
	 * ".../appstore/app". Other files return their own path. An empty string means the file is not
	 * there after download, and increment then takes its plain copy path.
	 */
	private static String downloadAppstoreJar(String url, String outPath, String jarName, String appstoreSavePath, UpgradeLogger logger) throws Exception {
		String downUrl = CommonUtils.getUrlPath(url + File.separator + outPath + File.separator + jarName);
		logger.info(String.format("应用包：%s，下载链接：%s", jarName, downUrl));
		long targetSize = Tools.download(downUrl, appstoreSavePath, jarName, true);
		logger.info(String.format("%s size: %d（KB）", jarName, targetSize));
		String appLocalPath = CommonUtils.getFilePath(appstoreSavePath + File.separator + jarName);
		File file = new MCFile(appLocalPath).getFile();
		if (file.exists()) {
			if (StringUtils.equals(FilenameUtils.getExtension(jarName), "zip")) {
				ZipUtils.unzip(file, appstoreSavePath, false);
				String dirName = jarName.substring(0, jarName.lastIndexOf("."));
				return CommonUtils.getDirPath(appstoreSavePath + File.separator + dirName);
			} else {
				return CommonUtils.getFilePath(appstoreSavePath + File.separator + jarName);
			}
		}
		return "";
	}

	private static String downloadPatchJar(boolean isWindow, String downUrlPath, String jarName, String patchSavePath, String appDirPath, UpgradeLogger logger) throws Exception {
		if (isWindow && (!downUrlPath.startsWith("file://") && !downUrlPath.startsWith("file:\\\\"))) {
			downUrlPath = "file://" + downUrlPath;
		}
		String jarDownUrl = CommonUtils.getUrlPath(downUrlPath + File.separator + jarName);
		logger.info(String.format("增量包：%s，下载链接：%s", jarName, jarDownUrl));
		long jarSize = Tools.download(jarDownUrl, patchSavePath, jarName, true);
		logger.info(String.format("%s size: %d（KB）", jarName, jarSize));
		String patchLocalPath = CommonUtils.getFilePath(patchSavePath + File.separator + jarName);
		File patchFile = new MCFile(patchLocalPath).getFile();

		// The patch is unzipped only when it is a zip and the app package was found, so it can be
		// merged file by file; otherwise the downloaded file path is returned.
		if (StringUtils.equals(FilenameUtils.getExtension(jarName), "zip")
				&& StringUtils.isNotBlank(appDirPath)) {
			ZipUtils.unzip(patchFile, patchSavePath, false);
			String dirName = jarName.substring(0, jarName.lastIndexOf("."));
			return CommonUtils.getDirPath(patchSavePath + File.separator + dirName);
		} else {
			return CommonUtils.getFilePath(patchSavePath + File.separator + jarName);
		}
	}

	/**
	 * Recursively overlays patch entries onto outPath. Folders recurse with the child name
	 * appended. A jar whose target path already ends with its name is overwritten. If a same-named
	 * jar exists inside the target folder, both jars are unpacked and merged entry by entry;
	 * otherwise the jar is copied in. Any other file overwrites outPath.
	 */
	private static void updateJar(File jarFile, String patchDirPath, String outPath) throws Exception {
		if (jarFile.isDirectory()) {
			File[] files = jarFile.listFiles();
			if (files != null) {
				for (File file : files) {
					updateJar(file, patchDirPath, outPath + File.separator + file.getName());
				}
			}
		} else {
			String name = jarFile.getName();
			if (name.endsWith(".jar")) {
				if (outPath.endsWith(name)) {
					FileUtils.copyFile(jarFile, new MCFile(outPath).getFile());
				} else {
					File srcJarFile = new MCFile(outPath + File.separator + name).getFile();
					if (srcJarFile.exists()) {
						String dirName = name.substring(0, name.lastIndexOf("."));
						JarUtils.unJar(jarFile, patchDirPath + File.separator + dirName);
						JarUtils.unJar(srcJarFile, outPath + File.separator + dirName);
						String dirPath = outPath + File.separator + dirName;
						File dir = new MCFile(patchDirPath + File.separator + dirName).getFile();
						updateJar(dir, patchDirPath, dirPath);
					} else {
						FileUtils.copyFile(jarFile, srcJarFile);
					}
				}
			} else {
				FileUtils.copyFile(jarFile, new MCFile(outPath).getFile());
			}
		}
	}

	/**
	 * Merges one patch file into the unpacked app folder. For a jar, the merge may leave an
	 * unpacked folder named after it. If so, that folder is packed back into the jar and then
	 * deleted. Other files overwrite the same-named entry. Every failure becomes an
	 * UpdateException naming the file.
	 */
	private static void updateFile(File jarFile, String patchDirPath, String appDirPath, UpgradeLogger logger) {
		String fileName = jarFile.getName();
		try {
			logger.info(String.format("正在更新%s文件...", fileName));
			if (StringUtils.equals(FilenameUtils.getExtension(fileName), "jar")) {
				updateJar(jarFile, patchDirPath, appDirPath);
				File file = new MCFile(CommonUtils.getFilePath(appDirPath + File.separator + fileName.substring(0, fileName.lastIndexOf(".")))).getFile();
				if (file.exists()) {
					String jarFilePath = CommonUtils.getFilePath(appDirPath + File.separator + fileName);
					new JarHelper().jarDir(file, new MCFile(jarFilePath).getFile());
					deleteFile(file);
				}
			} else {
				updateJar(jarFile, patchDirPath, appDirPath + File.separator + fileName);
			}
			logger.info(String.format("%s文件更新成功", fileName));
		} catch (Exception ex) {
			throw new UpdateException(String.format(ResManager.loadKDString("%1$s文件更新失败：%2$s",
					"UpgradeUtil_27", "bos-mc-upgrade"), fileName, ex.getMessage()));
		}
	}

	/**
	 * Copies the patch file to appstoreSavePath/fileName with Files.copy, which fails if the
	 * target already exists; that failure, like any other, becomes an UpdateException.
	 */
	private static void updateFile(String fileName, String patchDirPath, String appstoreSavePath, UpgradeLogger logger) {
		try {
			logger.info(String.format("正在更新%s文件...", fileName));
			Path patchPath = Paths.get(patchDirPath);
			Path appstorePath = Paths.get(appstoreSavePath, fileName);
			Files.copy(patchPath, appstorePath);
			logger.info(String.format("%s文件更新成功", fileName));
		} catch (Exception ex) {
			throw new UpdateException(String.format(ResManager.loadKDString("%1$s文件更新失败：%2$s",
					"UpgradeUtil_27", "bos-mc-upgrade"), fileName, ex.getMessage()));
		}
	}
	/**
	 * Deletes a file or folder: with "rm -fr" on non-Windows systems, where a failed command
	 * throws, and with FileUtils.deleteDirectory on Windows. Any throwable is logged and rethrown
	 * as UpdateException.
	 */
	public static void deleteFile(File file) {
		try {
			boolean windows = CommonUtils.isWindows();
			if (!windows) {
				String path = file.getAbsolutePath();
				ProcessHelper processHelper = new ProcessHelper(new String[] { "rm", "-fr", path});
				if (!processHelper.execute()) {
					throw new UpdateException(processHelper.getMessage());
				}
			} else {
				FileUtils.deleteDirectory(file);
			}
		} catch (Throwable ex) {
			LOG.error("delete temp file error.", ex);
			throw new UpdateException(ex.getMessage());
		}
	}
}
