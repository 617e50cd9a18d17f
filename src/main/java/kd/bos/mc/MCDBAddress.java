package kd.bos.mc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Address of a database server, taken from a database connection record.
 */
public class MCDBAddress {

    private MCDBAddress() {
    }

    /**
     * @return "host:port" of the connection, the same text for every connection to one server
     */
    public static String toString(DynamicObject dbConnection) {
        String host = dbConnection.getString("ip");
        String port = dbConnection.getString("port");
        return (host == null ? "" : host.trim()) + ":" + (port == null ? "" : port.trim());
    }
}
