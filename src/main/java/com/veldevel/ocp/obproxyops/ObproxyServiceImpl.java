/*
 * Keeps proxy-cluster records and turns each operation on their hosts into a task. Reads and edits
 * go straight to the repositories and come back through toModel, which adds servers, tags and, for
 * lists, links. Operations fetch the cluster through nullSafeGetUnlocked and the servers through
 * nullSafeGetServers, then pass a comma-separated step list to ObproxyServersSubtask.submit. The
 * same subtask opens the root@proxysys connections used for probing and take-over.
 * checkObproxyServers and collectObproxyMetrics take their server lists from the caller and poll
 * each server's host agent.
 */
package com.veldevel.ocp.obproxyops;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.compute.agent.HostAgentClient;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceRepository;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.runner.Subtask;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.collect.MetricStore;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;
import com.veldevel.ocp.obproxyops.param.CreateObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.InstallObproxyParam;
import com.veldevel.ocp.obproxyops.param.ListObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyHost;
import com.veldevel.ocp.obproxyops.param.ObproxyTakeOverParam;
import com.veldevel.ocp.obproxyops.param.ObproxyTakeOverPreCheckParam;
import com.veldevel.ocp.obproxyops.param.RestartObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.StartObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.StopObproxyServerParam;
import com.veldevel.ocp.obproxyops.param.UpdateObproxyClusterParam;
import com.veldevel.ocp.obproxyops.param.UpgradeObproxyServerParam;
import com.veldevel.ocp.service.credential.CredentialService;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.experimental.Delegate;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.util.Version;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.stereotype.Service;

/** Proxy clusters: their records, checks and metrics, and their operations on the hosts, each run as a task. */
@Slf4j
@Service
@RequiredArgsConstructor
public class ObproxyServiceImpl implements ObproxyService, ObproxyOperationService {

    /**
     * Resource type of cluster tag rows: listObproxyClusters filters by it, toModel reads by it
     * and tagResource writes with it.
     */
    public static final String TAG_RESOURCE_TYPE = "OB_PROXY_CLUSTER";

    /** Links, passwords, SSL, move-out and status analysis are ObproxyLinkService's. */
    @Delegate(excludes = Subtask.class)
    private final ObproxyLinkService linkService;
    /**
     * Looks up clusters, servers and packages, builds server rows, opens proxysys connections and
     * submits tasks; the load-balance services use it too.
     */
    private final ObproxyServersSubtask subtask;
    private final ObproxyClusterRepository clusterRepository;
    private final ObproxyServerRepository serverRepository;
    private final ObproxyObLinkRepository linkRepository;
    private final SoftwarePackageRepository packageRepository;
    private final TagService tagService;
    private final TagRepository tagRepository;
    private final TagResourceRepository tagResourceRepository;
    private final HostService hostService;
    private final ClusterDaoManager clusterDaoManager;
    private final CredentialService credentialService;
    private final HostAgentClient agent;
    private final MetricStore metricStore;
    private final ObjectMapper objectMapper;

    /** The clusters named like name or linked to a database cluster named like it, in the statuses, with a tag. */
    @Override
    public Page<ObproxyCluster> listObproxyClusters(ListObproxyClusterParam param, Pageable pageable) {
        // A null name means no name filter; the link filter then rejects every link, so the set is
        // empty.
        String name = param.getName();
        // Ids of proxy clusters linked to a database cluster whose name contains the search name,
        // so a database cluster's name also finds the proxies in front of it.
        Set<Long> named = linkRepository.findAll().stream().filter(l -> name != null && l.getObClusterName()
                .contains(name)).map(ObproxyObLinkEntity::getClusterId).collect(Collectors.toSet());
        // This is null rather than an empty set when no tag is asked for, so the tag test below
        // passes every cluster. When tags are given, a cluster needs at least one of them.
        Set<Long> tagged = CollectionUtils.isEmpty(param.getTagIdList()) ? null : tagResourceRepository
                .findByResourceTypeAndTagIdIn(TAG_RESOURCE_TYPE, param.getTagIdList()).stream()
                .map(TagResourceEntity::getResourceId).collect(Collectors.toSet());
        // Filters all clusters in memory, and each test is skipped when its filter is absent. For
        // example, the name "a" keeps a cluster named "prod-a" and also a cluster named "x" that
        // is linked to database cluster "ab".
        List<Long> ids = clusterRepository.findAll().stream().filter(c -> (name == null || c.getName().contains(name)
                || named.contains(c.getId())) && (tagged == null || tagged.contains(c.getId()))
                && (CollectionUtils.isEmpty(param.getStatusList()) || param.getStatusList().contains(c.getStatus())))
                .map(ObproxyClusterEntity::getId).toList();
        // The database pages over the chosen ids. When there are none, disjunction gives an
        // always-false predicate and an empty page instead of an empty IN list.
        return clusterRepository.findAll((root, query, cb) -> ids.isEmpty() ? cb.disjunction()
                : root.get("id").in(ids), pageable).map(c -> toModel(c, true));
    }

    @Override
    public ObproxyCluster getObproxyClusterWithoutObConnections(Long id) {
        return toModel(subtask.nullSafeGetCluster(id), false);
    }

    @Override
    public ObproxyCluster updateObproxyCluster(Long id, UpdateObproxyClusterParam param) {
        // Only address and port change, and null values in param are written as they are.
        ObproxyClusterEntity cluster = subtask.nullSafeGetUnlocked(id);
        cluster.setAddress(param.getAddress());
        cluster.setPort(param.getPort());
        return toModel(clusterRepository.save(cluster), false);
    }

    /** A locked cluster refuses operations until it is unlocked. */
    @Override
    public void lockObproxyCluster(Long id) {
        lock(id, true);
    }

    @Override
    public void unlockObproxyCluster(Long id) {
        lock(id, false);
    }

    @Override
    public ObproxyCluster tagResource(Long id, List<ResourceTagRequest> requests) {
        // The result is discarded; the lookup checks the id before any tag is written.
        subtask.nullSafeGetCluster(id);
        TagService.tagResource(tagService, TAG_RESOURCE_TYPE, id, requests);
        // Re-reads the cluster so the returned tags include the new ones.
        return getObproxyClusterWithoutObConnections(id);
    }

    /** A server runs when its agent reports its process running and it signs root@proxysys in. */
    @Override
    public void checkObproxyServers(List<ObproxyServerEntity> servers) {
        // Clusters are rated only from the servers passed in, not from every server stored for
        // them. A cluster that no longer exists or is still CREATING is skipped along with its
        // servers.
        servers.stream().collect(Collectors.groupingBy(ObproxyServerEntity::getClusterId)).forEach((id, list) -> {
            ObproxyClusterEntity cluster = clusterRepository.findById(id).orElse(null);
            if (cluster == null || cluster.getStatus() == ObproxyClusterStatus.CREATING) {
                return;
            }
            for (ObproxyServerEntity server : list) {
                ObproxyServerStatus status = probe(cluster, server);
                // Only changes are written. The row is reloaded and only its status is set, so
                // other fields of the passed entity are not saved. The passed entity is also
                // updated, because the cluster rating below reads it.
                if (status != server.getStatus()) {
                    log.info("Obproxy {}:{} is {}", server.getIp(), server.getSqlPort(), status);
                    server.setStatus(status);
                    serverRepository.findById(server.getId()).ifPresent(s -> {
                        s.setStatus(status);
                        serverRepository.save(s);
                    });
                }
            }
            // RUNNING needs at least one RUNNING server and none UNAVAILABLE; STOPPED counts for
            // neither. For example, RUNNING+STOPPED gives RUNNING, STOPPED+STOPPED gives
            // UNAVAILABLE, and RUNNING+UNAVAILABLE gives UNAVAILABLE. The cluster is saved every
            // round, whether or not its status changed.
            cluster.setStatus(list.stream().anyMatch(s -> s.getStatus() == ObproxyServerStatus.RUNNING)
                    && list.stream().noneMatch(s -> s.getStatus() == ObproxyServerStatus.UNAVAILABLE)
                    ? ObproxyClusterStatus.RUNNING : ObproxyClusterStatus.UNAVAILABLE);
            clusterRepository.save(cluster);
        });
    }

    /** Keeps the samples each server reports through its agent, labelled with its cluster. */
    @Override
    public void collectObproxyMetrics(List<ObproxyServerEntity> servers) {
        // One timestamp serves the whole round, so samples from all servers line up.
        OffsetDateTime now = OffsetDateTime.now();
        for (ObproxyServerEntity server : servers) {
            // A failure from the agent or in parsing is logged, and the next server is still
            // collected.
            try {
                // Keeps only samples named obproxy_ whose port label equals this server's SQL
                // port, which tells apart proxies sharing one host.
                for (JsonNode sample : agent.get(server.getIp(), "metrics")) {
                    if (sample.path("name").asText().startsWith("obproxy_")
                            && sample.path("labels").path("port").asInt() == server.getSqlPort()) {
                        // Copied into a fresh map so the cluster id label can be added.
                        Map<String, String> labels = new HashMap<>(objectMapper.convertValue(sample.path("labels"),
                                new TypeReference<Map<String, String>>() {}));
                        labels.put("obproxy_cluster_id", server.getClusterId().toString());
                        metricStore.save(server.getHostId(), sample.path("name").asText(), labels,
                                sample.path("value").asDouble(), now);
                    }
                }
            } catch (RuntimeException e) {
                log.warn("Metrics of obproxy {} not collected: {}", server.getIp(), e.getMessage());
            }
        }
    }

    @Override
    public TaskInstance createObproxyCluster(CreateObproxyClusterParam param) {
        ExceptionUtils.illegalArgs(!clusterRepository.existsByName(param.getName()),
                "obproxy cluster " + param.getName() + " exists");
        // Duplicate host ids are dropped. All hosts, the package and the database clusters are
        // looked up before anything is saved.
        var hosts = param.getHostIds().stream().distinct().map(hostService::nullSafeGetHostEntity).toList();
        subtask.nullSafeGetPackage(param.getVersion());
        List<ObClusterEntity> obClusters = ListUtils.emptyIfNull(param.getObClusterIds()).stream().distinct()
                .map(clusterDaoManager::nullSafeGetCluster).toList();
        ObproxyClusterEntity cluster = copy(param, new ObproxyClusterEntity());
        // Passwords are stored encrypted; the proxyro password is optional and stays null when it
        // is not given.
        cluster.setPassword(credentialService.encrypt(param.getPassword()));
        cluster.setProxyroPassword(param.getProxyroPassword() == null ? null
                : credentialService.encrypt(param.getProxyroPassword()));
        // CREATING keeps checkObproxyServers from probing or rating this cluster while the task
        // installs it.
        cluster.setStatus(ObproxyClusterStatus.CREATING);
        cluster.setCreateTime(OffsetDateTime.now());
        ObproxyClusterEntity saved = clusterRepository.save(cluster);
        obClusters.forEach(obCluster -> linkService.saveLink(saved.getId(), obCluster.getId(), obCluster.getName()));
        // New servers start STOPPED and the steps install and start them. This call passes RUNNING
        // where addObproxyServer passes null.
        return subtask.submit("Create", saved, subtask.newServers(saved, hosts, ObproxyServerStatus.STOPPED),
                "install,start", "RUNNING", null);
    }

    @Override
    public TaskInstance deleteObproxyCluster(Long id, DeleteObproxyClusterParam param) {
        // Every server of the cluster goes to the task in id order; force replaces delete with
        // forget.
        return subtask.submit("Delete", subtask.nullSafeGetUnlocked(id), serverRepository.findByClusterIdOrderById(
                id), Boolean.TRUE.equals(param.getForce()) ? "forget" : "delete", "DELETED", null);
    }

    @Override
    public TaskInstance addObproxyServer(Long id, InstallObproxyParam param) {
        ObproxyClusterEntity cluster = subtask.nullSafeGetUnlocked(id);
        // Host ids that already carry a server of this cluster; the request is refused if it names
        // any of them.
        List<Long> taken = serverRepository.findByClusterIdOrderById(id).stream()
                .map(ObproxyServerEntity::getHostId).toList();
        ExceptionUtils.illegalArgs(param.getHostIds().stream().noneMatch(taken::contains),
                "a host already carries a server of obproxy cluster " + cluster.getName());
        // Duplicates are dropped only after the check, so a new host named twice passes it and
        // gets one server.
        var hosts = param.getHostIds().stream().distinct().map(hostService::nullSafeGetHostEntity).toList();
        return subtask.submit("Add servers to", cluster, subtask.newServers(cluster, hosts,
                ObproxyServerStatus.STOPPED), "install,start", null, null);
    }

    @Override
    public TaskInstance startObproxyServer(Long id, StartObproxyServerParam param) {
        return operate(id, param.getObproxyServerIds(), "Start servers of", "start", null);
    }

    @Override
    public TaskInstance stopObproxyServer(Long id, StopObproxyServerParam param) {
        return operate(id, param.getObproxyServerIds(), "Stop servers of", "stop", null);
    }

    /** A hot restart keeps the configuration the servers run with. */
    @Override
    public TaskInstance restartObproxyServer(Long id, RestartObproxyServerParam param) {
        return operate(id, param.getObproxyServerIds(), "Restart servers of",
                param.isHotRestart() ? "stop,launch" : "stop,start", null);
    }

    @Override
    public TaskInstance deleteObproxyServer(Long id, DeleteObproxyServerParam param) {
        return operate(id, param.getObproxyServerIds(), "Delete servers of",
                Boolean.TRUE.equals(param.getForce()) ? "forget" : "delete", null);
    }

    @Override
    public TaskInstance upgradeObproxyServer(Long id, UpgradeObproxyServerParam param) {
        String os = param.getPackageOperatingSystem();
        // Takes the first package, in findAll order, whose package name is obproxy, whose name
        // starts with the short RPM name and, when an OS is given, whose OS matches.
        SoftwarePackageEntity rpm = packageRepository.findAll().stream().filter(p -> "obproxy"
                .equals(p.getPackageName()) && p.getName().startsWith(param.getShortRpmName())
                && (os == null || os.equals(p.getOperatingSystem()))).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, param.getShortRpmName()));
        // Every chosen server must run an older version than the package. A server on 4.2.0 passes
        // for package 4.2.1, and one already on 4.2.1 is refused.
        for (ObproxyServerEntity server : subtask.nullSafeGetServers(id, param.getObproxyServerIds())) {
            ExceptionUtils.illegalArgs(Version.parse(rpm.getVersion()).isGreaterThan(Version.parse(
                    server.getVersion())), "obproxy " + server.getIp() + " runs " + server.getVersion());
        }
        // This is the only operation that passes a version to the task.
        return operate(id, param.getObproxyServerIds(), "Upgrade servers of", "install,stop,launch",
                rpm.getVersion());
    }

    /** Records the proxies, each signing root@proxysys in with its password, which becomes the cluster's. */
    @Override
    public TaskInstance takeOverObproxies(Long id, ObproxyTakeOverParam param) {
        // Each host is checked, re-passworded and saved before the next host is checked, so a
        // refused host leaves the earlier ones already taken over.
        ObproxyClusterEntity cluster = subtask.nullSafeGetUnlocked(id);
        List<ObproxyServerEntity> servers = new ArrayList<>();
        for (ObproxyHost host : param.getHosts()) {
            ObproxyHostPrecheckInfo info = precheck(host);
            ExceptionUtils.illegalArgs(info.getPassed(), "obproxy " + info.getIp() + ":" + host.getSqlPort() + ": "
                    + info.getFailedReason());
            // Connects with the proxy's current proxysys password and sets it to the cluster's
            // password, which is stored encrypted and passed through subtask.plain.
            subtask.proxysys(info.getIp(), host.getSqlPort(), host.getProxysysPasswd()).execute(
                    "ALTER PROXYCONFIG SET obproxy_sys_password = ?", subtask.plain(cluster.getPassword()));
            // Taken-over servers are saved as RUNNING, with the host's SQL port and the version
            // the precheck read.
            ObproxyServerEntity server = subtask.newServers(cluster, List.of(hostService.nullSafeGetHostEntity(
                    host.getHostId())), ObproxyServerStatus.RUNNING).get(0);
            server.setSqlPort(host.getSqlPort());
            server.setVersion(info.getVersion());
            servers.add(serverRepository.save(server));
        }
        return subtask.submit("Take over servers of", cluster, servers, "config", null, null);
    }

    @Override
    public List<ObproxyHostPrecheckInfo> takeOverPreCheck(Long id, ObproxyTakeOverPreCheckParam param) {
        // The result is discarded. Each host is prechecked on its own, and a failure is reported
        // in that host's entry rather than thrown.
        subtask.nullSafeGetCluster(id);
        return param.getHostInfoList().stream().map(this::precheck).toList();
    }

    /** Whether the proxy signs root@proxysys in with the password and is not the platform's yet. */
    private ObproxyHostPrecheckInfo precheck(ObproxyHost host) {
        ObproxyHostPrecheckInfo info = copy(host, new ObproxyHostPrecheckInfo());
        // The host lookup runs outside the try, so an unknown host id is thrown rather than
        // reported as a failed entry.
        info.setIp(hostService.nullSafeGetHostEntity(host.getHostId()).getInnerIpAddress());
        try {
            // A proxy already recorded at the same ip and SQL port fails as managed already.
            ExceptionUtils.illegalArgs(serverRepository.findAll().stream().noneMatch(s -> s.getIp()
                    .equals(info.getIp()) && s.getSqlPort().equals(host.getSqlPort())), "managed already");
            // Connecting proves the password. The version is the text after OBProxy-:
            // OBProxy-4.2.1 gives 4.2.1, and the result is empty when that prefix is absent.
            info.setVersion(StringUtils.substringAfter(subtask.proxysys(info.getIp(), host.getSqlPort(),
                    host.getProxysysPasswd()).execute((ConnectionCallback<String>) c -> c.getMetaData()
                    .getDatabaseProductVersion()), "OBProxy-"));
            info.setPassed(true);
        } catch (RuntimeException e) {
            info.setPassed(false);
            info.setFailedReason(e.getMessage());
        }
        return info;
    }

    private ObproxyServerStatus probe(ObproxyClusterEntity cluster, ObproxyServerEntity server) {
        try {
            if (!agent.post(server.getIp(), "service/status", Map.of("name", "obproxy_" + server.getSqlPort()))
                    .path("running").asBoolean()) {
                // A server whose process is not running stays STOPPED if it was already STOPPED;
                // otherwise it becomes UNAVAILABLE.
                return server.getStatus() == ObproxyServerStatus.STOPPED ? server.getStatus()
                        : ObproxyServerStatus.UNAVAILABLE;
            }
            // A running process must also answer a proxysys query; the returned rows are ignored.
            subtask.proxysys(cluster, server).queryForList("SHOW PROXYCONFIG LIKE 'rootservice_list'");
            return ObproxyServerStatus.RUNNING;
        } catch (RuntimeException e) {
            log.warn("Obproxy {}:{} does not answer: {}", server.getIp(), server.getSqlPort(), e.getMessage());
            return ObproxyServerStatus.UNAVAILABLE;
        }
    }

    /**
     * Shared by start, stop, restart, delete and upgrade; version is null except for upgrade.
     */
    private TaskInstance operate(Long id, List<Long> serverIds, String name, String steps, String version) {
        return subtask.submit(name, subtask.nullSafeGetUnlocked(id), subtask.nullSafeGetServers(id, serverIds),
                steps, null, version);
    }

    /**
     * Fetches with nullSafeGetCluster, as the reads do, not with nullSafeGetUnlocked as the
     * operations do.
     */
    private void lock(Long id, boolean locked) {
        ObproxyClusterEntity cluster = subtask.nullSafeGetCluster(id);
        cluster.setLocked(locked);
        clusterRepository.save(cluster);
    }

    /**
     * links chooses whether database-cluster links are loaded, and only the list loads them.
     * Servers come in id order, and tags are found through the tag-resource rows for this resource
     * type and id.
     */
    private ObproxyCluster toModel(ObproxyClusterEntity entity, boolean links) {
        ObproxyCluster cluster = copy(entity, new ObproxyCluster());
        cluster.setObproxyServers(serverRepository.findByClusterIdOrderById(entity.getId()));
        cluster.setObLinks(links ? linkRepository.findByClusterId(entity.getId()) : null);
        cluster.setTags(tagRepository.findAllById(tagResourceRepository.findByResourceTypeAndResourceIdIn(
                TAG_RESOURCE_TYPE, List.of(entity.getId())).stream().map(TagResourceEntity::getTagId).toList())
                .stream().map(t -> copy(t, new Tag())).toList());
        return cluster;
    }
}
