package kd.bos.mc.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * 在本机执行一个外部命令（不经过shell），退出码为0时成功
 */
public class ProcessHelper {

    private static final Logger LOGGER = LoggerBuilder.getLogger(ProcessHelper.class);

    private final String[] command;

    private String message = "";

    public ProcessHelper(String[] command) {
        this.command = command;
    }

    /**
     * @return 退出码为0时为true；输出（标准输出与错误输出合并）可由getMessage取得
     */
    public boolean execute() {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            String output = read(process.getInputStream());
            int exit = process.waitFor();
            message = output;
            if (exit != 0) {
                LOGGER.warn("command {} exited with {}: {}", Arrays.toString(command), exit, output);
            }
            return exit == 0;
        } catch (IOException e) {
            message = e.getMessage();
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            message = e.getMessage();
            return false;
        }
    }

    public String getMessage() {
        return message;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
