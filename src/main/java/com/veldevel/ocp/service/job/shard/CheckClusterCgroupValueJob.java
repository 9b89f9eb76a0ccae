/*
 * Selects RUNNING clusters that have a recorded enable_cgroup, reads that parameter from each in
 * parallel and compares it with the record. All reads share one deadline of intervalSeconds from
 * the start, so the whole check fits in one run interval; each cluster's mismatch, error or
 * timeout is logged and joined into a single job failure.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

/** Checks that each RUNNING cluster of the shard whose enable_cgroup the platform set still has that value. */
@Slf4j
public class CheckClusterCgroupValueJob {

    /**
     * Upper bound on concurrent reads; fewer threads are made when fewer clusters are checked.
     */
    private static final int MAX_THREADS = 8;

    public void run(List<ObClusterOverviewEntity> clusters, int intervalSeconds) {
        List<ObClusterOverviewEntity> checked = clusters.stream()
                .filter(c -> c.getEnableCgroup() != null && c.getStatus() == ObClusterStatus.RUNNING).toList();
        // Returning here avoids asking for a pool of zero threads, which newFixedThreadPool
        // rejects.
        if (checked.isEmpty()) {
            return;
        }
        SystemRootObOperatorFactory operatorFactory = BeanUtils.getBean(SystemRootObOperatorFactory.class);
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(checked.size(), MAX_THREADS));
        // One deadline for all reads rather than a per-cluster timeout: e.g. with 60 s, if the
        // first read takes 50 s the next may wait only 10 s.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(intervalSeconds);
        List<String> failures = new ArrayList<>();
        try {
            Map<ObClusterOverviewEntity, CompletableFuture<String>> values = new LinkedHashMap<>();
            for (ObClusterOverviewEntity cluster : checked) {
                // Every read is started before any is awaited, so the reads overlap.
                values.put(cluster, CompletableFuture.supplyAsync(() -> operatorFactory.createObOperator(
                        cluster.getId()).cluster().getParameter("enable_cgroup"), executor));
            }
            // LinkedHashMap keeps the clusters in input order for the failure list.
            values.forEach((cluster, value) -> {
                String failure = compare(cluster, value, deadline);
                if (failure != null) {
                    log.warn("Cluster {}: {}", cluster.getName(), failure);
                    failures.add(cluster.getName() + " (" + failure + ")");
                }
            });
        } finally {
            // shutdownNow interrupts reads still running after a timeout, so pool threads do not
            // outlive the job.
            executor.shutdownNow();
        }
        if (!failures.isEmpty()) {
            throw ExceptionUtils.jobFailure(ErrorCodes.OB_CLUSTER_CGROUP_MISMATCH, String.join(", ", failures));
        }
    }

    /** What is wrong with the cluster's value, or null when it agrees with the record. */
    private static String compare(ObClusterOverviewEntity cluster, CompletableFuture<String> value, long deadline) {
        try {
            // max(0, …) turns a passed deadline into a zero wait, so a finished future still gives
            // its value and an unfinished one times out at once.
            String actual = value.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            // Boolean.valueOf is true only for "true", ignoring case; any other text, null
            // included, reads as false.
            return cluster.getEnableCgroup().equals(Boolean.valueOf(actual)) ? null
                    : "enable_cgroup is " + actual + ", recorded " + cluster.getEnableCgroup();
        } catch (TimeoutException e) {
            return "no answer in time";
        } catch (ExecutionException e) {
            // The cause is what the read itself threw.
            return e.getCause().getMessage();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
            return "interrupted";
        }
    }
}
