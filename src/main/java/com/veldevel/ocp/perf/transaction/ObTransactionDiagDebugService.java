/*
 * Turns a microsecond timestamp into a system-zone time and reads the tenant's snapshots of the
 * interval before it, newest first. It keeps only the newest collection's rows, each copied into a
 * TransactionBase with its duration up to that collection.
 */
package com.veldevel.ocp.perf.transaction;

import com.veldevel.ocp.perf.sql.diag.entity.TransactionSnapshotEntity;
import com.veldevel.ocp.perf.sql.diag.monitordb.repository.TransactionSnapshotRepository;
import com.veldevel.ocp.perf.transaction.model.TransactionBase;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** The transactions open at a point in time, as the last collection before it (within one interval) saw them. */
@Service
public class ObTransactionDiagDebugService {

    @Autowired
    private TransactionSnapshotRepository snapshotRepository;
    @Value("${ocp.scheduled.collect-trans-stat.interval.seconds:60}")
    private long collectIntervalSeconds;

    public List<TransactionBase> listTransactionsByTime(Long clusterId, Long tenantId, Long collectTimeUs) {
        // Microseconds become nanoseconds past the epoch: 1500000 us is 1.5 s after it.
        OffsetDateTime time = Instant.ofEpochSecond(0, collectTimeUs * 1000).atZone(ZoneId.systemDefault())
                .toOffsetDateTime();
        List<TransactionSnapshotEntity> rows = snapshotRepository
                .findByClusterIdAndTenantIdAndCollectTimeBetweenOrderByCollectTimeDesc(clusterId, tenantId,
                        time.minusSeconds(collectIntervalSeconds), time);
        // rows.get(0) holds the newest collect time. With no rows the filter never runs, so the
        // result is simply empty.
        return rows.stream().filter(r -> r.getCollectTime().isEqual(rows.get(0).getCollectTime())).map(r -> {
            TransactionBase t = new TransactionBase();
            BeanUtils.copyProperties(r, t);
            // Duration is measured to the collection, not to now: a start 10 s before it gives
            // 10000.
            t.setDurationMs(Duration.between(r.getStartTime(), r.getCollectTime()).toMillis());
            return t;
        }).toList();
    }
}
