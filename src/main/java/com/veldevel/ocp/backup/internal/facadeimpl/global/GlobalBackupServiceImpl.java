/*
 * Builds backup views over the clusters that BackupAuthorizationHelper admits for CLUSTER:READ,
 * and manages restore drills (sampling inspections). Cluster views derive per-cluster data by
 * filtering the full strategy list from BackupCommonService, and by asking getBackupStrategy for
 * each non-sys tenant. Task history comes from ProxyBackupServiceImpl, and last-backup times come
 * from successful BACKUP_NOW audit events. Drills live in BackupSamplingInspectRepository with
 * their backup objects stored as a JSON string, written by saveSamplingInspect and read back by
 * objects. A drill must be saved before start, stop or view can find it by id.
 */
package com.veldevel.ocp.backup.internal.facadeimpl.global;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.backup.BackupCommonService;
import com.veldevel.ocp.backup.enums.BackupScheduleStatus;
import com.veldevel.ocp.backup.enums.BackupTenantStatus;
import com.veldevel.ocp.backup.enums.ObBackupStrategyStatus;
import com.veldevel.ocp.backup.enums.ObBackupTaskType;
import com.veldevel.ocp.backup.internal.facadeimpl.proxy.ProxyBackupServiceImpl;
import com.veldevel.ocp.backup.internal.helper.BackupAuthorizationHelper;
import com.veldevel.ocp.backup.internal.utils.BackupParamSecurityUtils;
import com.veldevel.ocp.backup.model.ObBackupObject;
import com.veldevel.ocp.backup.model.ObBackupTenant;
import com.veldevel.ocp.backup.model.OcpBackupObject;
import com.veldevel.ocp.backup.model.dto.ClusterBackupBaseInfo;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfo;
import com.veldevel.ocp.backup.model.dto.ClusterBackupInfoDetail;
import com.veldevel.ocp.backup.model.dto.OcpBackupSamplingInspectConfig;
import com.veldevel.ocp.backup.model.dto.OcpBackupStrategy;
import com.veldevel.ocp.backup.model.dto.request.ObSamplingInspectStrategyParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupClusterParam;
import com.veldevel.ocp.backup.model.dto.request.QueryBackupDataSetParam;
import com.veldevel.ocp.backup.model.dto.request.QueryDataBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.QueryLogBackupTaskParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreOnlineTenantRequiredParam;
import com.veldevel.ocp.backup.model.dto.request.RestoreTenantParam;
import com.veldevel.ocp.backup.model.dto.response.BackupCommonResponse;
import com.veldevel.ocp.backup.model.dto.response.BackupDataSet;
import com.veldevel.ocp.backup.model.dto.response.BackupObjectOpsResult;
import com.veldevel.ocp.backup.model.dto.response.BackupOverview;
import com.veldevel.ocp.backup.model.dto.response.DataBackupHistoryWrapperTask;
import com.veldevel.ocp.backup.model.dto.response.LogBackupWrapperTask;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.audit.AuditEventHistoryEntity;
import com.veldevel.ocp.core.metadb.repo.audit.AuditEventHistoryRepository;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSamplingInspectEntity;
import com.veldevel.ocp.core.metadb.repo.backup.BackupSamplingInspectRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.PageUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/** Backup views over the clusters the user may read, and restore drills. */
@Service
public class GlobalBackupServiceImpl {

    @Autowired
    private ObClusterRepository clusterRepository;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private BackupSamplingInspectRepository inspectRepository;
    @Autowired
    private AuditEventHistoryRepository auditRepository;
    @Autowired
    private BackupCommonService backupCommonService;
    @Lazy
    @Autowired
    private ProxyBackupServiceImpl proxyBackupService;
    @Autowired
    private BackupParamSecurityUtils paramSecurityUtils;
    @Autowired
    private BackupAuthorizationHelper authorizationHelper;

    /** The clusters, latest data backup (successful BACKUP_NOW) first. */
    public Page<ClusterBackupInfo> listObClusters(QueryBackupClusterParam param) {
        // Maps each resource id to the end time of its latest successful BACKUP_NOW audit event.
        // If a resource has events ending 10:00 and 12:00, the maxBy merge keeps 12:00. Events
        // without a resource id are dropped, and the map is read below by cluster id.
        Map<Long, OffsetDateTime> lastBackups = auditRepository.findAll((root, query, cb) -> cb.and(
                cb.equal(root.get("eventName"), "BACKUP_NOW"), cb.equal(root.get("status"), EventStatus.SUCCESS)))
                .stream().filter(e -> e.getResourceId() != null).collect(Collectors.toMap(
                        AuditEventHistoryEntity::getResourceId, AuditEventHistoryEntity::getEndTime,
                        BinaryOperator.maxBy(Comparator.naturalOrder())));
        // Builds one row per accessible cluster, then filters the rows. The strategy-status list
        // always applies, so an empty list returns nothing, while the name and status lists apply
        // only when non-empty. Rows are sorted newest backup first, with never-backed-up clusters
        // last. strategies(cluster) fetches the full strategy list once per cluster.
        List<ClusterBackupInfo> infos = accessibleClusters().stream().map(cluster -> {
            List<OcpBackupStrategy> strategies = strategies(cluster);
            ClusterBackupInfo info = new ClusterBackupInfo();
            info.setClusterId(cluster.getId());
            info.setClusterName(cluster.getName());
            info.setObBackupStrategyStatus(strategyStatus(strategies));
            // Null when the cluster has no strategy. RUNNING if any strategy runs, so one RUNNING
            // and one STOPPED strategy give RUNNING; STOPPED otherwise. A null status matches a
            // non-empty status filter only if that list holds null.
            info.setStatus(strategies.isEmpty() ? null : strategies.stream().anyMatch(
                    s -> s.getStatus() == BackupScheduleStatus.RUNNING) ? BackupScheduleStatus.RUNNING
                            : BackupScheduleStatus.STOPPED);
            info.setBackupTenantCount(backupTenants(cluster).size());
            info.setLastDataBackupTime(lastBackups.get(cluster.getId()));
            return info;
        }).filter(info -> param.getObBackupStrategyStatusList().contains(info.getObBackupStrategyStatus())
                && (CollectionUtils.isEmpty(param.getClusterNameList())
                        || param.getClusterNameList().contains(info.getClusterName()))
                && (CollectionUtils.isEmpty(param.getStatusList()) || param.getStatusList().contains(info.getStatus())))
                .sorted(Comparator.comparing(ClusterBackupInfo::getLastDataBackupTime,
                        Comparator.nullsLast(Comparator.reverseOrder()))).toList();
        Pageable pageable = param.getPageable();
        // Without a pageable, everything comes back as one page. Otherwise PageUtils.page gets the
        // already filtered and sorted list, so paging happens in memory.
        return pageable == null ? new PageImpl<>(infos) : PageUtils.page(infos, pageable);
    }

    public Page<ClusterBackupBaseInfo> listObClustersByBackupStatus(List<ObBackupStrategyStatus> backupStatusList) {
        // The same cluster rows as listObClusters, reduced to id, name and strategy status,
        // filtered by the given statuses and returned as one unpaged page.
        return new PageImpl<>(accessibleClusters().stream().map(cluster -> {
            ClusterBackupBaseInfo info = new ClusterBackupBaseInfo();
            info.setClusterId(cluster.getId());
            info.setClusterName(cluster.getName());
            info.setObBackupStrategyStatus(strategyStatus(strategies(cluster)));
            return info;
        }).filter(info -> backupStatusList.contains(info.getObBackupStrategyStatus())).toList());
    }

    /** The tenants (of the cluster, else of all) a strategy covers. */
    public List<ObBackupTenant> listBackupTenants(Long clusterId) {
        // A null clusterId spans every accessible cluster; an id that is unknown or not accessible
        // yields an empty list rather than an error.
        return accessibleClusters().stream().filter(c -> clusterId == null || c.getId().equals(clusterId))
                .flatMap(c -> backupTenants(c).stream()).toList();
    }

    public BackupCommonResponse createSamplingInspectStrategy(ObSamplingInspectStrategyParam param) {
        BackupSamplingInspectEntity entity = new BackupSamplingInspectEntity();
        // New drills start STOPPED with their creation time; only startSamplingInspectStrategy
        // sets RUNNING.
        entity.setStatus(BackupScheduleStatus.STOPPED);
        entity.setCreateTime(OffsetDateTime.now());
        return saveSamplingInspect(entity, param);
    }

    public BackupCommonResponse updateSamplingInspectStrategy(long id, ObSamplingInspectStrategyParam param) {
        // Keeps the stored id, status and times, replacing only the restore cluster and backup
        // objects after the same validation as create.
        return saveSamplingInspect(samplingInspect(id), param);
    }

    public void removeSamplingInspectStrategy(long id) {
        inspectRepository.delete(samplingInspect(id));
    }

    public OcpBackupSamplingInspectConfig getSamplingInspectStrategyById(long id) {
        return toConfig(samplingInspect(id));
    }

    public Page<OcpBackupSamplingInspectConfig> listSamplingInspectStrategies(OffsetDateTime startTime,
            OffsetDateTime endTime) {
        // Both bounds compare createTime inclusively, and a null bound is open; the result is one
        // unpaged page.
        return new PageImpl<>(inspectRepository.findAll().stream()
                .filter(e -> (startTime == null || !e.getCreateTime().isBefore(startTime))
                        && (endTime == null || !e.getCreateTime().isAfter(endTime)))
                .map(this::toConfig).toList());
    }

    /** Marks the drill running and restores each of its tenants into the restore cluster; the jobs' ids. */
    public BackupCommonResponse startSamplingInspectStrategy(long id) {
        BackupSamplingInspectEntity entity = samplingInspect(id);
        // Status and start time are saved before any restore is issued. If a later restore throws,
        // the drill stays RUNNING and the earlier restores remain submitted.
        entity.setStatus(BackupScheduleStatus.RUNNING);
        entity.setLastStartTime(OffsetDateTime.now());
        inspectRepository.save(entity);
        List<BackupObjectOpsResult> results = new ArrayList<>();
        for (ObBackupObject object : objects(entity)) {
            // Each stored object expands to its cluster's backed-up tenants: a null tenant id
            // takes them all, otherwise only the matching tenant. A tenant for which
            // getBackupStrategy returns null gets no restore, and an unknown cluster throws
            // NotFoundException.
            for (ObBackupTenant tenant : backupTenants(cluster(object.getClusterId()))) {
                if (object.getTenantId() != null && !tenant.getTenantId().equals(object.getTenantId())) {
                    continue;
                }
                RestoreOnlineTenantRequiredParam online = new RestoreOnlineTenantRequiredParam();
                online.setObBackupObject(new ObBackupObject(tenant.getClusterId(), tenant.getTenantId()));
                online.setRestoreClusterId(entity.getRestoreClusterId());
                // The target name joins the tenant name, drill id and start epoch second. For
                // example, tenant t1, drill 5 and start 12345 give t1_drill_5_12345, so starts in
                // different seconds get new names.
                online.setRestoreTenantName(tenant.getTenantName() + "_drill_" + id + "_"
                        + entity.getLastStartTime().toEpochSecond());
                // One successful result per tenant, holding the restore job id the proxy service
                // returned.
                results.add(new BackupObjectOpsResult(true, List.of(proxyBackupService.restore(RestoreTenantParam
                        .builder().backupTenantStatus(BackupTenantStatus.ONLINE)
                        .restoreOnlineTenantRequiredParam(online).build()).getRestoreJobId())));
            }
        }
        return BackupCommonResponse.builder().obBackupTaskType(ObBackupTaskType.RESTORE)
                .backupObjectOpsResultList(results).build();
    }

    public BackupCommonResponse stopSamplingInspectStrategy(long id) {
        BackupSamplingInspectEntity entity = samplingInspect(id);
        // Only the stored status changes; restores already issued by a start are left as they are.
        entity.setStatus(BackupScheduleStatus.STOPPED);
        return saved(inspectRepository.save(entity));
    }

    /**
     * Counts cover only accessible clusters. A cluster counts as backed up when it has any
     * strategy, tenant counts skip sys, and a drill counts when its restore cluster is accessible.
     */
    public BackupOverview getOverview() {
        List<ObClusterEntity> clusters = accessibleClusters();
        List<Long> ids = clusters.stream().map(ObClusterEntity::getId).toList();
        BackupOverview overview = new BackupOverview();
        overview.setClusterCount(clusters.size());
        overview.setBackupClusterCount((int) clusters.stream().filter(c -> !strategies(c).isEmpty()).count());
        overview.setTenantCount(clusters.stream().mapToInt(c -> tenants(c).size()).sum());
        overview.setBackupTenantCount(clusters.stream().mapToInt(c -> backupTenants(c).size()).sum());
        overview.setSamplingInspectStrategyCount((int) inspectRepository.findAll().stream()
                .filter(e -> ids.contains(e.getRestoreClusterId())).count());
        return overview;
    }

    /** The strategy, data backup sets and log archive rounds of the cluster (or tenant). */
    public ClusterBackupInfoDetail getClusterBackupDetailInfo(ObBackupObject backupObject) {
        // The full detail; getClusterBackupStorageInfo returns the same data without the strategy,
        // status, counts, last backup time and log tasks.
        return detail(backupObject, true);
    }

    public ClusterBackupInfoDetail getClusterBackupStorageInfo(ObBackupObject backupObject) {
        return detail(backupObject, false);
    }

    public Page<BackupDataSet> listBackupDataSets(QueryBackupDataSetParam param) {
        QueryDataBackupTaskParam query = QueryDataBackupTaskParam.builder().build();
        // Copies properties with matching names and types; anything param lacks keeps the
        // builder's default.
        BeanUtils.copyProperties(param, query);
        // Page.map keeps the source paging and turns each task into a data set carrying its tenant
        // name.
        return proxyBackupService.listDataBackupTasks(query).map(task -> {
            BackupDataSet set = new BackupDataSet(task.getBackupSetId(), task.getBackupType(), task.getEndTime(),
                    task.getOutputBytes());
            set.setTenantName(task.getTenantName());
            return set;
        });
    }

    public List<DataBackupHistoryWrapperTask> listTenantRecentDataBackupTasks(Long clusterId) {
        // Cluster-wide and unpaged; only the content list of the statistics page is returned.
        return proxyBackupService.listDataBackupTaskCollectStatistics(QueryDataBackupTaskParam.builder()
                .obBackupObject(new ObBackupObject(clusterId)).pageable(Pageable.unpaged()).build()).getContent();
    }

    private BackupCommonResponse saveSamplingInspect(BackupSamplingInspectEntity entity,
            ObSamplingInspectStrategyParam param) {
        // All three checks run before the entity is touched or saved. The object list must be
        // non-empty, the restore cluster must exist, and every object must resolve a strategy
        // through getBackupStrategy. A tenant covered only by its cluster's strategy is therefore
        // accepted.
        ExceptionUtils.require(CollectionUtils.isNotEmpty(param.getObBackupObjectList()),
                ErrorCodes.BACKUP_COMMON_REQUEST_PARAMETER_INVALID, "obBackupObjectList");
        cluster(param.getRestoreClusterId());
        param.getObBackupObjectList().forEach(o -> ExceptionUtils.illegalArgs(backupCommonService
                .getBackupStrategy(o) != null, "the backup object " + o + " has no backup strategy"));
        entity.setRestoreClusterId(param.getRestoreClusterId());
        // Stored as a JSON string; objects() parses it back for start, view and listing.
        entity.setBackupObjects(JsonUtils.toJsonString(param.getObBackupObjectList()));
        return saved(inspectRepository.save(entity));
    }

    private static BackupCommonResponse saved(BackupSamplingInspectEntity entity) {
        // A single successful result carrying the saved drill's id.
        return BackupCommonResponse.builder().obBackupTaskType(ObBackupTaskType.SAMPLING_INSPECT)
                .backupObjectOpsResultList(List.of(new BackupObjectOpsResult(true, List.of(entity.getId())))).build();
    }

    private OcpBackupSamplingInspectConfig toConfig(BackupSamplingInspectEntity entity) {
        // Copies matching entity properties, then sets the objects from the parsed JSON list
        // mapped to OcpBackupObject.
        OcpBackupSamplingInspectConfig config = copy(entity, new OcpBackupSamplingInspectConfig());
        config.setOcpBackupObjects(objects(entity).stream().map(o -> copy(o, new OcpBackupObject())).toList());
        return config;
    }

    private static List<ObBackupObject> objects(BackupSamplingInspectEntity entity) {
        return JsonUtils.readValueList(JsonUtils.parseJsonString(entity.getBackupObjects()), ObBackupObject.class);
    }

    private BackupSamplingInspectEntity samplingInspect(long id) {
        return inspectRepository.findById(id).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "sampling inspect strategy " + id));
    }

    private ObClusterEntity cluster(Long clusterId) {
        return clusterRepository.findById(clusterId).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "cluster " + clusterId));
    }

    private List<ObClusterEntity> accessibleClusters() {
        // Receives the permission string, all clusters and the id extractor; cluster listings and
        // the overview are scoped through this helper.
        return authorizationHelper.getAccessibleResources("CLUSTER:READ", clusterRepository.findAll(),
                ObClusterEntity::getId);
    }

    private List<ObTenantEntity> tenants(ObClusterEntity cluster) {
        // The tenant named sys is excluded from every tenant count and backup listing here.
        return tenantRepository.findByObClusterId(cluster.getId()).stream().filter(t -> !"sys".equals(t.getName()))
                .toList();
    }

    private List<OcpBackupStrategy> strategies(ObClusterEntity cluster) {
        // Fetches all strategies on each call and keeps those whose cluster id equals this
        // cluster's.
        return backupCommonService.listAllBackupStrategy().stream()
                .filter(s -> s.getClusterId().equals(cluster.getId())).toList();
    }

    private ClusterBackupInfoDetail detail(ObBackupObject object, boolean overview) {
        ObClusterEntity cluster = cluster(object.getClusterId());
        // With a tenant id, the tenant name is resolved and used to narrow both task lists, which
        // are fetched unpaged for the object. Without a tenant id, every task of the object
        // counts.
        String tenant = object.getTenantId() == null ? null : tenantRepository.nullSafeGet(object.getTenantId())
                .getName();
        List<DataBackupHistoryWrapperTask> sets = proxyBackupService.listDataBackupTasks(QueryDataBackupTaskParam
                .builder().obBackupObject(object).pageable(Pageable.unpaged()).build()).filter(t -> tenant == null
                        || tenant.equals(t.getTenantName())).toList();
        List<LogBackupWrapperTask> logs = proxyBackupService.listLogBackupTasks(QueryLogBackupTaskParam.builder()
                .obBackupObject(object).pageable(Pageable.unpaged()).build()).filter(t -> tenant == null
                        || tenant.equals(t.getTenantName())).toList();
        // getBackupStrategy may fall back to the cluster's strategy; access keys are desensitized
        // before the strategy or its storage config is exposed.
        OcpBackupStrategy strategy = paramSecurityUtils.accessKeyDesensitize(backupCommonService
                .getBackupStrategy(object));
        ClusterBackupInfoDetail detail = new ClusterBackupInfoDetail();
        detail.setClusterId(cluster.getId());
        detail.setClusterName(cluster.getName());
        detail.setTenantId(object.getTenantId());
        detail.setObBackupStorageConfig(strategy == null ? null : strategy.getObBackupStorageConfig());
        // The byte totals cover all kept data sets and log tasks in both modes.
        detail.setDataOutputBytes(sets.stream().mapToLong(DataBackupHistoryWrapperTask::getOutputBytes).sum());
        detail.setLogOutputBytes(logs.stream().mapToLong(LogBackupWrapperTask::getOutputBytes).sum());
        if (overview) {
            detail.setObBackupStrategyStatus(strategyStatus(strategy == null ? List.of() : List.of(strategy)));
            detail.setBackupStrategy(strategy);
            detail.setDataBackupCount(sets.size());
            // Takes the end time of the last set in the order the proxy returned, or null when
            // there are none.
            detail.setLastDataBackupTime(sets.isEmpty() ? null : sets.get(sets.size() - 1).getEndTime());
            detail.setLogBackupTasks(logs);
        }
        return detail;
    }

    private static ObBackupStrategyStatus strategyStatus(List<OcpBackupStrategy> strategies) {
        // Configured exactly when the list is non-empty; detail passes a one-element or empty
        // list.
        return strategies.isEmpty() ? ObBackupStrategyStatus.NOT_CONFIGURED : ObBackupStrategyStatus.CONFIGURED;
    }

    private List<ObBackupTenant> backupTenants(ObClusterEntity cluster) {
        // A tenant is included only when getBackupStrategy finds a strategy for it, its own or its
        // cluster's. It then carries that strategy's backup mode and storage config, so with a
        // cluster strategy every non-sys tenant qualifies.
        return tenants(cluster).stream().map(t -> {
            OcpBackupStrategy strategy = backupCommonService.getBackupStrategy(new ObBackupObject(cluster.getId(),
                    t.getId()));
            if (strategy == null) {
                return null;
            }
            ObBackupTenant tenant = new ObBackupTenant();
            tenant.setClusterId(cluster.getId());
            tenant.setClusterName(cluster.getName());
            tenant.setTenantId(t.getId());
            tenant.setTenantName(t.getName());
            tenant.setBackupMode(strategy.getBackupMode());
            tenant.setObBackupStorageConfig(strategy.getObBackupStorageConfig());
            return tenant;
        }).filter(Objects::nonNull).toList();
    }
}
