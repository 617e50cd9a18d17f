package kd.bos.mc.upgrade;

/**
 * The child steps of the upgrade segments. The number is the step's key in the segment's step
 * map; the initial progress is the segment's percentage when the step starts.
 */
public enum ChildStep {

    CLEAN_APPSTORE("clean_appstore", 0),
    UPDATE_APPSTORE("update_appstore", 30),
    DIGEST_APPSTORE("digest_appstore", 90),
    CHECK_RESOURCE("check_resource", 0),
    UPLOAD_AND_UNZIP_FILE("upload_and_unzip_file", 20),
    UPLOAD_FILE("upload_file", 50),
    CHECK_CONFIG("check_config", 10),
    DOWNLOAD_FILE("download_file", 20),
    UNZIP_FILE("unzip_file", 80),
    CONFIGURE_UPDATE("configure_update", 0),
    RESTART_ENV("restart_env", 0),
    CHECK_ENV_STATUS("check_env_status", 50),
    REBUILD_METADATA("rebuild_metadata", 0);

    private final String number;
    private final int initProgress;

    ChildStep(String number, int initProgress) {
        this.number = number;
        this.initProgress = initProgress;
    }

    public String number() {
        return number;
    }

    public int initProgress() {
        return initProgress;
    }
}
