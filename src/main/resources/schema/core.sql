-- Tables of the shared core classes.

-- Upgrade log lines of each segment (UpgradeLoggerHelper, DatacenterUpgradeLoggerHelper).
-- FTYPE: '0' info, '1' warn, '2' error. FARGS1: data center id of a data-center log line.
CREATE TABLE T_MC_DEPLOY_LOG (FID BIGINT PRIMARY KEY, FENVID BIGINT DEFAULT 0, FUPDATEID BIGINT DEFAULT 0,
    FPROCESSCODE VARCHAR(50), FTYPE VARCHAR(1) DEFAULT '0', FCONTENT CLOB, FARGS1 VARCHAR(50) DEFAULT '',
    FCREATETIME TIMESTAMP(3) DEFAULT CURRENT_TIMESTAMP(3));
CREATE INDEX IDX_MC_DEPLOY_LOG_UPDATEID ON T_MC_DEPLOY_LOG (FUPDATEID);

-- Permission items held by users (PermissionServiceHelper), e.g. 'cluster_update'.
-- entity: mc_user_permission
CREATE TABLE T_MC_USER_PERMISSION (FID BIGINT PRIMARY KEY, FUSERID BIGINT DEFAULT 0, FPERMITEM VARCHAR(50) DEFAULT '');
