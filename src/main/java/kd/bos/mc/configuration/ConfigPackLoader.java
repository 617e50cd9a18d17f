/*
 * Fetches a configuration pack zip from an http(s) URL or from a file location read through
 * MCFile, extracts it under a temporary directory owned by the loader and records the pack's
 * descriptor XML on the ConfigPack. Each loadConfigPack call extracts into its own random
 * subdirectory, so one loader can take several packs. close deletes the whole tree, so the
 * descriptor files recorded on the packs must be read before it runs.
 */
package kd.bos.mc.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.mode.ConfigPack;
import kd.bos.mc.mode.MCFile;

import org.slf4j.Logger;

/**
 * 下载配置包（zip）并解压到临时目录，找到其中的配置描述文件。关闭时删除临时目录。
 * 配置描述文件为包根目录下的 xml 文件（优先 configuration.xml）。
 */
public class ConfigPackLoader implements AutoCloseable {

    private static final Logger LOGGER = LoggerBuilder.getLogger(ConfigPackLoader.class);
    private static final String CONFIG_XML = "configuration.xml";

    private final UpgradeLogger upgradeLogger;
    private final Path tempDir;

    public ConfigPackLoader(UpgradeLogger upgradeLogger) throws IOException {
        this.upgradeLogger = upgradeLogger;
        // The directory is created in the constructor, and close is the only place that removes
        // it.
        this.tempDir = Files.createTempDirectory("mc-config-pack-" + UUID.randomUUID());
    }

    public void loadConfigPack(ConfigPack configPack) throws IOException {
        String url = configPack.getFileUrl();
        upgradeLogger.info(String.format("load configuration pack %s from %s", configPack.getName(), url));
        // A fresh subdirectory per pack keeps two packs with the same entry names from overwriting
        // each other.
        Path packDir = tempDir.resolve(UUID.randomUUID().toString());
        Files.createDirectories(packDir);
        try (InputStream in = open(url); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Normalizing and then requiring the target to stay under packDir rejects entries
                // such as "../x" that would be written outside the extraction directory; the load
                // then fails with an IOException.
                Path target = packDir.resolve(entry.getName()).normalize();
                if (!target.startsWith(packDir)) {
                    throw new IOException("illegal zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Files.copy reads only the current entry's bytes from the ZipInputStream;
                    // REPLACE_EXISTING lets a repeated entry name overwrite the earlier copy.
                    Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Runs only after the zip is fully extracted; the descriptor is looked for at the pack
        // root only, not in subdirectories.
        configPack.setConfigXmlFile(findConfigXml(packDir.toFile(), configPack.getName()));
    }

    private static InputStream open(String url) throws IOException {
        // Anything without an http or https prefix is treated as a file location resolved through
        // MCFile.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return new URL(url).openStream();
        }
        return Files.newInputStream(new MCFile(url).getFile().toPath());
    }

    private static File findConfigXml(File packDir, String packName) {
        File preferred = new File(packDir, CONFIG_XML);
        if (preferred.isFile()) {
            return preferred;
        }
        // When configuration.xml is absent, the first root-level .xml file in listFiles order is
        // taken; that order is not sorted, so with several xml files the choice is not fixed.
        File[] xmls = packDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
        if (xmls != null && xmls.length > 0) {
            return xmls[0];
        }
        throw new KDException(new ErrorCode(String.valueOf(609),
                String.format("configuration pack %s has no configuration xml.", packName)));
    }

    @Override
    public void close() {
        try (Stream<Path> paths = Files.walk(tempDir)) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted; a failed single delete is ignored, and only a failing walk is
            // logged.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            LOGGER.warn("delete configuration pack temp dir failed: " + tempDir, e);
        }
    }
}
