/*
 * Runs one long-transaction pass over the given clusters through the alarm event service. For each
 * tenant, the callback reads its live transactions and saves a snapshot of every one to the
 * monitordb. It then returns the ones open at least the threshold as alarm keys and messages. All
 * snapshots of one pass share the same collect time.
 */
package com.veldevel.ocp.perf.transaction.internal.alarm;

import com.veldevel.ocp.alarm.OcpAlarmEventServiceImpl;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.perf.sql.diag.entity.TransactionSnapshotEntity;
import com.veldevel.ocp.perf.sql.diag.monitordb.repository.TransactionSnapshotRepository;
import com.veldevel.ocp.perf.transaction.ObTransactionDiagService;
import com.veldevel.ocp.perf.transaction.model.Transaction;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keeps each tenant's open transactions in the monitordb, and raises a long_transaction alarm per transaction open
 * longer than the threshold; ends it once closed.
 */
@Component
public class TransStatDataSource {

    @Autowired
    private OcpAlarmEventServiceImpl alarmEventService;
    @Autowired
    private ObTransactionDiagService transactionDiagService;
    @Autowired
    private TransactionSnapshotRepository snapshotRepository;
    /**
     * Threshold in seconds, 600 unless configured; it is multiplied by 1000 before being compared
     * with durations in milliseconds.
     */
    @Value("${ocp.perf.transaction.long-threshold-seconds:600}")
    private long thresholdSeconds;

    public void collect(List<ObClusterOverviewEntity> clusters, OffsetDateTime now) {
        alarmEventService.collect(clusters, "long_transaction", 3, "Long transaction", tenant -> {
            List<Transaction> open = transactionDiagService.live(tenant);
            // Every open transaction is saved, whether or not it reaches the threshold; BeanUtils
            // copies the properties whose names match, then the cluster, tenant and time are set.
            snapshotRepository.saveAll(open.stream().map(t -> {
                TransactionSnapshotEntity snapshot = new TransactionSnapshotEntity();
                BeanUtils.copyProperties(t, snapshot);
                snapshot.setClusterId(tenant.getObClusterId());
                snapshot.setTenantId(tenant.getId());
                snapshot.setCollectTime(now);
                return snapshot;
            }).toList());
            // With the default 600 the cut is 600000 ms: a transaction at 599999 ms is not
            // reported, one at exactly 600000 is, keyed by "trans=" plus its hash.
            return open.stream().filter(t -> t.getDurationMs() >= thresholdSeconds * 1000).collect(Collectors.toMap(
                    t -> "trans=" + t.getTransHash(), t -> "open since " + t.getStartTime()));
        });
    }
}
