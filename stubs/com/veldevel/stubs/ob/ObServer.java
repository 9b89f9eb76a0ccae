// Stand-in for an observer: a MySQL-protocol SQL listener and an RPC listener.
package com.veldevel.stubs.ob;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

/** One observer, started by the agent stand-in or by ObClusterStub. */
public final class ObServer {

    private static final AtomicLong IDS = new AtomicLong(20000);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int CAPABILITIES = 0x8a20f;
    private static final Pattern VARIABLE = Pattern.compile(
            "(?i)@@(?:(?:session|global|local)\\.)?(\\w+)(?:\\s+(?:AS\\s+)?(?!FROM\\b)(\\w+))?");
    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    final String ip;
    final String zone;
    final String version;
    final int sqlPort;
    final int rpcPort;
    final Map<String, String> parameters;
    final ObCluster cluster;
    private final long pid = IDS.incrementAndGet();
    private final ServerSocket rpcSocket;
    private final ServerSocket sqlSocket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final List<Thread> listeners = new ArrayList<>();
    final Map<String, AtomicLong> statements = new ConcurrentHashMap<>();

    private ObServer(String ip, String clusterName, long clusterId, String zone, int sqlPort, int rpcPort,
            Map<String, String> parameters, String version) throws IOException {
        this.ip = ip;
        this.zone = zone;
        this.version = version;
        this.sqlPort = sqlPort;
        this.rpcPort = rpcPort;
        this.parameters = parameters;
        rpcSocket = new ServerSocket(rpcPort, 50, InetAddress.getByName(ip));
        try {
            sqlSocket = new ServerSocket(sqlPort, 50, InetAddress.getByName(ip));
        } catch (IOException e) {
            rpcSocket.close();
            throw e;
        }
        cluster = ObCluster.join(clusterName, clusterId, this);
    }

    /** Starts an observer of the cluster; it takes its place in the cluster. */
    public static ObServer start(String ip, String clusterName, long clusterId, String zone, int sqlPort, int rpcPort,
            Map<String, String> parameters, String version) throws IOException {
        ObServer server = new ObServer(ip, clusterName, clusterId, zone, sqlPort, rpcPort, parameters, version);
        server.listeners.add(daemon(server::accept));
        server.listeners.add(answer(server.rpcSocket));
        return server;
    }

    /** The observer of the cluster at ip:rpcPort, running or stopped, or null. */
    public static ObServer find(String clusterName, String ip, int rpcPort) {
        return ObCluster.server(clusterName, ip + ":" + rpcPort);
    }

    /** The observers at the address, of every cluster. */
    public static List<ObServer> onHost(String ip) {
        return ObCluster.serversAt(ip);
    }

    public static int compareVersions(String a, String b) {
        return Arrays.compare(Arrays.stream(a.split("\\.")).mapToInt(Integer::parseInt).toArray(),
                Arrays.stream(b.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    public boolean isRunning() {
        return !sqlSocket.isClosed();
    }

    public long getPid() {
        return pid;
    }

    public String getVersion() {
        return version;
    }

    /** What an agent reports of this server, as samples. */
    public List<Map<String, Object>> metrics(Map<String, String> sqlItems) throws SQLException {
        return cluster.metrics(this, clients.size(), sqlItems);
    }

    public void stop() {
        if (!isRunning()) {
            return;
        }
        try {
            sqlSocket.close();
            rpcSocket.close();
            for (Socket client : clients) {
                client.close();
            }
            for (Thread listener : listeners) {
                listener.join();
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        cluster.serverChanged();
    }

    public void clean() {
        stop();
        cluster.leave(this);
    }

    public static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Accepts and closes the listener's connections until it closes, as a process that answers a probe. */
    public static Thread answer(ServerSocket listener) {
        return daemon(() -> {
            try {
                while (true) {
                    // Connections are closed at once, without reading or writing a byte, so only a
                    // port probe succeeds; a real observer speaks its RPC protocol on this port.
                    listener.accept().close();
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = sqlSocket.accept();
                clients.add(socket);
                daemon(new Session(this, socket)::run);
            }
        } catch (IOException e) {
            // stopped
        }
    }

    /** A client connection: who signed in to which tenant, with a connection to the tenant's H2 database. */
    public static final class Session {

        final ObServer server;
        final Socket socket;
        Connection conn;
        long tenantId;
        String tenant;
        String user;
        String db;
        private final DataInputStream in;
        private final OutputStream out;
        private int seq;
        public final byte[] seed = new byte[20];

        public Session(ObServer server, Socket socket) throws IOException {
            this.server = server;
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        }

        /** Sends the greeting with a new scramble and returns the client's handshake response. */
        public byte[] greet(String version) throws IOException, SQLException {
            for (int i = 0; i < seed.length; i++) {
                seed[i] = (byte) (33 + RANDOM.nextInt(94));
            }
            send(new Packet().int1(10).nul(version).int4(IDS.incrementAndGet()).bytes(Arrays.copyOf(seed, 8)).int1(0)
                    .int2(CAPABILITIES).int1(45).int2(status()).int2(CAPABILITIES >> 16).int1(21).bytes(new byte[10])
                    .bytes(Arrays.copyOfRange(seed, 8, 20)).int1(0).nul("mysql_native_password"), true);
            return read();
        }

        private void run() {
            try (socket) {
                byte[] p = greet("5.7.25-OB-v" + server.version);
                int end = nul(p, 32);
                int pos = end + 2 + p[end + 1];
                // a proxy passes the scramble it greeted its client with in connect attribute __proxy_scramble
                int at = new String(p, StandardCharsets.ISO_8859_1).indexOf("\20__proxy_scramble\24", pos);
                try {
                    server.cluster.signIn(this, new String(p, 32, end - 32, StandardCharsets.UTF_8),
                            at < 0 ? seed : Arrays.copyOfRange(p, at + 18, at + 38),
                            Arrays.copyOfRange(p, end + 2, pos), (p[0] & 8) != 0 && pos < p.length
                                    ? new String(p, pos, nul(p, pos) - pos, StandardCharsets.UTF_8) : "");
                } catch (SQLException e) {
                    error(e);
                    return;
                }
                ok(0);
                for (p = read(); p[0] != 1; p = read()) {
                    String argument = new String(p, 1, p.length - 1, StandardCharsets.UTF_8);
                    switch (p[0]) {
                        case 2 -> query("USE `" + argument + "`");
                        case 3 -> query(argument);
                        // Only quit, init-db, query and ping are handled; other commands, such as
                        // the prepared-statement commands a real MySQL-protocol server supports,
                        // get an unknown-command error here.
                        case 14 -> ok(0);
                        default -> error(new SQLException("unknown command " + p[0], "08S01", 1047));
                    }
                }
            } catch (IOException | SQLException e) {
                // the client went away or the server stopped
            } finally {
                server.clients.remove(socket);
                try {
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    // the tenant's database is gone
                }
            }
        }

        /** Runs a statement, answers it and records it in the cluster's SQL audit. */
        private void query(String sql) throws IOException, SQLException {
            long time = ObCluster.micros();
            long start = System.nanoTime();
            int code = 0;
            long affected = 0;
            long returned = 0;
            try {
                Object result = execute(sql.strip().replaceFirst(";$", ""));
                if (result instanceof ResultSet rs) {
                    returned = resultSet(rs);
                } else {
                    ok(affected = (Long) result);
                }
            } catch (SQLException e) {
                code = error(e);
            } catch (RuntimeException e) {
                code = error(new SQLException(e.toString(), "HY000", 1105));
            }
            server.cluster.audit(this, sql, time, (System.nanoTime() - start) / 1000, code, affected, returned);
        }

        private Object execute(String sql) throws SQLException {
            // Every SET answers OK with zero affected rows, but only autocommit takes effect; a
            // real server applies or rejects other session variables, such as names or time_zone,
            // which are ignored here.
            if (sql.matches("(?is)SET\\s.*")) {
                Matcher autocommit = Pattern.compile("(?i)autocommit\\s*=\\s*(\\w+)").matcher(sql);
                if (autocommit.find()) {
                    conn.setAutoCommit(autocommit.group(1).matches("(?i)1|on|true"));
                }
                return 0L;
            }
            if (!sql.matches("(?is)SELECT\\s+@@.*")) {
                return server.cluster.execute(this, sql);
            }
            SimpleResultSet rs = new SimpleResultSet();
            List<Object> row = new ArrayList<>();
            for (Matcher m = VARIABLE.matcher(sql); m.find(); ) {
                Object value = switch (m.group(1).toLowerCase()) {
                    case "version_comment" -> "OB " + server.version;
                    // Time zone and isolation level are fixed answers here, not the session's or
                    // server's settings as on a real server, so a SET of either does not change
                    // what is read back.
                    case "time_zone", "system_time_zone" -> "+08:00";
                    case "auto_increment_increment", "lower_case_table_names" -> 1L;
                    case "tx_isolation", "transaction_isolation" -> "READ-COMMITTED";
                    case "ob_query_timeout" -> 10000000L;
                    // Any variable not listed fails with error 1193, though a real server knows
                    // many more; in a SELECT that mixes @@ variables with other expressions, only
                    // the variables become columns.
                    default -> throw new SQLException("Unknown system variable '" + m.group(1) + "'", "HY000", 1193);
                };
                rs.addColumn(m.group(2) != null ? m.group(2) : sql.substring(m.start(), m.end(1)),
                        value instanceof Long ? Types.BIGINT : Types.VARCHAR, 255, 0);
                row.add(value);
            }
            rs.addRow(row.toArray());
            return rs;
        }

        /** Sends a text result set: column count, column definitions, EOF, rows, EOF. */
        public long resultSet(ResultSet rs) throws IOException, SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            send(new Packet().lenenc(n), false);
            for (int i = 1; i <= n; i++) {
                int type = switch (md.getColumnType(i)) {
                    case Types.TINYINT, Types.BOOLEAN, Types.BIT -> 1;
                    case Types.SMALLINT -> 2;
                    case Types.INTEGER -> 3;
                    case Types.BIGINT -> 8;
                    case Types.REAL, Types.FLOAT, Types.DOUBLE -> 5;
                    case Types.DECIMAL, Types.NUMERIC -> 246;
                    case Types.DATE -> 10;
                    case Types.TIME -> 11;
                    case Types.TIMESTAMP -> 12;
                    case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> 252;
                    default -> 253;
                };
                send(new Packet().str("def").str(md.getSchemaName(i)).str(md.getTableName(i)).str(md.getTableName(i))
                        .str(md.getColumnLabel(i)).str(md.getColumnName(i)).int1(12).int2(type == 253 ? 45 : 63)
                        .int4(Math.max(0, md.getPrecision(i))).int1(type).int2(0).int1(md.getScale(i)).int2(0), false);
            }
            eof();
            long rows = 0;
            for (; rs.next(); rows++) {
                Packet row = new Packet();
                for (int i = 1; i <= n; i++) {
                    Object value = rs.getObject(i);
                    if (value == null) {
                        row.int1(0xfb);
                    } else if (value instanceof byte[] bytes) {
                        row.lenenc(bytes.length).bytes(bytes);
                    } else {
                        row.str(value instanceof Boolean b ? (b ? "1" : "0") : value instanceof Timestamp t
                                ? DATETIME.format(t.toLocalDateTime()) : rs.getString(i));
                    }
                }
                send(row, false);
            }
            eof();
            out.flush();
            if (rs.getStatement() != null) {
                rs.getStatement().close();
            }
            return rows;
        }

        /** Autocommit or in a transaction. */
        private int status() throws SQLException {
            return (conn == null || conn.getAutoCommit() ? 2 : 1) | 0x200;
        }

        public void ok(long affected) throws IOException, SQLException {
            send(new Packet().int1(0).lenenc(affected).lenenc(0).int2(status()).int2(0), true);
        }

        private void eof() throws IOException, SQLException {
            send(new Packet().int1(0xfe).int2(0).int2(status()), false);
        }

        /** Sends an ERR packet; H2's error codes, too large for it, become the nearest of the client's. */
        public int error(SQLException e) throws IOException {
            int code = e.getErrorCode() > 0 && e.getErrorCode() < 10000 ? e.getErrorCode() : switch (e.getErrorCode()) {
                case 23505 -> 1062;
                case 40001 -> 1213;
                case 42101 -> 1050;
                case 42102, 42104 -> 1146;
                case 42122 -> 1054;
                case 42000, 42001 -> 1064;
                case 90079 -> 1049;
                default -> 1105;
            };
            String state = e.getSQLState() != null && e.getSQLState().length() == 5 ? e.getSQLState() : "HY000";
            send(new Packet().int1(0xff).int2(code).int1('#').bytes(state.getBytes(StandardCharsets.US_ASCII))
                    .bytes(String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8)), true);
            return code;
        }

        public byte[] read() throws IOException {
            byte[] header = in.readNBytes(4);
            if (header.length < 4) {
                throw new EOFException();
            }
            seq = header[3] + 1;
            // A payload of 0xffffff bytes is not joined with the packets that continue it, as the
            // MySQL protocol does, and send never splits one, so packets of 16 MiB or more differ
            // from a real server's.
            return in.readNBytes((header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16);
        }

        public void send(Packet p, boolean flush) throws IOException {
            out.write(new byte[] {(byte) p.size(), (byte) (p.size() >> 8), (byte) (p.size() >> 16), (byte) seq++});
            p.writeTo(out);
            if (flush) {
                out.flush();
            }
        }

        private static int nul(byte[] p, int from) {
            int i = from;
            while (i < p.length && p[i] != 0) {
                i++;
            }
            return i;
        }
    }

    /** A packet's payload, little-endian. */
    public static final class Packet extends ByteArrayOutputStream {

        Packet int1(int v) {
            write(v);
            return this;
        }

        Packet int2(int v) {
            return int1(v).int1(v >> 8);
        }

        Packet int4(long v) {
            return int2((int) v).int2((int) (v >> 16));
        }

        public Packet lenenc(long v) {
            return v < 251 ? int1((int) v) : v < 1 << 16 ? int1(0xfc).int2((int) v)
                    : v < 1 << 24 ? int1(0xfd).int2((int) v).int1((int) (v >> 16)) : int1(0xfe).int4(v).int4(v >> 32);
        }

        public Packet bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        public Packet str(String s) {
            byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
            return lenenc(b.length).bytes(b);
        }

        Packet nul(String s) {
            return bytes(s.getBytes(StandardCharsets.UTF_8)).int1(0);
        }
    }
}
