/*
 * Runs proxy tasks and provides the lookups and sessions they need. submit stores the cluster id,
 * comma-separated step and server-id lists, an optional end status and an optional version in a
 * task context. run reads these back and applies each step to each server in turn, through the
 * host agent or a root@proxysys JDBC session. A failure marks the server UNAVAILABLE and stops the
 * task; otherwise the cluster gets its final version and status, or is removed with its links and
 * parameters for DELETED. Other services call the public helpers to get clusters and servers,
 * create server rows, decrypt passwords and build the configuration map.
 */
package com.veldevel.ocp.obproxyops;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Component;

/** Runs a proxy task's steps on its servers through their agents, then gives the cluster its end status. */
@Component
@RequiredArgsConstructor
public class ObproxyServersSubtask implements Subtask {

    private final ObproxyClusterRepository clusterRepository;
    private final ObproxyServerRepository serverRepository;
    private final ObproxyObLinkRepository linkRepository;
    private final ObproxyParameterRepository parameterRepository;
    private final ClusterDaoManager clusterDaoManager;
    private final SoftwarePackageRepository packageRepository;
    private final TaskInstanceManager taskInstanceManager;
    private final HostAgentClient agent;
    private final CredentialService credentialService;
    private final ObjectMapper objectMapper;

    public TaskInstance submit(String name, ObproxyClusterEntity cluster, List<ObproxyServerEntity> servers,
            String steps, String status, String version) {
        // Map.of rejects null values, so status and version, which may be null, are added
        // afterwards to the HashMap. An empty server list becomes "", which run filters out.
        Map<String, Object> context = new HashMap<>(Map.of("clusterId", cluster.getId(), "steps", steps,
                "serverIds", servers.stream().map(s -> s.getId().toString()).collect(Collectors.joining(","))));
        context.put("status", status);
        context.put("version", version);
        return taskInstanceManager.submit(name + " obproxy cluster " + cluster.getName(), context,
                List.of(ObproxyServersSubtask.class));
    }

    public ObproxyClusterEntity nullSafeGetCluster(Long id) {
        return clusterRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "obproxy cluster " + id));
    }

    /** The cluster, refused while it is locked. */
    public ObproxyClusterEntity nullSafeGetUnlocked(Long id) {
        ObproxyClusterEntity cluster = nullSafeGetCluster(id);
        // A null locked flag counts as unlocked.
        ExceptionUtils.illegalArgs(!Boolean.TRUE.equals(cluster.getLocked()), "obproxy cluster " + cluster.getName()
                + " is locked");
        return cluster;
    }

    public List<ObproxyServerEntity> nullSafeGetServers(Long clusterId, List<Long> serverIds) {
        // Duplicate ids are dropped and order is kept. A server from another cluster is reported
        // as NotFound, just like a missing one.
        return serverIds.stream().distinct().map(id -> serverRepository.findById(id)
                .filter(s -> s.getClusterId().equals(clusterId))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "obproxy server " + id)))
                .toList();
    }

    public List<ObproxyServerEntity> newServers(ObproxyClusterEntity cluster, List<HostEntity> hosts,
            ObproxyServerStatus status) {
        // Each host gets a saved row that takes its ports and version from the cluster and its
        // address from the host's inner IP.
        return hosts.stream().map(host -> {
            ObproxyServerEntity server = new ObproxyServerEntity();
            server.setClusterId(cluster.getId());
            server.setHostId(host.getId());
            server.setIp(host.getInnerIpAddress());
            server.setSqlPort(cluster.getSqlPort());
            server.setExportPort(cluster.getExportPort());
            server.setVersion(cluster.getVersion());
            server.setStatus(status);
            server.setCreateTime(OffsetDateTime.now());
            return serverRepository.save(server);
        }).toList();
    }

    public SoftwarePackageEntity nullSafeGetPackage(String version) {
        return packageRepository.nullSafeGetRpm("obproxy", version);
    }

    public String plain(String encrypted) {
        // A null stays null instead of being passed to decrypt.
        return encrypted == null ? null : credentialService.decrypt(encrypted);
    }

    /** A root@proxysys session on the proxy at the address and SQL port. */
    public Proxysys proxysys(String ip, int sqlPort, String password) {
        // connectTimeout and socketTimeout are in milliseconds, so connecting gives up after 3 s
        // and a statement after 30 s.
        return new Proxysys(new DriverManagerDataSource("jdbc:mariadb://" + ip + ":" + sqlPort
                + "/?connectTimeout=3000&socketTimeout=30000", "root@proxysys", password));
    }

    public Proxysys proxysys(ObproxyClusterEntity cluster, ObproxyServerEntity server) {
        return proxysys(server.getIp(), server.getSqlPort(), plain(cluster.getPassword()));
    }

    /** Statements to a proxy's admin, a connection each. */
    public static class Proxysys extends JdbcTemplate {

        Proxysys(DataSource dataSource) {
            super(dataSource);
        }

        /**
         * A call with only a SQL string resolves to JdbcTemplate's own execute(String), not to
         * this varargs overload.
         */
        public int execute(String sql, Object... args) {
            return update(sql, args);
        }

        public void set(Map<String, String> values) {
            // Only the value is bound; the key is joined into the statement text.
            values.forEach((key, value) -> execute("ALTER PROXYCONFIG SET " + key + " = ?", value));
        }
    }

    public Map<String, String> config(ObproxyClusterEntity cluster) {
        // TreeMap keeps the names sorted, so set applies them in alphabetical order.
        Map<String, String> config = new TreeMap<>();
        parameterRepository.findByClusterId(cluster.getId()).forEach(p -> config.put(p.getName(), p.getValue()));
        config.put("rootservice_list", linkRepository.findByClusterId(cluster.getId()).stream()
                .map(link -> link.getObClusterName() + "=" + clusterDaoManager.listServers(link.getObClusterId())
                        .stream().map(s -> s.getIp() + ":" + s.getSqlPort()).collect(Collectors.joining(";")))
                .collect(Collectors.joining(",")));
        // Added only when the cluster has a proxyro password, and it then overrides any stored
        // value of that name.
        if (cluster.getProxyroPassword() != null) {
            config.put("observer_sys_password", plain(cluster.getProxyroPassword()));
        }
        return config;
    }

    @Override
    public void run(TaskContext context) throws Exception {
        ObproxyClusterEntity cluster = nullSafeGetCluster(context.getLong("clusterId"));
        String status = context.get("status");
        // a retry skips the servers already deleted
        for (ObproxyServerEntity server : serverRepository.findAllById(Arrays.stream(context.get("serverIds")
                .split(",")).filter(s -> !s.isEmpty()).map(Long::valueOf).toList())) {
            try {
                // Each server runs all of its steps in the given order before the next server
                // starts.
                for (String step : context.get("steps").split(",")) {
                    step(step, cluster, server, context.get("version"));
                    context.log("{} on {}: done", step, server.getIp());
                }
            } catch (Exception e) {
                // The failed server is saved as UNAVAILABLE before the rethrow fails the task, and
                // servers after it are not processed.
                server.setStatus(ObproxyServerStatus.UNAVAILABLE);
                serverRepository.save(server);
                // Only tasks that were meant to set a cluster status mark the cluster UNAVAILABLE;
                // a null status leaves it as it was.
                if (status != null) {
                    cluster.setStatus(ObproxyClusterStatus.UNAVAILABLE);
                    clusterRepository.save(cluster);
                }
                throw e;
            }
        }
        if ("DELETED".equals(status)) {
            // Links and parameter rows are removed before the cluster row itself.
            linkRepository.deleteAll(linkRepository.findByClusterId(cluster.getId()));
            parameterRepository.deleteAll(parameterRepository.findByClusterId(cluster.getId()));
            clusterRepository.delete(cluster);
            return;
        }
        List<String> versions = serverRepository.findByClusterIdOrderById(cluster.getId()).stream()
                .map(ObproxyServerEntity::getVersion).distinct().toList();
        // Takes the version only when all remaining servers share one, so versions 1.2 and 1.3, or
        // no servers at all, keep the cluster's current version.
        cluster.setVersion(versions.size() == 1 ? versions.get(0) : cluster.getVersion());
        // A null status keeps the current one; any other value must match an ObproxyClusterStatus
        // constant or valueOf throws.
        cluster.setStatus(status == null ? cluster.getStatus() : ObproxyClusterStatus.valueOf(status));
        clusterRepository.save(cluster);
    }

    private void step(String step, ObproxyClusterEntity cluster, ObproxyServerEntity server, String version)
            throws Exception {
        // The service name and home directory come from the SQL port, so port 2883 gives
        // obproxy_2883 and /home/admin/obproxy_2883.
        String name = "obproxy_" + server.getSqlPort();
        String home = "/home/admin/" + name;
        String password = plain(cluster.getPassword());
        switch (step) {
            case "install" -> {
                // A version passed in the task takes priority over the server's recorded version.
                SoftwarePackageEntity rpm = nullSafeGetPackage(version == null ? server.getVersion() : version);
                agent.installPackage(server.getIp(), rpm.getBucketName(), rpm.getName());
                server.setVersion(rpm.getVersion());
            }
            case "start" -> {
                // Writes the password and the full configuration map before launching, so the
                // proxy reads them when it starts.
                agent.writeFile(server.getIp(), home + "/conf/obproxy.json", objectMapper.writeValueAsString(
                        Map.of("proxysysPassword", password, "parameters", config(cluster))));
                step("launch", cluster, server, version);
            }
            case "launch" -> {
                agent.post(server.getIp(), "service/start", Map.of("name", name, "kind", "obproxy", "port",
                        server.getSqlPort(), "homePath", home, "packageName", "obproxy"));
                // Waits until a root@proxysys login succeeds before marking the server RUNNING.
                awaitProxysys(server, password);
                server.setStatus(ObproxyServerStatus.RUNNING);
            }
            case "stop" -> {
                agent.post(server.getIp(), "service/stop", Map.of("name", name));
                server.setStatus(ObproxyServerStatus.STOPPED);
            }
            case "config" -> proxysys(cluster, server).set(config(cluster));
            // Any other step name removes the server. Agent errors are ignored only for "forget";
            // for any other name they propagate.
            default -> {
                try {
                    agent.post(server.getIp(), "service/stop", Map.of("name", name));
                    agent.writeFile(server.getIp(), home + "/conf/obproxy.json", null);
                } catch (RuntimeException e) {
                    if (!step.equals("forget")) {
                        throw e;
                    }
                }
                serverRepository.delete(server);
                // Returning here skips the save below, so the row just deleted is not written
                // back.
                return;
            }
        }
        // Saves the version or status that the step changed.
        serverRepository.save(server);
    }

    /** Waits up to 30 s for the started proxy to sign root@proxysys in. */
    private void awaitProxysys(ObproxyServerEntity server, String password) throws InterruptedException {
        // The deadline is checked only after a failure, so the last attempt can start just before
        // it and still run for up to the 3 s connect timeout.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                proxysys(server.getIp(), server.getSqlPort(), password).queryForList("SHOW PROXYCONFIG");
                return;
            } catch (RuntimeException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                // Tries again every 200 ms until a login succeeds or the deadline passes, then
                // rethrows the last error.
                Thread.sleep(200);
            }
        }
    }
}
