/*
 * Serializable connection details for one server reached over SSH by LinuxOperation: id, display
 * name, IP, port, user name and password, with plain accessors and no validation.
 */
package kd.bos.mc.mode;

import java.io.Serializable;

/**
 * 机器信息：通过 SSH 访问的服务器（地址、端口、用户、密码）。
 */
public class Machine implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String ip;
    /**
     * Primitive port, so it reads 0 when not set; no range check is made.
     */
    private int port;
    private String username;
    private String password;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // The text shows name, ip and port only; username and password are left out.
        return "Machine{name=" + name + ", ip=" + ip + ", port=" + port + "}";
    }
}
