/*
 * Reads a tenant's transactions from two sources. Live reads give one entry per session, grouped
 * from GV$OB_TRANSACTION_PARTICIPANTS through a tenant operator; collected reads take snapshots
 * newest first and keep the newest per hash. listTransactions picks a source by whether both range
 * bounds are given, then filters, sorts and caps. getTransaction tries live before collected, and
 * batchCloseTransaction checks each hash against one live read before killing its session.
 */
package com.veldevel.ocp.perf.transaction;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.perf.sql.diag.entity.TransactionSnapshotEntity;
import com.veldevel.ocp.perf.sql.diag.monitordb.repository.TransactionSnapshotRepository;
import com.veldevel.ocp.perf.transaction.model.Transaction;
import com.veldevel.ocp.perf.transaction.model.TransactionBase;
import com.veldevel.ocp.perf.transaction.request.BatchCloseTransactionRequest;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A tenant's open transactions: live from GV$OB_TRANSACTION_PARTICIPANTS, or, for a time range, as the transaction
 * statistics collection saw them. A transaction's hash is its tenant and session, "tenantId-sessionId".
 */
@Service
public class ObTransactionDiagService {

    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private TransactionSnapshotRepository snapshotRepository;

    /**
     * timeMsThreshold is required because the filter unboxes it. A null logSizeByteThreshold skips
     * the size test, and a null limit keeps every row.
     */
    public List<TransactionBase> listTransactions(Long clusterId, Long tenantId, Long timeMsThreshold,
            Double logSizeByteThreshold, Long limit, OffsetDateTime startTime, OffsetDateTime endTime) {
        // If either bound is null, live rows are read and the other bound is ignored.
        List<Transaction> transactions = startTime == null || endTime == null ? live(tenantRepository.nullSafeGet(
                clusterId, tenantId)) : collected(clusterId, tenantId, startTime, endTime);
        // Durations 500, 2000 and 1200 ms with threshold 1000 and limit 1 keep 2000 and 1200, sort
        // them longest first, and return only 2000.
        return transactions.stream().filter(t -> t.getDurationMs() >= timeMsThreshold && (logSizeByteThreshold == null
                || t.getLogSizeBytes() >= logSizeByteThreshold)).sorted(Comparator.comparingLong(
                        TransactionBase::getDurationMs).reversed()).limit(limit == null ? Long.MAX_VALUE : limit)
                .map(TransactionBase.class::cast).toList();
    }

    /** Live while open, else as last collected before the end time. */
    public Transaction getTransaction(Long clusterId, Long tenantId, String transHash, OffsetDateTime endTime) {
        // The live query runs even when endTime is given. Only if no open session matches are
        // snapshots searched, from 100 years back to endTime or now.
        return live(tenantRepository.nullSafeGet(clusterId, tenantId)).stream().filter(t -> t.getTransHash()
                .equals(transHash)).findFirst()
                .or(() -> collected(clusterId, tenantId, OffsetDateTime.now().minusYears(100), endTime == null
                        ? OffsetDateTime.now() : endTime).stream().filter(t -> t.getTransHash().equals(transHash))
                        .findFirst()).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                                "transaction " + transHash));
    }

    /** Ends the sessions holding them, which rolls them back. */
    public void batchCloseTransaction(Long clusterId, Long tenantId, BatchCloseTransactionRequest request) {
        ObTenantEntity tenant = tenantRepository.nullSafeGet(clusterId, tenantId);
        // Read once, so each hash is checked against the sessions open at this moment. A hash
        // failing the check throws after earlier sessions were already killed.
        List<Transaction> open = live(tenant);
        for (String hash : request.getTransHashes()) {
            if (open.stream().noneMatch(t -> t.getTransHash().equals(hash))) {
                throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "transaction " + hash);
            }
            // The session id follows the first dash: "1002-3221" kills session 3221. The hash has
            // already matched a live one, built from this tenant's id.
            operatorFactory.createTenantObOperator(tenant).execute("KILL " + Long.parseLong(
                    hash.substring(hash.indexOf('-') + 1)));
        }
    }

    public List<Transaction> live(ObTenantEntity tenant) {
        // Taken once before the query, so every row's duration is measured against the same
        // instant.
        OffsetDateTime now = OffsetDateTime.now();
        // MIN gives each session the creation time of its earliest participant; MAX picks one
        // LAST_STATEMENT string per session.
        return operatorFactory.createTenantObOperator(tenant).queryForList("SELECT SESSION_ID, MIN(CTX_CREATE_TIME) "
                + "AS CTX_CREATE_TIME, MAX(LAST_STATEMENT) AS LAST_STATEMENT FROM GV$OB_TRANSACTION_PARTICIPANTS "
                + "GROUP BY SESSION_ID").stream().map(row -> {
                    Transaction t = new Transaction();
                    // Cast through Number, so any integral type the driver returns converts.
                    t.setSessionId(((Number) row.get("SESSION_ID")).longValue());
                    t.setTransHash(tenant.getId() + "-" + t.getSessionId());
                    Object start = row.get("CTX_CREATE_TIME");
                    // The driver may return a Timestamp or a LocalDateTime; both are read as
                    // system-zone local times.
                    t.setStartTime((start instanceof Timestamp ts ? ts.toLocalDateTime() : (LocalDateTime) start)
                            .atZone(ZoneId.systemDefault()).toOffsetDateTime());
                    t.setDurationMs(Duration.between(t.getStartTime(), now).toMillis());
                    t.setLastStatement((String) row.get("LAST_STATEMENT"));
                    t.setOpen(true);
                    return t;
                }).toList();
    }

    /** The transactions seen in the range, each as last seen. */
    List<Transaction> collected(Long clusterId, Long tenantId, OffsetDateTime start, OffsetDateTime end) {
        Map<String, Transaction> seen = new LinkedHashMap<>();
        for (TransactionSnapshotEntity s : snapshotRepository
                .findByClusterIdAndTenantIdAndCollectTimeBetweenOrderByCollectTimeDesc(clusterId, tenantId, start, end)) {
            // Rows come newest first, so computeIfAbsent keeps each hash's newest snapshot: if a
            // hash is seen at 10:02 and 10:01, the 10:02 one wins. Hashes stay in order of their
            // newest sighting.
            seen.computeIfAbsent(s.getTransHash(), k -> {
                Transaction t = new Transaction();
                BeanUtils.copyProperties(s, t);
                // Duration ends at that snapshot's collect time, not at now.
                t.setDurationMs(Duration.between(s.getStartTime(), s.getCollectTime()).toMillis());
                return t;
            });
        }
        return List.copyOf(seen.values());
    }
}
