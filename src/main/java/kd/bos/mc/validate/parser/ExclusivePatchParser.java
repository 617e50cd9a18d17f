/*
 * Verifies an unpacked private patch directory against its signed check_sum.json before it is
 * accepted. The constructor reads that file at once: it builds a public key from the "public_key"
 * field, decrypts the "files" field with it and wraps the resulting JSON in a CheckSum. check()
 * then compares the SHA-256 hashes of kdpkgs.xml and the two optional list files with the recorded
 * values. It walks the directory, rejects any file outside the allowed layout, and hashes every
 * file into fileCert, keyed by its path relative to the patch root. Finally it compares each
 * top-level folder's hashes with the matching CheckSum map. fileCert is filled only inside
 * check(), so the per-folder checks depend on running after parseFileCert.
 */
package kd.bos.mc.validate.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.Hash;
import kd.bos.mc.upload.CheckSum;
import kd.bos.mc.upload.IllegalPatchException;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class ExclusivePatchParser {

    private static final Logger logger = LoggerBuilder.getLogger(ExclusivePatchParser.class);

    /**
     * Name of the signed checksum file at the patch root; illegalStructure also accepts it as a
     * root-level file.
     */
    private static final String VALIDATE_FILE_NAME = "check_sum.json";

    // 私包文件
    private final File exclusivePatch;

    // 校验文件解析出来的summary
    private CheckSum checkSum;

    // 补丁中的文件及其SHA-256摘要
    private Map<String, String> fileCert;

    public ExclusivePatchParser(File exclusivePatch) {
        this.exclusivePatch = exclusivePatch;
        // Reading happens during construction, so a missing, unreadable or undecryptable checksum
        // file makes the constructor throw KDException.
        readCheckSumFile();
    }


    public void check() {
        /*
         * 1.检验描述文件的完整性
         * 2.检验补丁的文件结构
         * 3.描述文件和补丁内容一致性校验
         */
        checkProfile();
        // These two list files are optional and are checked only when CheckSum records a hash for
        // them.
        checkBackRecordList();
        checkPtcList();
        // Order matters: listing must precede parseFileCert, and checkJar and the later checks
        // read fileCert, which is still null before this call.
        List<File> files = listPatchStructure();
        parseFileCert(files);
        checkJar();
        checkDM();
        checkWebapp();
        checkConfiguration();
    }

    /**
     * 验证补丁的文件结构完整性
     *
     * @return 当前补丁所有的文件
     */
    private List<File> listPatchStructure() {
        List<File> files = new LinkedList<>();
        listFiles(files, exclusivePatch);
        // The trailing separator makes the prefix removal yield relative paths without a leading
        // separator, e.g. "jar/a.jar" on a Unix file system.
        String absolutePath = exclusivePatch.getAbsolutePath() + File.separator;
        boolean illegal = files.stream().map(file -> file.getAbsolutePath().replace(absolutePath, StringUtils.getEmpty()))
                .anyMatch(this::illegalStructure);
        if (illegal) {
            throw new IllegalPatchException(ResManager.loadKDString("补丁内容与描述文件内容不一致", "ExclusivePatchParser_0", "bos-mc-upgrade", new Object[0]));
        }
        return files;
    }

    /**
     * 判断当前文件是否合法
     *
     * @param path path 文件相对路径
     * @return 若文件不合法, 返回true; 若合法, 返回false.
     */
    private boolean illegalStructure(String path) {
        // Anything under jar, dm, resource or configuration is allowed, plus exactly four root
        // files; for example "jar/a.jar" and "kdpkgs.xml" pass, while "lib/a.jar" or a stray
        // "readme.txt" at the root make the whole patch illegal.
        return !(path.startsWith("jar" + File.separator) || path.startsWith("dm" + File.separator)
                || path.startsWith("resource" + File.separator) || path.startsWith("configuration" + File.separator)
                || path.equals("kdpkgs.xml") || path.equals("backRecordList.xml") || path.equals(VALIDATE_FILE_NAME)
                || path.equals("ptcList.xml"));
    }

    /**
     * 验证webapp一致性
     */
    private void checkWebapp() throws IllegalPatchException {
        // The webapp section of the checksum is compared against files under the resource folder.
        Map<String, String> profile = checkSum.getWebapp();
        Map<String, String> local = grepFileCert("resource");
        // The size test catches local files that the profile does not list, which isNotMatch alone
        // cannot detect because it only iterates the profile entries.
        if (profile.size() != local.size() || isNotMatch(profile, local)) {
            throw new IllegalPatchException(ResManager.loadKDString("补丁内容与描述文件内容不一致", "ExclusivePatchParser_0", "bos-mc-upgrade", new Object[0]));
        }
    }

    /**
     * 验证dm一致性
     */
    private void checkDM() throws IllegalPatchException {
        Map<String, String> profile = checkSum.getDm();
        Map<String, String> local = grepFileCert("dm");
        if (profile.size() != local.size() || isNotMatch(profile, local)) {
            throw new IllegalPatchException(ResManager.loadKDString("补丁内容与描述文件内容不一致", "ExclusivePatchParser_0", "bos-mc-upgrade", new Object[0]));
        }
    }

    /**
     * 验证jar一致性
     */
    private void checkJar() throws IllegalPatchException {
        Map<String, String> profile = checkSum.getJar();
        Map<String, String> local = grepFileCert("jar");
        if (profile.size() != local.size() || isNotMatch(profile, local)) {
            throw new IllegalPatchException(ResManager.loadKDString("补丁内容与描述文件内容不一致", "ExclusivePatchParser_0", "bos-mc-upgrade", new Object[0]));
        }
    }

    /**
     * 验证工程文件一致性
     */
    private void checkConfiguration() throws IllegalPatchException {
        Map<String, String> profile = checkSum.getConfiguration();
        Map<String, String> local = grepFileCert("configuration");
        if (profile.size() != local.size() || isNotMatch(profile, local)) {
            throw new IllegalPatchException(ResManager.loadKDString("补丁内容与描述文件内容不一致", "ExclusivePatchParser_0", "bos-mc-upgrade", new Object[0]));
        }
    }

    /**
     * 将描述文件的MAP和解析的进行比对
     *
     * @param profile 描述文件解析的map
     * @param local   当前文件上传解析的map
     * @return 一致, 返回false; 不一致, 返回true
     */
    private boolean isNotMatch(Map<String, String> profile, Map<String, String> local) {
        // A profile key missing locally yields a null local hash, which never equals the recorded
        // hash and so counts as a mismatch.
        return profile.entrySet().stream().anyMatch(e -> {
            String key = e.getKey();
            String hash = e.getValue();
            String localHash = local.get(key);
            return !hash.equals(localHash);
        });
    }

    /**
     * 取所有的cert文件中指定目录的记录
     *
     * @param folderName 目录名
     * @return 指定目录下的文件摘要信息
     */
    private Map<String, String> grepFileCert(String folderName) {
        // Prefix matching uses the bare folder name, but illegalStructure already limits
        // root-level files to the four fixed names, so in effect only files inside that folder are
        // selected.
        return fileCert.entrySet().stream().filter(e -> e.getKey().startsWith(folderName))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private void parseFileCert(List<File> files) {
        fileCert = certFiles(files);
    }

    /**
     * 解析当前上传文件内的文件
     *
     * @return 当前文件的摘要信息
     */
    private Map<String, String> certFiles(List<File> files) {
        String absolutePath = exclusivePatch.getAbsolutePath() + File.separator;
        // Relative paths are unique per file, so toMap does not meet duplicate keys here; each
        // value is the file's SHA-256 hex digest.
        return files.stream().collect(Collectors.toMap(file -> file.getAbsolutePath().replace(absolutePath, StringUtils.getEmpty()), Hash::sha256Hex));
    }

    /**
     * 读取指定目录的所有文件
     *
     * @param files     递归过程中的缓存集合
     * @param directory 目录路径
     */
    private void listFiles(List<File> files, File directory) {
        // listFiles returns null for a non-directory or an I/O error, which is treated as having
        // no entries; subdirectories are walked recursively so nested files are included.
        File[] found = directory.listFiles();
        if (found != null) {
            for (File file : found) {
                if (file.isFile()) {
                    files.add(file);
                } else {
                    listFiles(files, file);
                }
            }
        }
    }

    private void checkProfile() {
        // kdpkgs.xml is mandatory: its hash must equal the top-level checksum value, and hashing a
        // missing file fails rather than being skipped.
        File file = new File(exclusivePatch.getAbsolutePath(), "kdpkgs.xml");
        String sha256Hex = Hash.sha256Hex(file);
        if (!sha256Hex.equals(checkSum.getCheckSum())) {
            throw new KDException(ResManager.loadKDString("补丁文件内容可能被篡改，请重新获取补丁上传", "ExclusivePatchParser_1", "bos-mc-upgrade", new Object[0]));
        }
    }

    private void checkBackRecordList() {
        File file = new File(exclusivePatch.getAbsolutePath(), "backRecordList.xml");
        // A missing file leaves the hash empty, so a recorded non-empty hash then fails the
        // comparison; an empty recorded value skips the check whether or not the file exists.
        String sha256Hex = StringUtils.getEmpty();
        if (file.exists()) {
            sha256Hex = Hash.sha256Hex(file);
        }
        String backRecord = checkSum.getBackRecord();
        if (StringUtils.isNotEmpty(backRecord) && !sha256Hex.equals(backRecord)) {
            throw new KDException(ResManager.loadKDString("回迁清单内容可能被篡改，请重新获取补丁上传", "ExclusivePatchParser_4", "bos-mc-upgrade", new Object[0]));
        }
    }

    private void checkPtcList() {
        File file = new File(exclusivePatch.getAbsolutePath(), "ptcList.xml");
        // Same rule as the back-record list: the file is optional only when no hash is recorded
        // for it.
        String sha256Hex = StringUtils.getEmpty();
        if (file.exists()) {
            sha256Hex = Hash.sha256Hex(file);
        }
        String ptc = checkSum.getPtc();
        if (StringUtils.isNotEmpty(ptc) && !sha256Hex.equals(ptc)) {
            throw new KDException(ResManager.loadKDString("PTC清单内容可能被篡改，请重新获取补丁上传", "ExclusivePatchParser_5", "bos-mc-upgrade", new Object[0]));
        }
    }

    private void readCheckSumFile() {
        // 读取文件
        try (InputStream input = Files.newInputStream(new File(exclusivePatch.getAbsolutePath(), FilenameUtils.getName(VALIDATE_FILE_NAME)).toPath())) {
            // 取公钥
            JSONObject data = JSON.parseObject(IOUtils.toString(input, StandardCharsets.UTF_8));
            PublicKey publicKey = parsePublicKey(data);
            // 解析内容
            parseContent(data, publicKey);
        } catch (IOException e) {
            logger.error("read check sum file error.", e);
            // Covers a missing or unreadable check_sum.json; the I/O message is appended to the
            // localized text.
            throw new KDException(String.format(ResManager.loadKDString("读取校验文件异常,补丁文件异常,%s", "ExclusivePatchParser_2", "bos-mc-upgrade", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 取公钥
     *
     * @param data check_sum.json 解析的json对象
     * @return 从data里面解析出来的公钥
     */
    private PublicKey parsePublicKey(JSONObject data) {
        try {
            // The key is read from the "public_key" string field of the same JSON document.
            return RSAEncrypterUtil.getPublicKey(data.getString("public_key"));
        } catch (Exception e) {
            logger.error("parse public key error.", e);
            throw new KDException(String.format(ResManager.loadKDString("解析check_sum.json文件异常，%s", "ExclusivePatchParser_3", "bos-mc-upgrade", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 解析校验和文件内容
     *
     * @param data      校验和文件的内容解析的json对象
     * @param publicKey 当前文件的公钥
     */
    private void parseContent(JSONObject data, PublicKey publicKey) {
        try {
            String files = data.getString("files");
            // The "files" field decrypts with the public key into a JSON document holding the
            // recorded hashes that CheckSum exposes by section.
            JSONObject content = JSON.parseObject(RSAEncrypterUtil.decrypt(files, publicKey));
            // 封装到checksum
            checkSum = new CheckSum(content);
        } catch (Exception e) {
            logger.error("parse files error.", e);
            // Any failure here, including malformed decrypted JSON, is reported with the same
            // localized message as a bad public key.
            throw new KDException(String.format(ResManager.loadKDString("解析check_sum.json文件异常，%s", "ExclusivePatchParser_3", "bos-mc-upgrade", new Object[0]), e.getMessage()));
        }
    }

}
