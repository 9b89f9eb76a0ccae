// Stand-in for the binlog server: its admin API and instances that send a tenant's changes to their clients.
package com.veldevel.stubs.binlog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.stubs.ob.ObCluster;
import com.veldevel.stubs.ob.ObServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

/** One server: conf/server.json and instances/<name>/ under its home. */
@RequiredArgsConstructor
public final class BinlogServerStub {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final AtomicLong DUMP_IDS = new AtomicLong();

    private final Path home;
    private final ServerSocket listener;
    private final String version;
    private final Map<String, Instance> instances = new ConcurrentHashMap<>();
    private ObjectNode conf;

    /** Serves until the listener closes. */
    public static Thread serve(ServerSocket listener, Path home, String version) {
        BinlogServerStub server = new BinlogServerStub(home, listener, version);
        return ObServer.daemon(() -> {
            try (listener) {
                server.load();
                while (!listener.isClosed()) {
                    try (Socket socket = listener.accept()) {
                        server.handle(socket);
                    } catch (Exception e) {
                        // closed, or the client left
                    }
                }
            } catch (Exception e) {
                // no config
            }
            server.instances.values().forEach(i -> i.stop(false));
        });
    }

    /** Reads the config and the instances, and starts those that were running. */
    private void load() throws IOException {
        conf = (ObjectNode) JSON.readTree(home.resolve("conf/server.json").toFile());
        try (Stream<Path> dirs = Files.list(Files.createDirectories(home.resolve("instances")))) {
            for (Path dir : dirs.toList()) {
                Instance i = new Instance((ObjectNode) JSON.readTree(dir.resolve("instance.json").toFile()));
                instances.put(i.conf.get("name").asText(), i);
                if (i.conf.get("status").asText().equals("RUNNING")) {
                    i.start();
                }
            }
        }
    }

    /** Answers one request; bodies are ASCII JSON. */
    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String[] request = in.readLine().split(" ");
        Map<String, String> headers = new HashMap<>(Map.of("content-length", "0"));
        for (String[] h = in.readLine().split(": *", 2); h.length > 1; h = in.readLine().split(": *", 2)) {
            headers.put(h[0].toLowerCase(), h[1]);
        }
        char[] body = new char[Integer.parseInt(headers.get("content-length"))];
        int status = 200;
        Object result;
        try {
            if (!headers.getOrDefault("authorization", "").equals("Basic " + Base64.getEncoder().encodeToString(
                    ("admin:" + conf.path("password").asText()).getBytes()))) {
                throw new SecurityException("unauthorized");
            }
            result = answer(request[0], request[1], JSON.readTree(body.length == 0 ? "{}"
                    : new String(body, 0, in.read(body))));
        } catch (Exception e) {
            status = e instanceof SecurityException ? 401 : e instanceof IllegalArgumentException ? 400
                    : e instanceof NoSuchElementException ? 404 : 500;
            result = Map.of("error", String.valueOf(e.getMessage()));
        }
        byte[] answer = JSON.writeValueAsBytes(result);
        socket.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes());
        socket.getOutputStream().write(answer);
    }

    private Object answer(String method, String path, JsonNode body) throws Exception {
        String[] p = path.replaceFirst("^/api/v1/", "").split("/");
        Instance i = p.length < 2 ? null : Optional.ofNullable(instances.get(p[1])).orElseThrow(() ->
                new NoSuchElementException("no instance " + p[1]));
        return switch (method + " " + p[0] + (p.length > 2 ? "/" + p[2] : p.length > 1 ? "/*" : "")) {
            case "GET status" -> Map.of("version", version, "instances", instances.values().stream()
                    .map(Instance::view).toList());
            case "PUT parameters" -> {
                ((ObjectNode) conf.get("parameters")).setAll((ObjectNode) body);
                Files.write(home.resolve("conf/server.json"), JSON.writeValueAsBytes(conf));
                yield conf.get("parameters");
            }
            case "POST instances" -> {
                String name = body.path("name").asText();
                if (!name.matches("[a-zA-Z0-9]+") || instances.containsKey(name) || body.path("port").asInt() < 1) {
                    throw new IllegalArgumentException("bad or taken name " + name + ", or no port");
                }
                ObjectNode c = ((ObjectNode) body).put("master", body.path("master").asBoolean()).put("position", 0L);
                c.putObject("parameters");
                c.putObject("throttle").put("rps", 0L).put("bps", 0L);
                instances.put(name, i = new Instance(c).start());
                yield i.view();
            }
            case "DELETE instances/*" -> {
                i.stop(false);
                instances.remove(p[1]);
                try (Stream<Path> files = Files.walk(i.dir)) {
                    files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
                yield Map.of();
            }
            case "POST instances/start" -> i.start().view();
            case "POST instances/stop" -> i.stop(true).view();
            case "POST instances/master" -> {
                i.update("master", body.path("master"));
                yield i.view();
            }
            case "PUT instances/parameters", "GET instances/throttle", "PUT instances/throttle" -> i.update(p[2], body);
            case "GET instances/dumps" -> i.dumps.values().stream().map(d -> d.view().deepCopy()).toList();
            case "DELETE instances/dumps" -> {
                Optional.ofNullable(i.dumps.remove(p[p.length - 1])).orElseThrow().socket().close();
                yield Map.of();
            }
            default -> throw new NoSuchElementException("no " + method + " " + path);
        };
    }

    private record Dump(Socket socket, ObjectNode view) {
    }

    /** An instance: its conf, binlog files under data/, listener and dumps. */
    private final class Instance {

        private final ObjectNode conf;
        private final Path dir;
        private final Map<String, Dump> dumps = new ConcurrentHashMap<>();
        private ServerSocket socket;
        private Thread thread;

        private Instance(ObjectNode conf) {
            this.conf = conf;
            this.dir = home.resolve("instances").resolve(conf.get("name").asText());
        }

        private Instance start() throws IOException {
            if (thread == null) {
                ServerSocket s = new ServerSocket(conf.get("port").asInt(), 50, listener.getInetAddress());
                socket = s;
                s.setSoTimeout(100);
                Files.createDirectories(dir.resolve("data"));
                update("status", conf.textNode("RUNNING"));
                thread = ObServer.daemon(() -> {
                    while (!s.isClosed()) {
                        copy();
                        try {
                            Socket client = s.accept();
                            ObServer.daemon(() -> dump(client));
                        } catch (IOException e) {
                            // timed out, or closed
                        }
                    }
                });
            }
            return this;
        }

        /** Closes the listener and the dumps, and waits for the thread. */
        private Instance stop(boolean save) {
            try {
                if (thread != null) {
                    socket.close();
                    thread.join();
                    thread = null;
                    for (Dump dump : dumps.values()) {
                        dump.socket().close();
                    }
                    dumps.clear();
                }
                if (save) {
                    update("status", conf.textNode("STOPPED"));
                }
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        /** Sets the field to the value, or merges an object value into it. */
        private synchronized JsonNode update(String field, JsonNode value) throws IOException {
            if (value.isObject()) {
                ((ObjectNode) conf.get(field)).setAll((ObjectNode) value);
            } else {
                conf.set(field, value);
            }
            Files.write(dir.resolve("instance.json"), JSON.writeValueAsBytes(conf));
            return conf.get(field).deepCopy();
        }

        private synchronized ObjectNode view() {
            ObjectNode view = conf.deepCopy().put("status", thread == null ? "STOPPED" : "RUNNING");
            view.remove(List.of("parameters", "throttle"));
            view.set("files", JSON.valueToTree(files().stream().map(f -> f.getFileName().toString()).toList()));
            return view;
        }

        private List<Path> files() {
            try (Stream<Path> files = Files.list(dir.resolve("data"))) {
                return files.sorted().toList();
            } catch (IOException e) {
                return List.of();
            }
        }

        /** Appends the tenant's new changes to the binlog files, a new file when the last reaches the maximum. */
        private synchronized void copy() {
            String max = "binlog_max_file_size";
            try {
                for (Object[] change : ObCluster.changes(conf.get("clusterName").asText(),
                        conf.get("tenantName").asText(), conf.get("position").asLong())) {
                    List<Path> files = files();
                    Path file = files.isEmpty() || Files.size(files.get(files.size() - 1)) >= conf.path("parameters")
                            .path(max).asLong(BinlogServerStub.this.conf.path("parameters").path(max).asLong(1048576))
                            ? dir.resolve("data/binlog.%06d".formatted(files.size() + 1)) : files.get(files.size() - 1);
                    // Each binlog file here holds plain text lines of SCN, a tab, then the
                    // statement with its line breaks turned to spaces, not binary binlog events;
                    // e.g. a change at SCN 5 of "INSERT INTO t\nVALUES (1)" is stored as
                    // "5<TAB>INSERT INTO t VALUES (1)".
                    Files.writeString(file, change[0] + "\t" + change[1].toString().replaceAll("[\r\n]+", " ") + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    update("position", conf.numberNode((Long) change[0]));
                }
            } catch (Exception e) {
                // the cluster or tenant is gone: tries again
            }
        }

        /** Sends the client the binlog lines, at most rps a second when rps > 0, and new ones, until it leaves. */
        private void dump(Socket client) {
            String id = String.valueOf(DUMP_IDS.incrementAndGet());
            ObjectNode view = JSON.createObjectNode().put("id", id).put("clientAddress", client.getInetAddress()
                    .getHostAddress() + ":" + client.getPort()).put("startTime", OffsetDateTime.now().toString());
            // Every dump starts at position 0 and sends all stored lines before new ones, as text
            // lines rather than replication packets; the client cannot name a starting file and
            // position as a MySQL binlog dump request does.
            dumps.put(id, new Dump(client, view.put("position", 0L)));
            try (client) {
                client.setSoTimeout(100);
                while (true) {
                    List<String> lines = new ArrayList<>();
                    synchronized (this) {
                        for (Path file : files()) {
                            lines.addAll(Files.readAllLines(file).stream().filter(l -> Long.parseLong(l.split("\t")[0])
                                    > view.get("position").asLong()).toList());
                        }
                    }
                    for (String line : lines) {
                        client.getOutputStream().write((line + "\n").getBytes());
                        view.put("position", Long.parseLong(line.split("\t")[0]));
                        long rps = conf.path("throttle").path("rps").asLong();
                        Thread.sleep(rps > 0 ? 1000 / rps : 0);
                    }
                    try {
                        if (lines.isEmpty() && client.getInputStream().read() < 0) {
                            return;
                        }
                    } catch (SocketTimeoutException e) {
                        // still there
                    }
                }
            } catch (Exception e) {
                // closed, or the client left
            } finally {
                dumps.remove(id);
            }
        }
    }
}
