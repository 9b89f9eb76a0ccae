/*
 * Changes are not written here: each public method checks the cluster and its settings, then
 * submits a task whose values carry the request. apply validates the tenant names and builds the
 * value map, and submit adds the cluster id and names the task after the action and the cluster's
 * name. Reads copy the stored entity into the info model.
 */
package com.veldevel.ocp.obops.sqlaudit;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSqlAuditConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSqlAuditConfigRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.internal.cluster.task.ApplySqlAuditConfigSubtask;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditConfigInfo;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditManagerParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** SQL-audit settings per cluster, each change applied through an ApplySqlAuditConfigSubtask task. */
@Service
@RequiredArgsConstructor
public class SqlAuditManagerServiceImpl implements SqlAuditManagerService {

    private final ClusterDaoManager clusterDaoManager;
    private final ObClusterSqlAuditConfigRepository configRepository;
    private final ObTenantRepository tenantRepository;
    private final TaskInstanceManager taskInstanceManager;

    @Override
    public SqlAuditConfigInfo getClusterSqlAuditConfig(Long clusterId) {
        // Raises NotFoundException when the cluster or its settings are missing.
        return copy(config(clusterId), new SqlAuditConfigInfo());
    }

    @Override
    public TaskInstance createClusterSqlAuditConfig(Long clusterId, SqlAuditManagerParam param) {
        // The cluster must exist and must not already have settings; only then is a task
        // submitted.
        clusterDaoManager.nullSafeGetCluster(clusterId);
        ExceptionUtils.illegalArgs(!configRepository.existsById(clusterId),
                "cluster " + clusterId + " has SQL-audit settings already");
        return apply("Create", clusterId, param);
    }

    @Override
    public TaskInstance updateClusterSqlAuditConfig(Long clusterId, SqlAuditManagerParam param) {
        // Called only for its not-found check; the entity itself is not used.
        config(clusterId);
        return apply("Update", clusterId, param);
    }

    @Override
    public TaskInstance deleteClusterSqlAuditConfig(Long clusterId) {
        config(clusterId);
        // Wrapped in a HashMap because submit adds clusterId to the map, which Map.of would reject
        // as immutable.
        return submit("Delete", clusterId, new HashMap<>(Map.of("delete", true)));
    }

    @Override
    public TaskInstance modifyClusterSqlAuditSwitch(boolean enabled, Long clusterId) {
        // Starts from the stored settings so that only the enabled flag changes, and the task is
        // named Enable or Disable accordingly.
        SqlAuditManagerParam param = copy(config(clusterId), new SqlAuditManagerParam());
        param.setEnabled(enabled);
        return apply(enabled ? "Enable" : "Disable", clusterId, param);
    }

    private ObClusterSqlAuditConfigEntity config(Long clusterId) {
        // The cluster is checked first, so a missing cluster reports its own error before the
        // settings lookup.
        clusterDaoManager.nullSafeGetCluster(clusterId);
        return configRepository.findById(clusterId).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, "SQL-audit settings of cluster " + clusterId));
    }

    private TaskInstance apply(String action, Long clusterId, SqlAuditManagerParam param) {
        // Null tenant names become an empty list, which passes the check below and is joined as an
        // empty string.
        List<String> tenants = param.getTenantNames() == null ? List.of() : param.getTenantNames();
        // Every requested name must be one of the cluster's tenants in metadb. With tenants sys
        // and t1, a request for t1 and t2 fails, while repeated names pass.
        ExceptionUtils.illegalArgs(tenantRepository.findByObClusterId(clusterId).stream().map(ObTenantEntity::getName)
                .toList().containsAll(tenants), "tenants " + tenants + " are not all of cluster " + clusterId);
        // A HashMap, since settings such as slowSqlThresholdMillis may be null and submit adds to
        // it afterwards.
        Map<String, Object> values = new HashMap<>();
        values.put("enabled", param.getEnabled());
        // The list is flattened for the task, so t1 and t2 become "t1,t2".
        values.put("tenantNames", String.join(",", tenants));
        values.put("retentionDays", param.getRetentionDays());
        values.put("slowSqlThresholdMillis", param.getSlowSqlThresholdMillis());
        return submit(action, clusterId, values);
    }

    private TaskInstance submit(String action, Long clusterId, Map<String, Object> values) {
        // Overwrites any clusterId already in values; the task name reads, for example, "Update
        // SQL audit of cluster " followed by the cluster's name.
        values.put("clusterId", clusterId);
        return taskInstanceManager.submit(action + " SQL audit of cluster "
                + clusterDaoManager.nullSafeGetCluster(clusterId).getName(), values,
                List.of(ApplySqlAuditConfigSubtask.class));
    }
}
