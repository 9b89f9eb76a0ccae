/*
 * Reads cluster records from the metadb and shapes them into ClusterInfo views, with a few live
 * reads through the cluster's root operator. Every view passes through toInfo, whose two flags
 * decide whether counts and the zone and server tree are added, so the list, basic, summary,
 * topology and full views differ only in those flags. Filtering by name, status and tag is built
 * once in toSpecification and shared by the paged lists and the alarm summaries. Alarm summaries
 * come from host agent records. Status analysis sends a text description of the cluster to
 * LargeModelClient. Writes save the entity and return a fresh view.
 */
package com.veldevel.ocp.obops.cluster;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.ai.client.LargeModelClient;
import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAlarmSummaries;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obops.cluster.model.OcpMetaCluster;
import com.veldevel.ocp.obops.cluster.param.ListClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObClusterStatusAnalyzeParam;
import com.veldevel.ocp.obops.cluster.param.QueryServerParam;
import com.veldevel.ocp.obops.common.model.ClusterPerformanceConfig;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obops.common.model.Zone;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/** Reads the managed clusters and changes what the platform records of them: status, tags, meta mark. */
@Service
@RequiredArgsConstructor
public class ClusterServiceImpl implements ClusterService {

    /**
     * Resource type under which cluster tags are stored in the tag tables; the tag filter, the tag
     * lookup in toInfo and tagResource all use it, so changing it hides tags already recorded.
     */
    public static final String TAG_RESOURCE_TYPE = "OB_CLUSTER";

    private final ClusterDaoManager clusterDaoManager;
    private final ObClusterRepository clusterRepository;
    private final ObTenantRepository tenantRepository;
    private final TagService tagService;
    private final TagRepository tagRepository;
    private final TagResourceRepository tagResourceRepository;
    private final HostAgentService hostAgentService;
    private final SystemRootObOperatorFactory operatorFactory;
    private final PropertyManager propertyManager;
    /**
     * Parses the alarms JSON held on each host agent record in alarmSummaries.
     */
    private final ObjectMapper objectMapper;
    private final LargeModelClient largeModelClient;

    @Override
    public Page<ClusterInfo> listClusters(ListClusterParam param, Pageable pageable) {
        // Paging and filtering happen in the database; each cluster on the page then costs two
        // more queries for its tags in toInfo, with no counts or zones.
        return clusterRepository.findAll(toSpecification(param), pageable).map(c -> toInfo(c, false, false));
    }

    /** As listClusters, each cluster with its counts and its zones and servers. */
    @Override
    public Page<ClusterInfo> listClustersView(ListClusterParam param, Pageable pageable) {
        return clusterRepository.findAll(toSpecification(param), pageable).map(c -> toInfo(c, true, true));
    }

    @Override
    public ClusterInfo getBasicClusterInfo(Long id) {
        // Relies on nullSafeGetCluster to reject an unknown id; the view carries only the copied
        // fields and the tags.
        return toInfo(clusterDaoManager.nullSafeGetCluster(id), false, false);
    }

    @Override
    public ClusterInfo getClusterInfo(Long id) {
        // Both flags are on, giving the counts and the zone and server tree that
        // analyzeClusterStatus needs.
        return toInfo(clusterDaoManager.nullSafeGetCluster(id), true, true);
    }

    @Override
    public ClusterInfo getClusterSummary(Long id) {
        // Counts without the tree.
        return toInfo(clusterDaoManager.nullSafeGetCluster(id), true, false);
    }

    @Override
    public ClusterInfo getClusterTopo(Long id) {
        // Tree without counts.
        return toInfo(clusterDaoManager.nullSafeGetCluster(id), false, true);
    }

    @Override
    public ClusterPerformanceConfig getPerfConfig(Long id) {
        // Read live from the cluster through its root operator, not from the metadb; each value is
        // the parameter text as the operator returns it.
        ClusterOperator operator = operatorFactory.createObOperator(id).cluster();
        ClusterPerformanceConfig config = new ClusterPerformanceConfig();
        config.setMemoryLimit(operator.getParameter("memory_limit"));
        config.setSystemMemory(operator.getParameter("system_memory"));
        config.setCpuCount(operator.getParameter("cpu_count"));
        config.setDatafileSize(operator.getParameter("datafile_size"));
        config.setLogDiskSize(operator.getParameter("log_disk_size"));
        return config;
    }

    @Override
    public List<Zone> listZone(Long id) {
        // Looks the cluster up first, so an unknown id fails the same way as in the other getters,
        // then builds the zones from its id.
        return zones(clusterDaoManager.nullSafeGetCluster(id).getId());
    }

    @Override
    public List<Server> listServer(Long id, QueryServerParam param) {
        // A null filter field matches every zone, and a set field must match exactly: zoneName
        // "z1" with region and IDC null keeps only the servers of z1. Servers are chosen through
        // their zone, never by their own fields.
        return listZone(id).stream().filter(z -> matches(param.getZoneName(), z.getName())
                && matches(param.getRegionName(), z.getRegionName()) && matches(param.getIdcName(), z.getIdcName()))
                .flatMap(z -> z.getServers().stream()).toList();
    }

    private static boolean matches(String filter, String value) {
        // Equality is case-sensitive, and an empty filter string matches only an empty value, not
        // everything.
        return filter == null || filter.equals(value);
    }

    /** Marks the cluster named by ocp.meta.cluster.name as the metadb's, so OpsRestrict keeps operations off. */
    @Override
    public OcpMetaCluster markMetaCluster() {
        // Returned empty, with null id and name, when no name is configured or no cluster has that
        // name.
        OcpMetaCluster meta = new OcpMetaCluster();
        String name = propertyManager.getOcpMetaClusterName();
        if (StringUtils.isNotEmpty(name)) {
            clusterRepository.findByName(name).ifPresent(cluster -> {
                cluster.setMetaCluster(true);
                cluster.setUpdateTime(OffsetDateTime.now());
                clusterRepository.save(cluster);
                meta.setClusterId(cluster.getId());
                meta.setName(name);
            });
        }
        return meta;
    }

    @Override
    public ClusterInfo updateClusterStatus(Long id, String status) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(id);
        // The match on the constant name is exact and case-sensitive. "running", an unknown name
        // or a null status all give null, which fails the illegalArgs check below.
        ObClusterStatus value = EnumUtils.getEnum(ObClusterStatus.class, status);
        ExceptionUtils.illegalArgs(value != null, "unknown cluster status: " + status);
        cluster.setStatus(value);
        cluster.setUpdateTime(OffsetDateTime.now());
        return toInfo(clusterRepository.save(cluster), false, false);
    }

    @Override
    public ClusterInfo tagResource(Long id, List<ResourceTagRequest> requests) {
        // Called only to check that the cluster exists; the tags are then attached to the id.
        clusterDaoManager.nullSafeGetCluster(id);
        TagService.tagResource(tagService, TAG_RESOURCE_TYPE, id, requests);
        // Re-reads the cluster so that the returned view lists the tags as they are now stored.
        return getBasicClusterInfo(id);
    }

    @Override
    public List<ClusterAlarmSummaries> listClusterAlarmSummaries(ListClusterParam param) {
        // Not paged: every matching cluster is loaded and summarized, each with its own server and
        // agent queries.
        return clusterRepository.findAll(toSpecification(param)).stream().map(this::alarmSummaries).toList();
    }

    @Override
    public ClusterAlarmSummaries getClusterAlarmSummaries(Long id) {
        return alarmSummaries(clusterDaoManager.nullSafeGetCluster(id));
    }

    /** No model client of the AI assistant yet: answers that none is configured. */
    @Override
    public Flux<ServerSentEvent<String>> analyzeClusterStatus(Long id, ObClusterStatusAnalyzeParam param) {
        // The full view is loaded so that the zones and their servers are there to describe.
        ClusterInfo cluster = getClusterInfo(id);
        // One header sentence, then one line per server. For example, "Cluster c1 (version v) is
        // RUNNING." is followed by "Server h1:2882 of zone z1 is RUNNING.", and %n adds the
        // platform line separator.
        StringBuilder state = new StringBuilder(String.format("Cluster %s (version %s) is %s.", cluster.getName(),
                cluster.getObVersion(), cluster.getStatus()));
        for (Zone zone : cluster.getZones()) {
            for (Server server : zone.getServers()) {
                state.append(String.format("%nServer %s:%d of zone %s is %s.", server.getIp(), server.getPort(),
                        zone.getName(), server.getStatus()));
            }
        }
        // The error code, cluster name, question and state text are handed over as they are, and
        // the returned stream is passed on unchanged.
        return largeModelClient.analyze(ErrorCodes.OB_CLUSTER_LARGE_MODEL_NOT_CONFIGURED, cluster.getName(),
                "What is the state of cluster " + cluster.getName() + " and its servers, and what should be done "
                        + "about what is abnormal?", state.toString());
    }

    /** Counts by level the alarms its hosts' agents raised at their last poll; no level counts as WARNING. */
    @SneakyThrows
    private ClusterAlarmSummaries alarmSummaries(ObClusterEntity cluster) {
        // Servers without a host are dropped, and a host shared by several servers is counted
        // once.
        List<Long> hostIds = clusterDaoManager.listServers(cluster.getId()).stream().map(ObServerEntity::getHostId)
                .filter(Objects::nonNull).distinct().toList();
        // When a host has several agent records, the one with the larger id is kept: ids 3 and 9
        // for one host keep 9. Without this merge function, toMap would throw on the duplicate
        // key.
        Map<Long, HostAgent> lastInstalls = hostAgentService.getHostAgentsByHostIds(hostIds).stream()
                .collect(Collectors.toMap(HostAgent::getHostId, Function.identity(),
                        (a, b) -> a.getId() > b.getId() ? a : b));
        // TreeMap keeps the levels in name order in the result.
        Map<String, Long> counts = new TreeMap<>();
        for (HostAgent agent : lastInstalls.values()) {
            if (agent.getAlarms() != null) {
                // readTree throws on malformed JSON, and @SneakyThrows lets that checked exception
                // leave the method undeclared, so the whole summary fails. Iterating the parsed
                // node visits the elements of an array.
                for (JsonNode alarm : objectMapper.readTree(agent.getAlarms())) {
                    // Example: [{"level":"CRITICAL"},{}] counts CRITICAL=1 and WARNING=1, total 2.
                    counts.merge(alarm.path("level").asText("WARNING"), 1L, Long::sum);
                }
            }
        }
        ClusterAlarmSummaries summaries = new ClusterAlarmSummaries();
        summaries.setClusterId(cluster.getId());
        summaries.setClusterName(cluster.getName());
        summaries.setCountByLevel(counts);
        // A cluster with no alarms gets an empty map and a total of 0.
        summaries.setTotalCount(counts.values().stream().mapToLong(Long::longValue).sum());
        return summaries;
    }

    private Specification<ObClusterEntity> toSpecification(ListClusterParam param) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.isNotEmpty(param.getNameLike())) {
                // LIKE wildcards in the user's text are escaped with '!' so that they match
                // literally. '!' itself is doubled first; otherwise the escapes added afterwards
                // would be doubled too. For example, "a_b%" becomes "a!_b!%", giving the pattern
                // "%a!_b!%%".
                String escaped = param.getNameLike().replace("!", "!!").replace("%", "!%").replace("_", "!_");
                predicates.add(cb.like(root.get("name"), "%" + escaped + "%", '!'));
            }
            if (CollectionUtils.isNotEmpty(param.getStatuses())) {
                predicates.add(root.get("status").in(param.getStatuses()));
            }
            if (CollectionUtils.isNotEmpty(param.getTagIdList())) {
                // Runs when the query is built and loads the ids of all clusters that carry any of
                // the tags.
                List<Long> ids = tagResourceRepository.findByResourceTypeAndTagIdIn(TAG_RESOURCE_TYPE,
                        param.getTagIdList()).stream().map(TagResourceEntity::getResourceId).toList();
                // When no cluster has the tags, disjunction (an OR of nothing, so false) makes the
                // query return no rows instead of building an empty IN list.
                predicates.add(ids.isEmpty() ? cb.disjunction() : root.get("id").in(ids));
            }
            // With no filter set, the AND of no predicates is true and every cluster matches.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /** The cluster with its tags, and with its counts and/or its zones and their servers. */
    private ClusterInfo toInfo(ObClusterEntity entity, boolean counts, boolean zones) {
        ClusterInfo info = copy(entity, new ClusterInfo());
        // Tag ids come from this cluster's tag-resource link rows; an id that findAllById does not
        // return gives no tag.
        List<Long> tagIds = tagResourceRepository.findByResourceTypeAndResourceIdIn(TAG_RESOURCE_TYPE,
                List.of(entity.getId())).stream().map(TagResourceEntity::getTagId).toList();
        info.setTags(tagRepository.findAllById(tagIds).stream().map(t -> copy(t, new Tag())).toList());
        // The plain view holds the copied fields and tags only and runs no zone or server queries.
        if (!counts && !zones) {
            return info;
        }
        // Built whenever either flag is on, because the zone count is its size.
        List<Zone> zoneList = zones(entity.getId());
        if (counts) {
            info.setZoneCount(zoneList.size());
            // Counted with its own listServers query rather than from the zone tree, so servers
            // whose zone name matches no zone still count.
            info.setServerCount(clusterDaoManager.listServers(entity.getId()).size());
            // The repository's count is narrowed to int.
            info.setTenantCount((int) tenantRepository.countByObClusterId(entity.getId()));
        }
        if (zones) {
            info.setZones(zoneList);
        }
        return info;
    }

    private List<Zone> zones(Long clusterId) {
        // All servers are loaded once and then split among the zones by zone name.
        List<ObServerEntity> servers = clusterDaoManager.listServers(clusterId);
        return clusterDaoManager.listZones(clusterId).stream().map(z -> {
            Zone zone = copy(z, new Zone());
            // A server joins a zone only when its zone name equals the zone's name exactly; a
            // server that names an unknown zone appears under none.
            zone.setServers(servers.stream().filter(s -> s.getZoneName().equals(z.getName()))
                    .map(s -> copy(s, new Server())).toList());
            return zone;
        }).toList();
    }
}
