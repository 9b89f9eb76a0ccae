/*
 * Sets the cluster's enable_sql_audit parameter from the task context, then either deletes the
 * cluster's audit settings or saves new ones built from the context.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterSqlAuditConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSqlAuditConfigRepository;
import com.veldevel.ocp.core.task.engine.runner.TaskContext;

import java.time.OffsetDateTime;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Applies the SQL-audit settings of the context to the cluster's enable_sql_audit, then the record. */
@Component
public class ApplySqlAuditConfigSubtask extends ClusterSubtask {

    @Autowired
    private ObClusterSqlAuditConfigRepository configRepository;

    @Override
    public void run(TaskContext context) {
        ObClusterEntity cluster = cluster(context);
        boolean delete = Boolean.parseBoolean(context.get("delete"));
        // delete forces audit off, so delete=true with enabled=true sets False. A missing value
        // parses as false.
        boolean enabled = !delete && Boolean.parseBoolean(context.get("enabled"));
        // The parameter is set before the record is touched, so a failure here leaves the stored
        // settings unchanged.
        operatorFactory.createObOperator(cluster.getId()).cluster().setParameter("enable_sql_audit",
                enabled ? "True" : "False");
        if (delete) {
            configRepository.deleteById(cluster.getId());
        } else {
            // A fresh entity keyed by the cluster id is saved, so no earlier field values carry
            // over.
            ObClusterSqlAuditConfigEntity config = new ObClusterSqlAuditConfigEntity();
            config.setObClusterId(cluster.getId());
            config.setEnabled(enabled);
            // StringUtils.split drops empty entries, so "a,,b" gives [a, b].
            config.setTenantNames(List.of(StringUtils.split(context.get("tenantNames"), ',')));
            config.setRetentionDays(context.getLong("retentionDays").intValue());
            config.setSlowSqlThresholdMillis(context.getLong("slowSqlThresholdMillis"));
            config.setUpdateTime(OffsetDateTime.now());
            configRepository.save(config);
        }
        context.log("SQL audit of cluster {} is {}{}", cluster.getName(), enabled ? "on" : "off",
                delete ? ", its settings deleted" : "");
    }
}
