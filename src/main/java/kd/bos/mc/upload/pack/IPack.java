package kd.bos.mc.upload.pack;

import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * @apiNote Pack Interface
 */
public interface IPack {

    /**
     * <pre>
     * 补丁包校验
     * </pre>
     * @throws IOException IOException
     * @throws JAXBException JAXBException
     */
    void validate() throws IOException, JAXBException;

    /**
     * <pre>
     * 补丁包上传
     * </pre>
     * @throws Exception Exception
     */
    void upload() throws Exception;

    /**
     * <pre>
     * 更新版本文件[ReleaseList]
     * </pre>
     * @throws IOException IOException
     * @throws JAXBException JAXBException
     */
    void updateReleaseFile() throws IOException, JAXBException;

    /**
     * 读取远程发布列表
     * @param path path
     * @param helper helper
     * @param defaultValue 默认值
     * @param <T> 泛型
     * @return T
     */
    <T> T readRemoteReleaseFile(String path, Class<T> helper, T defaultValue);
}
