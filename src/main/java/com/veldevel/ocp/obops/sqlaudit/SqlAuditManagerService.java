/*
 * Reads a cluster's SQL-audit settings, and creates, updates, deletes or switches them. Each
 * change returns the task instance that applies it, not the new settings; note that the switch
 * takes its flag before the cluster id.
 */
package com.veldevel.ocp.obops.sqlaudit;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditConfigInfo;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditManagerParam;

public interface SqlAuditManagerService {

    SqlAuditConfigInfo getClusterSqlAuditConfig(Long clusterId);

    TaskInstance createClusterSqlAuditConfig(Long clusterId, SqlAuditManagerParam param);

    TaskInstance updateClusterSqlAuditConfig(Long clusterId, SqlAuditManagerParam param);

    TaskInstance deleteClusterSqlAuditConfig(Long clusterId);

    TaskInstance modifyClusterSqlAuditSwitch(boolean enabled, Long clusterId);
}
