/*
 * Runs one piece of work against each cluster whose status is RUNNING or UNAVAILABLE, and gathers
 * per-cluster failures into one job failure. forEachCluster is the loop the other two build on.
 * checkEachCluster turns a query that returns names into a check that fails when any name comes
 * back. collectEachCluster saves each returned row as metrics through MetricStore. Both fetch
 * their beans once, before the loop, and open an operator per cluster.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.collect.MetricStore;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/** What the cluster jobs share: they work on each cluster that should answer, skipping those a task is changing. */
@Slf4j
public final class ClusterJobs {

    private ClusterJobs() {}

    public static void forEachCluster(String job, List<ObClusterOverviewEntity> clusters,
            Consumer<ObClusterOverviewEntity> work) {
        // Failures are gathered rather than thrown at once, so one broken cluster does not keep
        // the later ones from being worked on.
        List<String> failures = new ArrayList<>();
        for (ObClusterOverviewEntity cluster : clusters) {
            if (cluster.getStatus() != ObClusterStatus.RUNNING && cluster.getStatus() != ObClusterStatus.UNAVAILABLE) {
                continue;
            }
            try {
                work.accept(cluster);
            } catch (RuntimeException e) {
                log.warn("{} failed on cluster {}: {}", job, cluster.getName(), e.getMessage());
                failures.add(cluster.getName() + " (" + e.getMessage() + ")");
            }
        }
        // An empty list, or one where every cluster is skipped or succeeds, ends without an
        // exception. Otherwise one failure names every failed cluster with its message, e.g. "sync
        // on [c1 (timeout), c2 (denied)]".
        if (!failures.isEmpty()) {
            throw ExceptionUtils.jobFailure(ErrorCodes.CLUSTER_JOB_FAILED, job + " on " + failures);
        }
    }

    public static void checkEachCluster(String job, List<ObClusterOverviewEntity> clusters, String sql,
            String problem) {
        SystemRootObOperatorFactory factory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        forEachCluster(job, clusters, cluster -> {
            List<String> names = factory.createObOperator(cluster.getId()).query(sql, String.class);
            if (!names.isEmpty()) {
                throw new IllegalStateException(names + " " + problem);
            }
        });
    }

    /** Saves each row the query answers. */
    public static void collectEachCluster(String job, List<ObClusterOverviewEntity> clusters, String sql,
            String prefix) {
        SystemRootObOperatorFactory factory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        MetricStore metricStore = BeanUtils.getBean(MetricStore.class);
        forEachCluster(job, clusters, cluster -> {
            for (Map<String, Object> row : factory.createObOperator(cluster.getId()).queryForList(sql)) {
                Map<String, String> labels = new HashMap<>(Map.of("cluster", cluster.getName()));
                // Labels are built in a first pass over the row, so each metric saved in the
                // second pass carries all of them whatever the column order. A row {TENANT=t1,
                // CPU=3} with prefix ob_ saves ob_cpu = 3.0, labelled with the cluster and
                // tenant=t1.
                row.forEach((column, value) -> {
                    if (!(value instanceof Number)) {
                        labels.put(column.toLowerCase(), String.valueOf(value));
                    }
                });
                row.forEach((column, value) -> {
                    if (value instanceof Number number) {
                        metricStore.save(null, prefix + column.toLowerCase(), labels, number.doubleValue(),
                                OffsetDateTime.now());
                    }
                });
            }
        });
    }
}
