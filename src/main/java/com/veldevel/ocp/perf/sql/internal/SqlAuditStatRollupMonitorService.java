/*
 * Runs on a fixed-delay schedule. collectAll walks every enabled cluster, and collect reads each
 * server's audit rows through the cluster-level operator, from the stored lastRequestId upward.
 * Rows are folded into per-minute stat entities in memory, while texts and samples are saved as
 * the rows are met. Stats, then progress, are saved per server. After all servers, minute rows
 * older than the previous whole hour are rolled up and deleted, and every progress row is stamped
 * with the rollup time.
 */
package com.veldevel.ocp.perf.sql.internal;

import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.perf.sql.ObStatCollectionSwitchService;
import com.veldevel.ocp.perf.sql.entity.SqlAuditProgressEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.sql.entity.SqlAuditStatEntity;
import com.veldevel.ocp.perf.sql.entity.SqlTextEntity;
import com.veldevel.ocp.perf.sql.model.SqlAuditStatRollupServerProgress;
import com.veldevel.ocp.perf.sql.monitordb.dao.SqlAuditStatMapper;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlAuditProgressRepository;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlAuditSampleRepository;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlAuditStatRepository;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlTextRepository;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

/**
 * Collects each cluster's SQL audit (GV$OB_SQL_AUDIT, from the last request collected per server) on the SQL rollup
 * scheduler: per minute, SQL, plan and server into ob_sql_audit_stat, new SQL texts into ob_sql_text, executions
 * slower than the threshold or failed into ob_sql_audit_sample; then rolls the minutes of past hours up into hours.
 * Clusters whose collection is switched off are left.
 */
@Slf4j
@Service
public class SqlAuditStatRollupMonitorService {

    /**
     * Ordered by REQUEST_ID so the last row returned carries the new high-water mark. The
     * parameters are server IP, port and the last id already read.
     */
    private static final String AUDIT = "SELECT REQUEST_ID, TENANT_ID, USER_NAME, DB_NAME, SQL_ID, QUERY_SQL, "
            + "REQUEST_TIME, ELAPSED_TIME, RET_CODE, AFFECTED_ROWS, RETURN_ROWS, PLAN_ID FROM GV$OB_SQL_AUDIT WHERE "
            + "SVR_IP = ? AND SVR_PORT = ? AND REQUEST_ID > ? ORDER BY REQUEST_ID";

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private ObStatCollectionSwitchService switchService;
    @Autowired
    private SqlAuditStatRepository statRepository;
    @Autowired
    private SqlTextRepository textRepository;
    @Autowired
    private SqlAuditSampleRepository sampleRepository;
    @Autowired
    private SqlAuditProgressRepository progressRepository;
    @Autowired
    private SqlAuditStatMapper statMapper;
    @Autowired
    private DistributedServerManager distributedServerManager;
    @Autowired
    @Qualifier("sqlRollupScheduler")
    private ThreadPoolTaskScheduler scheduler;
    /**
     * Seconds from the end of one run to the start of the next.
     */
    @Value("${ocp.perf.sql.collect.interval.seconds:60}")
    private long intervalSeconds;
    /**
     * Executions at or above this many microseconds are sampled as SLOW; the default is 1 s.
     */
    @Value("${ocp.perf.sql.slow-threshold-micros:1000000}")
    private long slowThresholdMicros;

    @PostConstruct
    void start() {
        // Uses a fixed delay, not a fixed rate, so a slow run pushes the next one back instead of
        // overlapping it. The first run starts one interval after startup.
        scheduler.scheduleWithFixedDelay(this::collectAll, Instant.now().plusSeconds(intervalSeconds),
                Duration.ofSeconds(intervalSeconds));
    }

    public void collectAll() {
        if (distributedServerManager.isReadOnly()) {
            return;
        }
        for (ObClusterEntity cluster : clusterDaoManager.allCluster()) {
            if (switchService.getCurrentClusterSwitchEvent(cluster.getId()).isEnabled()) {
                try {
                    collect(cluster.getId());
                } catch (RuntimeException e) {
                    log.warn("SQL audit of cluster {} not collected: {}", cluster.getName(), e.getMessage());
                }
            }
        }
    }

    public void collect(Long clusterId) {
        ObOperator sys = operatorFactory.createObOperator(clusterId);
        // Maps the cluster's tenant id to the metadb tenant id; toMap throws if two tenants share
        // an obTenantId.
        Map<Long, Long> tenants = tenantRepository.findByObClusterId(clusterId).stream().collect(Collectors.toMap(
                ObTenantEntity::getObTenantId, ObTenantEntity::getId));
        // Progress rows are keyed by ip:port. Servers no longer listed keep their rows here and
        // still get the rollup stamp below.
        Map<String, SqlAuditProgressEntity> progresses = progressRepository.findByClusterId(clusterId).stream()
                .collect(Collectors.toMap(p -> p.getServerIp() + ":" + p.getServerPort(), Function.identity()));
        for (ObServerEntity server : clusterDaoManager.listServers(clusterId)) {
            // A server seen for the first time starts at request id 0, so its read takes every
            // audit row it holds. The new entity joins the map and is saved below.
            SqlAuditProgressEntity progress = progresses.computeIfAbsent(server.getIp() + ":" + server.getPort(), k -> {
                SqlAuditProgressEntity p = new SqlAuditProgressEntity();
                p.setClusterId(clusterId);
                p.setServerIp(server.getIp());
                p.setServerPort(server.getPort());
                p.setLastRequestId(0L);
                return p;
            });
            List<Map<String, Object>> rows = sys.queryForList(AUDIT, server.getIp(), server.getPort(),
                    progress.getLastRequestId());
            Map<List<Object>, SqlAuditStatEntity> stats = new LinkedHashMap<>();
            Set<String> texts = new HashSet<>();
            for (Map<String, Object> row : rows) {
                // Rows of tenants not in the metadb are skipped, but they still advance the
                // progress, so they are not read again.
                Long tenantId = tenants.get(number(row, "TENANT_ID"));
                if (tenantId == null) {
                    continue;
                }
                String sqlId = (String) row.get("SQL_ID");
                // REQUEST_TIME is in microseconds since the epoch; times 1000 gives nanoseconds,
                // so 2500000 becomes 2.5 s after the epoch. The result is placed in the JVM's
                // default zone.
                OffsetDateTime time = Instant.ofEpochSecond(0, number(row, "REQUEST_TIME") * 1000)
                        .atZone(ZoneId.systemDefault()).toOffsetDateTime();
                long elapsed = number(row, "ELAPSED_TIME");
                boolean failed = number(row, "RET_CODE") != 0;
                // One stat per tenant, SQL, database, user, plan and minute. str turns a null name
                // into an empty string, since List.of rejects nulls.
                SqlAuditStatEntity stat = stats.computeIfAbsent(List.of(tenantId, sqlId, str(row, "DB_NAME"),
                        str(row, "USER_NAME"), number(row, "PLAN_ID"), time.truncatedTo(ChronoUnit.MINUTES)), k -> {
                            SqlAuditStatEntity s = new SqlAuditStatEntity();
                            s.setClusterId(clusterId);
                            s.setTenantId(tenantId);
                            s.setServerId(server.getId());
                            s.setSqlId(sqlId);
                            s.setDbName((String) k.get(2));
                            s.setUserName((String) k.get(3));
                            s.setPlanId((Long) k.get(4));
                            s.setBeginTime((OffsetDateTime) k.get(5));
                            s.setPeriod(60);
                            return s;
                        });
                // Counters start at 0 on a new entity and grow by one row each; elapsedMax keeps
                // the largest single time.
                stat.setExecutions(stat.getExecutions() + 1);
                stat.setFailCount(stat.getFailCount() + (failed ? 1 : 0));
                stat.setElapsedTotal(stat.getElapsedTotal() + elapsed);
                stat.setElapsedMax(Math.max(stat.getElapsedMax(), elapsed));
                stat.setAffectedRows(stat.getAffectedRows() + number(row, "AFFECTED_ROWS"));
                stat.setReturnRows(stat.getReturnRows() + number(row, "RETURN_ROWS"));
                // texts holds tenant id joined to SQL id, so the repository is asked once per SQL
                // in a server's batch.
                if (texts.add(tenantId + sqlId)) {
                    text(clusterId, tenantId, sqlId, str(row, "DB_NAME"), (String) row.get("QUERY_SQL"), time);
                }
                // A failed execution counts before a slow one, so a failed slow run gets cause
                // FAIL.
                if (failed || elapsed >= slowThresholdMicros) {
                    SqlAuditSampleEntity sample = new SqlAuditSampleEntity();
                    // Copies the shared fields of the stat, such as cluster, tenant, server, SQL,
                    // database and user, leaving out its id so that save inserts a new row. The
                    // per-row values set next replace the stat's summed row counts.
                    BeanUtils.copyProperties(stat, sample, "id");
                    sample.setTraceId(String.valueOf(row.get("REQUEST_ID")));
                    sample.setCause(failed ? "FAIL" : "SLOW");
                    sample.setRequestTime(time);
                    sample.setElapsedTime(elapsed);
                    sample.setRetCode((int) number(row, "RET_CODE"));
                    sample.setAffectedRows(number(row, "AFFECTED_ROWS"));
                    sample.setReturnRows(number(row, "RETURN_ROWS"));
                    sample.setSqlText(StringUtils.truncate((String) row.get("QUERY_SQL"), 65535));
                    sampleRepository.save(sample);
                }
            }
            // The progress is saved only after the stats, so a failure before this point leaves
            // lastRequestId unchanged and the next run reads the same rows again.
            statRepository.saveAll(stats.values());
            if (!rows.isEmpty()) {
                // Rows come back ordered by REQUEST_ID, so the last one has the highest id. With
                // no rows, the old mark is kept.
                progress.setLastRequestId(number(rows.get(rows.size() - 1), "REQUEST_ID"));
            }
            progress.setLastCollectTime(OffsetDateTime.now());
            progressRepository.save(progress);
        }
        // The bound is the start of the hour before the current one: at 10:25 it is 09:00. The
        // last whole hour and the current one therefore stay as minutes.
        OffsetDateTime before = OffsetDateTime.now().minusHours(1).truncatedTo(ChronoUnit.HOURS);
        // rollUpHours is called before deleteMinutes with the same bound, so the minute rows still
        // exist while the hours are built.
        statMapper.rollUpHours(clusterId, before);
        statMapper.deleteMinutes(clusterId, before);
        progresses.values().forEach(p -> p.setLastRollupTime(OffsetDateTime.now()));
        progressRepository.saveAll(progresses.values());
    }

    public List<SqlAuditStatRollupServerProgress> getClusterProgress(Long clusterId) {
        // Copies each stored progress row into the API model; a cluster never collected gives an
        // empty list.
        return progressRepository.findByClusterId(clusterId).stream().map(p -> Beans.copy(p,
                new SqlAuditStatRollupServerProgress())).toList();
    }

    /** The text with its literals taken out, lower-cased, its spaces folded. */
    public static String digest(String sql) {
        // Quoted strings with backslash escapes, then standalone numbers, become ?: WHERE name =
        // 'O\'x' AND id = 42 gives where name = ? and id = ?. An identifier such as t1 keeps its
        // digit because no word boundary comes before it.
        String shape = sql.replaceAll("'([^'\\\\]|\\\\.)*'", "?").replaceAll("\\b\\d+(\\.\\d+)?\\b", "?")
                .replaceAll("\\s+", " ").trim().toLowerCase();
        try {
            // Hashes the UTF-8 bytes with MD5 into 32 lowercase hex characters. Every Java
            // platform must provide MD5, so the catch is not expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(shape.getBytes(
                    StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves the first text seen for a SQL, with its digest and the request time as firstSeen; an
     * existing row is left as it is.
     */
    private void text(Long clusterId, Long tenantId, String sqlId, String dbName, String sql, OffsetDateTime time) {
        if (textRepository.findByClusterIdAndTenantIdAndSqlId(clusterId, tenantId, sqlId).isEmpty()) {
            SqlTextEntity text = new SqlTextEntity();
            text.setClusterId(clusterId);
            text.setTenantId(tenantId);
            text.setSqlId(sqlId);
            text.setDbName(dbName);
            text.setSqlText(StringUtils.truncate(sql, 65535));
            // The digest is taken from the full text, not the cut one.
            text.setDigest(digest(sql));
            text.setFirstSeen(time);
            textRepository.save(text);
        }
    }

    private static long number(Map<String, Object> row, String column) {
        // A null column counts as 0; any other value must be a Number.
        return row.get(column) == null ? 0 : ((Number) row.get(column)).longValue();
    }

    private static String str(Map<String, Object> row, String column) {
        // A null column becomes an empty string.
        return StringUtils.defaultString((String) row.get(column));
    }
}
