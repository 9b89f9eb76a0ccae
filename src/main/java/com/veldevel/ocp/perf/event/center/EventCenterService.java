/*
 * Derives anomaly events from SQL audit samples. Samples whose request time falls in the range,
 * and that belong to the cluster when one is given, are grouped by cluster, server, cause and
 * minute. Each group becomes one event whose count is its number of samples. Server ids are turned
 * into IPs through a map of all servers built on each call. A cause of "FAIL" gives SQL_FAIL and
 * any other cause gives SLOW_SQL, and events come back ordered by minute.
 */
package com.veldevel.ocp.perf.event.center;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.diagnosis.enums.AnomalyEvent;
import com.veldevel.ocp.perf.event.center.model.AnomalyEventDTO;
import com.veldevel.ocp.perf.event.center.param.QueryAnomalyEventParam;
import com.veldevel.ocp.perf.sql.entity.SqlAuditSampleEntity;
import com.veldevel.ocp.perf.sql.monitordb.repository.SqlAuditSampleRepository;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/** Anomalies: per server and minute, executions kept as slow (SLOW_SQL) or failed (SQL_FAIL) samples. */
@Service
public class EventCenterService {

    @Autowired
    private SqlAuditSampleRepository sampleRepository;
    @Autowired
    private ObServerRepository serverRepository;

    /**
     * Delegates unchanged, so a null cluster id here also lists every cluster.
     */
    public List<AnomalyEventDTO> listClusterAnomalyEvent(QueryAnomalyEventParam param) {
        return listAnomalyEvent(param);
    }

    /** Of the cluster, or of all clusters without one. */
    public List<AnomalyEventDTO> listAnomalyEvent(QueryAnomalyEventParam p) {
        // Every server is loaded once per call so groups need no further lookups; toMap throws
        // IllegalStateException if two servers share an id.
        Map<Long, ObServerEntity> servers = serverRepository.findAll().stream().collect(Collectors.toMap(
                ObServerEntity::getId, Function.identity()));
        // between includes both ends of the range.
        Specification<SqlAuditSampleEntity> spec = (root, query, cb) -> cb.between(
                root.get("requestTime"), p.getStartTime(), p.getEndTime());
        if (p.getClusterId() != null) {
            spec = spec.and((root, query, cb) -> cb.equal(root.get("clusterId"), p.getClusterId()));
        }
        // The key is a List, so groups match by element equality. For example, two samples from
        // server 7 at 10:03:12 and 10:03:55 with the same cause share the key [cluster, 7, cause,
        // 10:03] and give one event with count 2.
        return sampleRepository.findAll(spec).stream().collect(Collectors.groupingBy(s -> List.of(s.getClusterId(),
                s.getServerId(), s.getCause(), s.getRequestTime().truncatedTo(ChronoUnit.MINUTES)), Collectors
                        .counting())).entrySet().stream().map(e -> {
                            // A server id missing from the map gives a null IP; the event is still
                            // kept.
                            ObServerEntity server = servers.get((Long) e.getKey().get(1));
                            // Events of the same minute keep the grouping map's iteration order,
                            // which is not defined.
                            return new AnomalyEventDTO((Long) e.getKey().get(0), server == null ? null : server.getIp(),
                                    "FAIL".equals(e.getKey().get(2)) ? AnomalyEvent.SQL_FAIL : AnomalyEvent.SLOW_SQL,
                                    (OffsetDateTime) e.getKey().get(3), e.getValue());
                        }).sorted(Comparator.comparing(AnomalyEventDTO::getTime)).toList();
    }
}
