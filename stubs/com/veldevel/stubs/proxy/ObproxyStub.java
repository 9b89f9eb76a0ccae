// Stand-in for the proxy: root@proxysys reads and sets its parameters.
package com.veldevel.stubs.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.stubs.ob.ObCluster;
import com.veldevel.stubs.ob.ObServer;
import com.veldevel.stubs.ob.ObServer.Packet;
import com.veldevel.stubs.ob.ObServer.Session;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.h2.tools.SimpleResultSet;

/** One proxy: conf/obproxy.json under its home. */
public final class ObproxyStub {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Only these nine parameters, plus any names already under "parameters" in the file, are known
     * here, so ALTER of any other name fails; the real proxy has many more config items.
     */
    private static final String[][] BUILT_IN = {
        {"rootservice_list", "", "c1=ip:port;ip:port,c2=...", "false", "SYS"},
        {"observer_sys_password", "", "", "false", "SYS"},
        {"obproxy_sys_password", "", "SHA1", "false", "SYS"},
        {"client_max_connections", "8192", "", "false", "USER"},
        {"slow_query_time_threshold", "500ms", "", "false", "USER"},
        {"proxy_idc_name", "", "", "false", "USER"},
        {"work_thread_num", "128", "", "true", "USER"},
        {"enable_cluster_checkout", "True", "", "false", "USER"},
        {"enable_client_ssl", "False", "", "false", "USER"}};
    private static final Pattern SHOW = Pattern.compile("(?is)SHOW\\s+PROXYCONFIG(?:\\s+LIKE\\s+'([^']*)')?");
    private static final Pattern ALTER = Pattern.compile("(?is)ALTER\\s+PROXYCONFIG\\s+SET\\s+(\\w+)\\s*=\\s*'(.*)'");
    private static final Map<ServerSocket, ObproxyStub> RUNNING = new ConcurrentHashMap<>();

    private final Path file;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicLong queries = new AtomicLong();
    private ObjectNode conf;

    private ObproxyStub(Path file) {
        this.file = file;
    }

    /** Serves until the listener closes, then closes the open connections. */
    public static Thread serve(ServerSocket listener, Path home, String version) {
        ObproxyStub proxy = new ObproxyStub(home.resolve("conf/obproxy.json"));
        return ObServer.daemon(() -> {
            try (listener) {
                proxy.conf = (ObjectNode) JSON.readTree(proxy.file.toFile());
                proxy.conf.withObjectProperty("parameters");
                RUNNING.put(listener, proxy);
                while (true) {
                    Socket socket = listener.accept();
                    proxy.sockets.add(socket);
                    ObServer.daemon(() -> proxy.session(socket, version));
                }
            } catch (IOException | RuntimeException e) {
                // closed, or no config
            }
            RUNNING.remove(listener);
            proxy.sockets.forEach(socket -> {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed
                }
            });
        });
    }

    /** Samples of the proxies on the address. */
    public static List<Map<String, Object>> metrics(String ip) {
        List<Map<String, Object>> samples = new ArrayList<>();
        RUNNING.forEach((listener, proxy) -> {
            if (listener.getInetAddress().getHostAddress().equals(ip)) {
                Map<String, String> labels = Map.of("svr_ip", ip, "port", String.valueOf(listener.getLocalPort()));
                samples.add(Map.of("name", "obproxy_connections", "labels", labels, "value", proxy.sockets.size()));
                samples.add(Map.of("name", "obproxy_queries", "labels", labels, "value", proxy.queries.get()));
            }
        });
        return samples;
    }

    private void session(Socket socket, String version) {
        try (socket) {
            Session client = new Session(null, socket);
            byte[] p = client.greet("5.6.25-OBProxy-" + version);
            int end = 32;
            while (p[end] != 0) {
                end++;
            }
            String user = new String(p, 32, end - 32, StandardCharsets.UTF_8);
            if (!user.matches("root@proxysys(#.*)?")) {
                relay(client, socket, p, user);
                return;
            }
            byte[] sha1 = sha1(conf.path("proxysysPassword").asText().getBytes(StandardCharsets.UTF_8));
            if (!ObCluster.passwordMatches(conf.path("proxysysPassword").asText().isEmpty() ? "" : "*" + hex(sha1(
                    sha1)), client.seed, Arrays.copyOfRange(p, end + 2, end + 2 + p[end + 1]))) {
                client.error(new SQLException("Access denied for user '" + user + "'", "28000", 1045));
                return;
            }
            client.ok(0);
            for (p = client.read(); p[0] != 1; p = client.read()) {
                try {
                    SimpleResultSet rs = p[0] == 3 ? execute(new String(p, 1, p.length - 1, StandardCharsets.UTF_8)
                            .strip()) : null;
                    if (rs == null) {
                        client.ok(0);
                    } else {
                        client.resultSet(rs);
                    }
                } catch (SQLException e) {
                    client.error(e);
                }
            }
        } catch (IOException | SQLException e) {
            // the client or the server went away
        } finally {
            sockets.remove(socket);
        }
    }

    /** An admin statement: SHOW PROXYCONFIG [LIKE], ALTER PROXYCONFIG SET, or a SET of the client's. */
    private synchronized SimpleResultSet execute(String sql) throws IOException, SQLException {
        ObjectNode parameters = (ObjectNode) conf.get("parameters");
        Matcher m = SHOW.matcher(sql);
        if (m.matches()) {
            Map<String, Object[]> rows = new TreeMap<>();
            Arrays.stream(BUILT_IN).forEach(row -> rows.put(row[0], row.clone()));
            parameters.fields().forEachRemaining(e -> rows.computeIfAbsent(e.getKey(),
                    name -> new Object[] {name, "", "", "false", "USER"})[1] = e.getValue().asText());
            String password = conf.path("proxysysPassword").asText();
            rows.get("obproxy_sys_password")[1] = password.isEmpty() ? "" : hex(sha1(password.getBytes(
                    StandardCharsets.UTF_8)));
            SimpleResultSet rs = new SimpleResultSet();
            for (String column : List.of("name", "value", "info", "need_reboot", "visible_level")) {
                rs.addColumn(column, Types.VARCHAR, 255, 0);
            }
            // Only % becomes a wildcard, so _ matches a literal underscore, unlike SQL LIKE, where
            // it matches any one character.
            String like = "(?i)" + (m.group(1) == null ? "%" : m.group(1)).replace("%", ".*");
            rows.values().stream().filter(row -> ((String) row[0]).matches(like)).forEach(rs::addRow);
            return rs;
        }
        if ((m = ALTER.matcher(sql)).matches()) {
            String name = m.group(1).toLowerCase();
            if (Arrays.stream(BUILT_IN).noneMatch(row -> row[0].equals(name)) && !parameters.has(name)) {
                throw new SQLException("unknown config item " + name, "HY000", 4023);
            }
            if (name.equals("obproxy_sys_password")) {
                conf.put("proxysysPassword", m.group(2));
            } else {
                parameters.put(name, m.group(2));
            }
            Files.write(file, JSON.writeValueAsBytes(conf));
        } else if (!sql.matches("(?is)SET\\s.*")) {
            throw new SQLException("not supported by the proxy's admin: " + sql, "42000", 1064);
        }
        return null;
    }

    /** Signs the client in at a running server of its cluster with the proxy's scramble. */
    private void relay(Session client, Socket socket, byte[] response, String user) throws IOException, SQLException {
        Map<String, String> clusters = Arrays.stream(conf.get("parameters").path("rootservice_list").asText()
                .split(",")).map(c -> c.split("=", 2)).filter(c -> c.length == 2)
                .collect(Collectors.toMap(c -> c[0].strip(), c -> c[1]));
        String name = user.contains("#") ? user.substring(user.indexOf('#') + 1)
                : clusters.size() == 1 ? clusters.keySet().iterator().next() : "";
        // Each client gets its own new connection to the first listed server that accepts one,
        // rather than being routed by where its data lives as the real proxy does.
        Socket server = connect(clusters.getOrDefault(name, ""));
        if (server == null) {
            client.error(new SQLException("no cluster " + name + " or no server of it running", "HY000", 4669));
            return;
        }
        try (server) {
            Session upstream = new Session(null, server);
            upstream.read();
            response[2] |= 0x10;
            byte[] attribute = new Packet().str("__proxy_scramble").lenenc(20).bytes(client.seed).toByteArray();
            upstream.send(new Packet().bytes(response).lenenc(attribute.length).bytes(attribute), true);
            byte[] answer = upstream.read();
            client.send(new Packet().bytes(answer), true);
            if (answer[0] == 0) {
                ObServer.daemon(() -> transfer(server, socket, false));
                transfer(socket, server, true);
            }
        }
    }

    /** A connection to the first running server of 'ip:port;ip:port', or null. */
    private static Socket connect(String addresses) {
        for (String address : addresses.split(";")) {
            try {
                String[] a = address.strip().split(":");
                return new Socket(a[0], Integer.parseInt(a[1]));
            } catch (IOException | RuntimeException e) {
                // not running
            }
        }
        return null;
    }

    /** Copies packets until either side closes, then closes both. */
    private void transfer(Socket from, Socket to, boolean count) {
        try (from; to) {
            DataInputStream in = new DataInputStream(from.getInputStream());
            for (byte[] header = in.readNBytes(4); header.length == 4; header = in.readNBytes(4)) {
                byte[] body = in.readNBytes((header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16);
                if (header[3] == 0 && body.length > 0 && body[0] == 3 && count) {
                    queries.incrementAndGet();
                }
                to.getOutputStream().write(header);
                to.getOutputStream().write(body);
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static byte[] sha1(byte[] b) {
        return ObCluster.digest("SHA-1", b);
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
