/*
 * Runs through the given clusters and compares each recorded SQL audit setting with the cluster's
 * live enable_sql_audit parameter. When the two differ, it writes the recorded value back through
 * a system root operator. A cluster with no recorded setting is skipped, and a failure on one
 * cluster is logged and does not stop the rest.
 */
package com.veldevel.ocp.diagnosis;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterSqlAuditConfigRepository;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps the SQL audit, which SQL diagnosis reads, as each cluster's recorded settings have it: a cluster whose
 * enable_sql_audit was changed by hand or lost in a restart is set back.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DiagnosisFuncUpdateService {

    private final ObClusterSqlAuditConfigRepository configRepository;
    private final SystemRootObOperatorFactory operatorFactory;

    public void update(List<ObClusterOverviewEntity> clusters) {
        for (ObClusterOverviewEntity cluster : clusters) {
            // Clusters with no row in the SQL audit config repository are left as they are.
            configRepository.findById(cluster.getId()).ifPresent(config -> {
                // A null or false enabled flag means the wanted value is False.
                String wanted = Boolean.TRUE.equals(config.getEnabled()) ? "True" : "False";
                try {
                    ClusterOperator operator = operatorFactory.createObOperator(cluster.getId()).cluster();
                    // The comparison ignores case, so true matches True; a null parameter counts
                    // as different and is written.
                    if (!wanted.equalsIgnoreCase(operator.getParameter("enable_sql_audit"))) {
                        operator.setParameter("enable_sql_audit", wanted);
                        log.info("enable_sql_audit of cluster {} set back to {}", cluster.getName(), wanted);
                    }
                } catch (RuntimeException e) {
                    log.warn("SQL audit of cluster {} not checked: {}", cluster.getName(), e.getMessage());
                }
            });
        }
    }
}
