// Stand-in for a running, bootstrapped database cluster: one observer (ObServer) per address.
package com.veldevel.stubs.ob;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Run by hand with {@code main(clusterName, clusterId, rootPassword, ip:sqlPort:rpcPort:zone...)}, version from {@code
 * -Dversion}.
 */
public final class ObClusterStub implements AutoCloseable {

    private final List<ObServer> servers;

    private ObClusterStub(List<ObServer> servers) {
        this.servers = servers;
    }

    public static void main(String[] args) throws IOException, SQLException, InterruptedException {
        if (args.length < 4) {
            System.err.println("usage: ObClusterStub clusterName clusterId rootPassword ip:sqlPort:rpcPort:zone ...");
            System.exit(2);
        }
        List<String> addresses = Arrays.asList(args).subList(3, args.length);
        start(args[0], Long.parseLong(args[1]), args[2], addresses);
        System.out.println("Cluster " + args[0] + " (id " + args[1] + ", version " + System.getProperty("version",
                "4.2.1.0") + ") bootstrapped, observers ip:sqlPort:rpcPort:zone " + addresses + ", root@sys#"
                + args[0]);
        Thread.currentThread().join();
    }

    /** Starts one observer per ip:sqlPort:rpcPort:zone, bootstraps them and sets the root password. */
    public static ObClusterStub start(String clusterName, long clusterId, String rootPassword, List<String> addresses)
            throws IOException, SQLException {
        List<ObServer> servers = new ArrayList<>();
        List<String> spec = new ArrayList<>();
        for (String address : addresses) {
            String[] a = address.split(":");
            // Each observer here is a pair of listener threads in this JVM, not a separate server
            // process, so close() stops all of them at once.
            servers.add(ObServer.start(a[0], clusterName, clusterId, a[3], Integer.parseInt(a[1]),
                    Integer.parseInt(a[2]), Map.of(), System.getProperty("version", "4.2.1.0")));
            spec.add("ZONE '" + a[3] + "' SERVER '" + a[0] + ":" + a[2] + "'");
        }
        ObServer first = servers.get(0);
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://" + first.ip + ":" + first.sqlPort + "/",
                "root@sys#" + clusterName, ""); Statement st = conn.createStatement()) {
            st.execute("ALTER SYSTEM BOOTSTRAP " + String.join(", ", spec));
            st.execute("ALTER USER root IDENTIFIED BY '" + rootPassword.replace("'", "''") + "'");
        }
        return new ObClusterStub(servers);
    }

    @Override
    public void close() {
        servers.forEach(ObServer::clean);
    }
}
