// Stand-in for the agent on each managed host: its HTTP API under /api/v1, doing the work for real on this machine.
package com.veldevel.stubs.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.veldevel.stubs.HttpStub;
import com.veldevel.stubs.backup.BackupAgentStub;
import com.veldevel.stubs.binlog.BinlogServerStub;
import com.veldevel.stubs.ob.ObServer;
import com.veldevel.stubs.proxy.ObproxyStub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The agent of one stand-in host: address:port, files under root. */
public final class HostAgentServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final List<String> PROCESS_NAMES = List.of("ocp_monagent", "ocp_logagent");

    private static final AtomicLong PIDS = new AtomicLong(10000);

    private final HttpServer server;

    private final Path root;

    private final String authorization;

    private final Instant startTime = Instant.now();

    private final Map<String, AgentProcess> processes = new LinkedHashMap<>();

    private final Map<String, AgentProcess> services = new LinkedHashMap<>();

    private final List<ObServer> observers = new ArrayList<>();

    private HostAgentServer(HttpServer server, Path root, String username, String password) {
        this.server = server;
        this.root = root;
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static HostAgentServer start(String address, int port, Path root, String username, String password)
            throws IOException {
        Files.createDirectories(root.resolve("log"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
        HostAgentServer agent = new HostAgentServer(server, root, username, password);
        for (int i = 0; i < PROCESS_NAMES.size(); i++) {
            AgentProcess process = new AgentProcess(PROCESS_NAMES.get(i), address, port + 1 + i);
            try {
                process.start();
            } catch (IOException e) {
                agent.stop();
                throw e;
            }
            agent.processes.put(process.name, process);
        }
        server.createContext("/api/v1/", agent::handle);
        server.start();
        return agent;
    }

    public synchronized void stop() {
        server.stop(0);
        observers.forEach(ObServer::stop);
        for (AgentProcess process : Stream.concat(processes.values().stream(), services.values().stream()).toList()) {
            try {
                process.socket.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"agent\"");
                HttpStub.sendJson(exchange, 401, Map.of("error", "unauthorized"));
                return;
            }
            String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
            Files.writeString(root.resolve("log/agent.log"), Instant.now() + " INFO " + exchange.getRequestMethod()
                    + " /api/v1/" + path + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            JsonNode body = "POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())
                    ? JSON.readTree(exchange.getRequestBody().readAllBytes()) : JSON.createObjectNode();
            if ("logs/download".equals(path)) {
                HttpStub.send(exchange, 200, "application/zip", zipLogs());
                return;
            }
            Object result = switch (path) {
                case "agent/status" -> status();
                case "agent/config" -> config(body, exchange.getRequestMethod());
                case "agent/alarms" -> alarms();
                case "agent/processes" -> processes.values().stream().map(AgentProcess::toMap).toList();
                case "agent/processes/stop", "agent/processes/restart" -> stopOrRestart(body, path);
                case "host/info" -> hostInfo();
                case "metrics" -> metrics();
                case "host/directories" -> directories(body);
                case "host/users" -> users(body);
                case "host/ports" -> ports(exchange, body);
                case "host/stop", "host/start" -> setStopped("host/stop".equals(path));
                case "logs/query" -> queryLog(body);
                case "system/check" -> checkSystem(body);
                case "system/repair" -> repairSystem(body);
                case "packages/install" -> installPackage(body);
                case "ob/start" -> startObserver(body);
                case "ob/stop", "ob/status", "ob/clean" -> observer(body, path);
                case "service/start", "service/stop", "service/status" -> service(body, path);
                case "files/write" -> writeFile(body);
                case "files/read" -> readFile(body);
                default -> null;
            };
            if (result == null) {
                HttpStub.sendJson(exchange, 404, Map.of("error", "no such API: " + path));
            } else {
                HttpStub.sendJson(exchange, 200, result);
            }
        } catch (RuntimeException | IOException | SQLException e) {
            HttpStub.sendJson(exchange, 500, Map.of("error", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    /** Stops the process named in the body, and for restart starts it again. */
    private synchronized Map<String, Object> stopOrRestart(JsonNode body, String path) throws IOException {
        AgentProcess process = processes.get(body.path("name").asText());
        if (process == null) {
            throw new IllegalArgumentException("no such process: " + body.path("name").asText());
        }
        process.socket.close();
        if (path.endsWith("restart")) {
            process.start();
        }
        return process.toMap();
    }

    /** A stand-in agent process: a listener on address:port, with a new pid and start time at each start. */
    private static final class AgentProcess {

        private final String name;
        private final String address;
        private final int port;
        private ServerSocket socket;
        private long pid;
        private Instant startTime;
        private Path home;
        private String version;
        private String kind;
        private Thread thread;

        private AgentProcess(String name, String address, int port) {
            this.name = name;
            this.address = address;
            this.port = port;
        }

        private void start() throws IOException {
            socket = new ServerSocket(port, 50, InetAddress.getByName(address));
            if (home == null) {
                ObServer.answer(socket);
            } else if (kind.equals("binlog_server")) {
                thread = BinlogServerStub.serve(socket, home, version);
            } else if (kind.equals("obproxy")) {
                thread = ObproxyStub.serve(socket, home, version);
            } else {
                BackupAgentStub.serve(socket, home, version);
            }
            pid = PIDS.incrementAndGet();
            startTime = Instant.now();
        }

        private Map<String, Object> toMap() {
            return Map.of("name", name, "pid", pid, "port", port, "status", socket.isClosed() ? "STOPPED" : "RUNNING",
                    "startTime", startTime.toString());
        }
    }

    private Map<String, Object> status() throws IOException {
        Path version = root.resolve("agent/VERSION");
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("status", "RUNNING");
        status.put("version", Files.exists(version) ? Files.readString(version).trim() : null);
        status.put("installTime", Files.exists(version) ? Files.getLastModifiedTime(version).toMillis() : null);
        status.put("hostStopped", Files.exists(root.resolve("agent/STOPPED")));
        status.put("startTime", startTime.toEpochMilli());
        status.put("currentTime", System.currentTimeMillis());
        return status;
    }

    private Object config(JsonNode body, String method) throws IOException {
        Path file = root.resolve("agent/agent.conf");
        if ("PUT".equals(method)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, JSON.writeValueAsString(body));
        }
        return Files.exists(file) ? JSON.readTree(Files.readString(file)) : JSON.createObjectNode();
    }

    /** Alarms raised now: disk of the host's folder or memory fuller than the configured percents. */
    private List<Map<String, Object>> alarms() throws IOException {
        JsonNode config = (JsonNode) config(null, "GET");
        List<Map<String, Object>> alarms = new ArrayList<>();
        var store = Files.getFileStore(root);
        double diskUsed = 100.0 * (store.getTotalSpace() - store.getUsableSpace()) / store.getTotalSpace();
        if (diskUsed > config.path("alarm.disk.usage.percent").asDouble(95)) {
            alarms.add(alarm("disk_usage_high", String.format("disk %.1f%% used", diskUsed)));
        }
        Map<String, Long> memory = memInfo();
        double memoryUsed = 100.0 * (memory.get("MemTotal") - memory.get("MemAvailable")) / memory.get("MemTotal");
        if (memoryUsed > config.path("alarm.memory.usage.percent").asDouble(95)) {
            alarms.add(alarm("memory_usage_high", String.format("memory %.1f%% used", memoryUsed)));
        }
        return alarms;
    }

    private static Map<String, Object> alarm(String name, String message) {
        return Map.of("name", name, "message", message, "time", System.currentTimeMillis());
    }

    private Map<String, Object> hostInfo() throws IOException {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("hostname", Files.readString(Path.of("/proc/sys/kernel/hostname")).trim());
        info.put("os", osName());
        info.put("kernel", Files.readString(Path.of("/proc/sys/kernel/osrelease")).trim());
        info.put("architecture", System.getProperty("os.arch"));
        info.put("cpuCount", Files.readAllLines(Path.of("/proc/cpuinfo")).stream()
                .filter(l -> l.startsWith("processor")).count());
        info.put("memoryBytes", memInfo().get("MemTotal") * 1024);
        info.put("uptimeSeconds", (long) Double.parseDouble(
                Files.readString(Path.of("/proc/uptime")).split(" ")[0]));
        return info;
    }

    /** The samples of the host from /proc and of the observers on its address. */
    private List<Map<String, Object>> metrics() throws IOException, SQLException {
        List<Map<String, Object>> samples = new ArrayList<>();
        Map<String, Long> mem = memInfo();
        String[] cpu = Files.readAllLines(Path.of("/proc/stat")).get(0).trim().split("\\s+");
        long idle = Long.parseLong(cpu[4]) + Long.parseLong(cpu[5]);
        long busy = Stream.of(cpu).skip(1).mapToLong(Long::parseLong).sum() - idle;
        FileStore store = Files.getFileStore(root);
        Map<String, Object> host = Map.of("host_load1", Double.parseDouble(
                Files.readString(Path.of("/proc/loadavg")).split(" ")[0]), "host_memory_total_bytes",
                mem.get("MemTotal") * 1024, "host_memory_available_bytes", mem.get("MemAvailable") * 1024,
                "host_disk_total_bytes", store.getTotalSpace(), "host_disk_free_bytes", store.getUsableSpace());
        JsonNode config = (JsonNode) config(null, "GET");
        if (!config.path("monagent.pipeline.host.status").asText().equals("disabled")) {
            host.forEach((name, value) -> samples.add(Map.of("name", name, "labels", Map.of(), "value", value)));
            for (Map.Entry<String, Long> mode : Map.of("busy", busy / 100, "idle", idle / 100).entrySet()) {
                samples.add(Map.of("name", "host_cpu_seconds_total", "labels", Map.of("mode", mode.getKey()),
                        "value", mode.getValue()));
            }
        }
        Map<String, String> sqlItems = new LinkedHashMap<>();
        config.path("collectItems").forEach(item -> sqlItems.put(item.path("name").asText(),
                item.path("sql").asText()));
        for (ObServer observer : ObServer.onHost(address())) {
            if (observer.isRunning() && !config.path("monagent.pipeline.ob.status").asText().equals("disabled")) {
                samples.addAll(observer.metrics(sqlItems));
            }
        }
        samples.addAll(ObproxyStub.metrics(address()));
        return samples;
    }

    private static String osName() throws IOException {
        return Files.readAllLines(Path.of("/etc/os-release")).stream().filter(l -> l.startsWith("PRETTY_NAME="))
                .map(l -> l.substring(12).replace("\"", "")).findFirst().orElse("Linux");
    }

    private static Map<String, Long> memInfo() throws IOException {
        Map<String, Long> values = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of("/proc/meminfo"))) {
            String[] parts = line.split("\\s+");
            values.put(parts[0].replace(":", ""), Long.parseLong(parts[1]));
        }
        return values;
    }

    /** A path of the host: absolute paths are taken under the host's folder. */
    private Path hostPath(String path) {
        // Every path a request names is mapped under the host's folder, so files, directories and
        // packages are written on this machine's disk rather than at the absolute path given.
        Path resolved = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!resolved.startsWith(root)) {
            throw new IllegalArgumentException("path outside the host: " + path);
        }
        return resolved;
    }

    private List<Map<String, Object>> directories(JsonNode body) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (JsonNode path : body.path("paths")) {
            Path dir = hostPath(path.asText());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("path", path.asText());
            result.put("exists", Files.isDirectory(dir));
            result.put("readable", Files.isDirectory(dir) && Files.isReadable(dir));
            result.put("writable", Files.isDirectory(dir) && Files.isWritable(dir));
            String[] names = dir.toFile().list();
            result.put("empty", names == null || names.length == 0);
            results.add(result);
        }
        return results;
    }

    private List<Map<String, Object>> users(JsonNode body) throws IOException {
        List<String> users = Files.readAllLines(Path.of("/etc/passwd")).stream().map(l -> l.split(":")[0]).toList();
        List<Map<String, Object>> results = new ArrayList<>();
        for (JsonNode user : body.path("usernames")) {
            results.add(Map.of("username", user.asText(), "exists", users.contains(user.asText())));
        }
        return results;
    }

    private List<Map<String, Object>> ports(HttpExchange exchange, JsonNode body) {
        InetAddress address = exchange.getLocalAddress().getAddress();
        List<Map<String, Object>> results = new ArrayList<>();
        for (JsonNode port : body.path("ports")) {
            boolean occupied;
            try (ServerSocket socket = new ServerSocket()) {
                socket.bind(new InetSocketAddress(address, port.asInt()));
                occupied = false;
            } catch (IOException e) {
                occupied = true;
            }
            results.add(Map.of("port", port.asInt(), "occupied", occupied));
        }
        return results;
    }

    private Map<String, Object> setStopped(boolean stopped) throws IOException {
        Path marker = root.resolve("agent/STOPPED");
        if (stopped) {
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, Instant.now().toString());
        } else {
            Files.deleteIfExists(marker);
        }
        return status();
    }

    /** The last "lines" lines holding the keyword, of each log file under log/. */
    private Map<String, Object> queryLog(JsonNode body) throws IOException {
        String keyword = body.path("keyword").asText("");
        int lines = body.path("lines").asInt(100);
        String fileName = body.path("fileName").asText("");
        Map<String, Object> logs = new LinkedHashMap<>();
        for (Path file : logFiles()) {
            if (!fileName.isEmpty() && !file.getFileName().toString().equals(fileName)) {
                continue;
            }
            List<String> matching = Files.readAllLines(file).stream().filter(l -> l.contains(keyword)).toList();
            logs.put(file.getFileName().toString(),
                    matching.subList(Math.max(0, matching.size() - lines), matching.size()));
        }
        return Map.of("logs", logs);
    }

    private List<Path> logFiles() throws IOException {
        try (Stream<Path> files = Files.list(root.resolve("log"))) {
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private byte[] zipLogs() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : logFiles()) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Checks each item {name, type, expected}. */
    private List<Map<String, Object>> checkSystem(JsonNode body) throws IOException {
        List<Map<String, Object>> results = new ArrayList<>();
        for (JsonNode item : body.path("items")) {
            String name = item.path("name").asText();
            String expected = item.path("expected").asText();
            String actual = switch (item.path("type").asText()) {
                // Kernel parameters and limits are read live from this machine (/proc/sys and the
                // limits of the stub's own process), unless a repair has written a value for the
                // name into the host's file, which then wins.
                case "KERNEL_PARAM" -> repaired("etc/sysctl.d/99-ocp.conf", name,
                        readFirst(Path.of("/proc/sys", name.replace('.', '/'))));
                case "ULIMIT" -> repaired("etc/security/limits.d/99-ocp.conf", name, ulimit(name));
                case "DIRECTORY" -> Files.isDirectory(hostPath(name)) ? "exists" : "missing";
                default -> "unknown type";
            };
            boolean passed = "DIRECTORY".equals(item.path("type").asText()) ? "exists".equals(actual)
                    : actual.matches("\\d+") && Long.parseLong(actual) >= Long.parseLong(expected)
                            || "unlimited".equals(actual);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("name", name);
            result.put("type", item.path("type").asText());
            result.put("expected", expected);
            result.put("actual", actual);
            result.put("passed", passed);
            results.add(result);
        }
        return results;
    }

    /** The value a repair wrote for name in the host's file, if any, else the live value. */
    private String repaired(String file, String name, String live) throws IOException {
        Path path = root.resolve(file);
        if (Files.exists(path)) {
            for (String line : Files.readAllLines(path)) {
                String[] parts = line.split("=", 2);
                if (parts.length == 2 && parts[0].trim().equals(name)) {
                    return parts[1].trim();
                }
            }
        }
        return live;
    }

    private static String readFirst(Path path) throws IOException {
        return Files.exists(path) ? Files.readAllLines(path).get(0).trim().split("\\s+")[0] : "missing";
    }

    private static String ulimit(String name) throws IOException {
        return Files.readAllLines(Path.of("/proc/self/limits")).stream().filter(l -> l.startsWith(name))
                .map(l -> l.substring(26).trim().split("\\s+")[0]).findFirst().orElse("missing");
    }

    /** Repairs each failed item it can. */
    private List<Map<String, Object>> repairSystem(JsonNode body) throws IOException {
        List<Map<String, Object>> results = new ArrayList<>();
        for (JsonNode item : body.path("items")) {
            String name = item.path("name").asText();
            String expected = item.path("expected").asText();
            String file = switch (item.path("type").asText()) {
                case "KERNEL_PARAM" -> "etc/sysctl.d/99-ocp.conf";
                case "ULIMIT" -> "etc/security/limits.d/99-ocp.conf";
                default -> null;
            };
            if (file == null) {
                Files.createDirectories(hostPath(name));
            } else {
                Path path = root.resolve(file);
                Files.createDirectories(path.getParent());
                // The repair changes no live kernel parameter or limit: it only appends "name =
                // expected" to a file under the host's folder. Because the check takes the first
                // matching line, the first value written for a name is what later checks report.
                Files.writeString(path, name + " = " + expected + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            results.add(Map.of("name", name, "repaired", true,
                    "message", file == null ? "directory created" : "written to " + file));
        }
        return results;
    }

    /** Writes root/packages/fileName; a package file is named name-version-release.os.arch.rpm. */
    private Map<String, Object> installPackage(JsonNode body) throws IOException {
        byte[] content = Base64.getDecoder().decode(body.path("content").asText());
        Path file = hostPath("packages/" + body.path("fileName").asText());
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        try {
            return Map.of("fileName", body.path("fileName").asText(), "size", content.length, "sha256",
                    HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the observer of homePath, its request saved as homePath/etc/observer.json. */
    private synchronized Map<String, Object> startObserver(JsonNode body) throws IOException {
        Path file = hostPath(body.path("homePath").asText()).resolve("etc/observer.json");
        if (body.has("clusterName")) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, JSON.writeValueAsString(body));
        }
        JsonNode config = JSON.readTree(Files.readString(file));
        ObServer observer = findObserver(config);
        if (observer == null || !observer.isRunning()) {
            Map<String, String> parameters = new LinkedHashMap<>();
            config.path("parameters").fields().forEachRemaining(e -> parameters.put(e.getKey(), e.getValue().asText()));
            observer = ObServer.start(address(), config.path("clusterName").asText(), config.path("clusterId").asLong(),
                    config.path("zone").asText(), config.path("sqlPort").asInt(), config.path("rpcPort").asInt(),
                    parameters, packageVersion(config.path("packageName").asText()));
            observers.add(observer);
        }
        return Map.of("pid", observer.getPid(), "running", true, "version", observer.getVersion());
    }

    private String packageVersion(String packageName) throws IOException {
        Pattern pattern = Pattern.compile(Pattern.quote(packageName) + "[\\w.-]*?-(\\d+(?:\\.\\d+)+)-[^-]+\\.rpm");
        Path packages = root.resolve("packages");
        try (Stream<Path> files = Files.exists(packages) ? Files.list(packages) : Stream.empty()) {
            return files.map(f -> pattern.matcher(f.getFileName().toString())).filter(Matcher::matches)
                    .map(m -> m.group(1)).max(Comparator.comparing(v -> v, ObServer::compareVersions))
                    .orElseThrow(() -> new IllegalStateException("no package " + packageName + " is installed"));
        }
    }

    private ObServer findObserver(JsonNode config) {
        return ObServer.find(config.path("clusterName").asText(), address(), config.path("rpcPort").asInt());
    }

    private String address() {
        return server.getAddress().getAddress().getHostAddress();
    }

    /** ob/stop, ob/status and ob/clean of homePath. */
    private synchronized Map<String, Object> observer(JsonNode body, String path) throws IOException {
        Path home = hostPath(body.path("homePath").asText());
        Path file = home.resolve("etc/observer.json");
        JsonNode config = Files.exists(file) ? JSON.readTree(Files.readString(file)) : null;
        ObServer observer = config == null ? null : findObserver(config);
        if (observer != null && path.equals("ob/stop")) {
            observer.stop();
        } else if (path.equals("ob/clean")) {
            if (observer != null) {
                observer.clean();
                observers.remove(observer);
            }
            if (Files.exists(home)) {
                try (Stream<Path> files = Files.walk(home)) {
                    for (Path f : files.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(f);
                    }
                }
            }
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("installed", Files.exists(file));
        status.put("running", observer != null && observer.isRunning());
        if (path.equals("ob/status")) {
            status.put("pid", observer == null ? null : observer.getPid());
            status.put("version", observer == null ? null : observer.getVersion());
            status.put("config", config);
        }
        return status;
    }

    /** A named service: a plain listener on the host's address and the given port. */
    private synchronized Map<String, Object> service(JsonNode body, String path) throws IOException {
        String name = body.path("name").asText();
        AgentProcess service = services.get(name);
        if (path.equals("service/start") && (service == null || service.socket.isClosed())) {
            service = new AgentProcess(name, address(), body.path("port").asInt());
            service.kind = body.path("kind").asText();
            if (service.kind.matches("backup_agent|binlog_server|obproxy")) {
                service.home = hostPath(body.path("homePath").asText());
                service.version = packageVersion(body.path("packageName").asText());
            }
            service.start();
            services.put(name, service);
        } else if (path.equals("service/stop") && service != null) {
            service.socket.close();
            try {
                if (service.thread != null) {
                    service.thread.join();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("name", name);
        status.put("port", service == null ? null : service.port);
        status.put("running", service != null && !service.socket.isClosed());
        status.put("pid", service == null ? null : service.pid);
        return status;
    }

    /** Writes or deletes a file under the host's folder. */
    private Map<String, Object> writeFile(JsonNode body) throws IOException {
        Path file = hostPath(body.path("path").asText());
        if (!body.path("content").isTextual()) {
            Files.deleteIfExists(file);
        } else {
            Files.createDirectories(file.getParent());
            Files.write(file, Base64.getDecoder().decode(body.path("content").asText()));
        }
        return Map.of("path", body.path("path").asText(), "exists", Files.exists(file));
    }

    private Map<String, Object> readFile(JsonNode body) throws IOException {
        Path file = hostPath(body.path("path").asText());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("exists", Files.isRegularFile(file));
        result.put("content", Files.isRegularFile(file)
                ? Base64.getEncoder().encodeToString(Files.readAllBytes(file)) : null);
        return result;
    }
}
