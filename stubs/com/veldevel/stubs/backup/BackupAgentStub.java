// Stand-in for the backup agent service: /api/v1/info, /backup and /restore of a tenant's databases.
package com.veldevel.stubs.backup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Serves one request at a time until the listener closes. */
public final class BackupAgentStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    public static void serve(ServerSocket listener, Path home, String version) {
        new Thread(() -> {
            while (!listener.isClosed()) {
                try (var socket = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String path = in.readLine().split(" ")[1];
                    while (!in.readLine().isEmpty()) {
                    }
                    var result = answer(path, JSON.readTree(JSON.createParser(in)), home, version);
                    byte[] answer = JSON.writeValueAsBytes(result);
                    socket.getOutputStream().write(("HTTP/1.1 " + (result.containsKey("error") ? 500 : 200)
                            + " X\r\nContent-Length: " + answer.length + "\r\n\r\n").getBytes());
                    socket.getOutputStream().write(answer);
                } catch (Exception e) {
                    // closed, or the client left
                }
            }
        }).start();
    }

    private static Map<String, Object> answer(String path, JsonNode r, Path home, String version) {
        try (Connection conn = path.endsWith("/info") ? null : DriverManager.getConnection("jdbc:mariadb://"
                + r.path("address").asText() + ":" + r.path("port").asInt() + "/", r.path("user").asText(),
                r.path("password").asText())) {
            return path.endsWith("/info") ? Map.of("version", version, "config",
                    JSON.readTree(home.resolve("conf/agent.json").toFile()))
                    : path.endsWith("/backup") ? backup(conn.createStatement(), r.path("directory").asText())
                    : restore(conn.createStatement(), Path.of(r.path("directory").asText()));
        } catch (Exception e) {
            return Map.of("error", String.valueOf(e.getMessage()));
        }
    }

    /** Dumps each user database to directory/jobId/database.sql. */
    private static Map<String, Object> backup(Statement st, String directory) throws Exception {
        long jobId = System.currentTimeMillis();
        Path dir = Files.createDirectories(Path.of(directory, String.valueOf(jobId)));
        for (String db : column(st, "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME NOT IN "
                + "('information_schema', 'mysql', 'oceanbase', '__recyclebin')")) {
            List<String> lines = new ArrayList<>(List.of("CREATE DATABASE IF NOT EXISTS " + db + ";", "USE " + db
                    + ";"));
            String in = " WHERE UPPER(TABLE_SCHEMA) = UPPER('" + db + "') AND ";
            for (String table : column(st, "SELECT TABLE_NAME FROM information_schema.TABLES" + in
                    + "TABLE_TYPE = 'BASE TABLE'")) {
                String of = in + "TABLE_NAME = '" + table + "'";
                List<String> key = column(st, "SELECT COLUMN_NAME FROM information_schema.STATISTICS" + of
                        + " AND INDEX_NAME = 'PRIMARY' ORDER BY SEQ_IN_INDEX");
                lines.add("CREATE TABLE " + table + " (" + String.join(", ", column(st, "SELECT CONCAT("
                        + "COLUMN_NAME, ' ', DATA_TYPE, CASE WHEN DATA_TYPE LIKE '%CHAR%' THEN CONCAT('(', "
                        + "CHARACTER_MAXIMUM_LENGTH, ')') WHEN DATA_TYPE IN ('DECIMAL', 'NUMERIC') THEN CONCAT('(', "
                        + "NUMERIC_PRECISION, ', ', NUMERIC_SCALE, ')') ELSE '' END, CASE IS_NULLABLE WHEN 'NO' THEN"
                        + " ' NOT NULL' ELSE '' END) FROM information_schema.COLUMNS" + of + " ORDER BY "
                        + "ORDINAL_POSITION")) + (key.isEmpty() ? "" : ", PRIMARY KEY (" + String.join(", ", key)
                        + ")") + ");");
                ResultSet rs = st.executeQuery("SELECT * FROM " + db + "." + table);
                while (rs.next()) {
                    List<String> values = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        values.add(v == null || v instanceof Number ? String.valueOf(v)
                                : "'" + rs.getString(i).replace("'", "''").replace("\n", " ") + "'");
                    }
                    lines.add("INSERT INTO " + table + " VALUES (" + String.join(", ", values) + ");");
                }
            }
            Files.write(dir.resolve(db + ".sql"), lines);
        }
        return Map.of("jobId", jobId);
    }

    private static List<String> column(Statement st, String sql) throws Exception {
        List<String> values = new ArrayList<>();
        for (ResultSet rs = st.executeQuery(sql); rs.next(); ) {
            values.add(rs.getString(1));
        }
        return values;
    }

    /** Runs the newest dump under directory. */
    private static Map<String, Object> restore(Statement st, Path directory) throws Exception {
        Path dump = Files.list(directory).filter(d -> d.getFileName().toString().matches("\\d+"))
                .max(Path::compareTo).orElseThrow(() -> new IllegalArgumentException("no dump under " + directory));
        for (Path file : Files.list(dump).toList()) {
            for (String line : Files.readAllLines(file)) {
                st.execute(line.substring(0, line.length() - 1));
            }
        }
        return Map.of("jobId", System.currentTimeMillis());
    }
}
