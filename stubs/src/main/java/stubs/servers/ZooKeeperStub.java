// Stand-in for the configuration center and marker store (ZooKeeper): an embedded ZooKeeper
// (curator-test TestingServer) bound to 127.0.0.1 with its data in a temporary folder.
package stubs.servers;

import java.io.IOException;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;

public class ZooKeeperStub implements AutoCloseable {

    private TestingServer server;

    /**
     * @param port 0 for any free port
     */
    public ZooKeeperStub start(int port) throws Exception {
        InstanceSpec spec = new InstanceSpec(null, port > 0 ? port : -1, -1, -1, true, -1, -1, -1, null, "127.0.0.1");
        server = new TestingServer(spec, true);
        return this;
    }

    public int getPort() {
        return server.getPort();
    }

    /**
     * @return "127.0.0.1:port"
     */
    public String getConnectString() {
        return server.getConnectString();
    }

    @Override
    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
    }
}
