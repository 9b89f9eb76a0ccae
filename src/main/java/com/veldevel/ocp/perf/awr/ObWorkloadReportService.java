/*
 * Snapshots and workload reports live in the monitor database. A snapshot stores GV$SYSSTAT as a
 * JSON list of TopMetricValues labelled by tenant and server. generateReport diffs the end
 * snapshot's values against the start snapshot's for the same metric and labels. It adds the
 * cluster's top 10 SQL and stores the result as JSON and as HTML. Readers look a snapshot or
 * report up by id and reject one from another cluster. ASH reports are delegated to ObAshService.
 */
package com.veldevel.ocp.perf.awr;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.perf.ash.ObAshService;
import com.veldevel.ocp.perf.awr.entity.AwrSnapshotEntity;
import com.veldevel.ocp.perf.awr.entity.WorkloadReportEntity;
import com.veldevel.ocp.perf.awr.model.SnapshotInfo;
import com.veldevel.ocp.perf.awr.model.WorkloadReport;
import com.veldevel.ocp.perf.awr.model.WorkloadReportDescription;
import com.veldevel.ocp.perf.awr.monitordb.repository.AwrSnapshotRepository;
import com.veldevel.ocp.perf.awr.monitordb.repository.WorkloadReportRepository;
import com.veldevel.ocp.perf.sql.SqlAuditRawStatService;
import com.veldevel.ocp.perf.sql.diag.model.AshReportRequest;
import com.veldevel.ocp.perf.sql.diag.model.AshReportResult;
import com.veldevel.ocp.perf.sql.diag.model.GenerateSnapshotTaskInfo;
import com.veldevel.ocp.perf.sql.param.QueryTopSqlParam;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Workload reports: a snapshot keeps the cluster's GV$SYSSTAT (per tenant and server); a report between two snapshots
 * of the cluster holds how much each statistic grew and the top SQL of the range, as data and as an HTML page.
 */
@Service
public class ObWorkloadReportService {

    /**
     * Type token so Jackson reads the stored JSON back as a list of TopMetricValues rather than of
     * maps.
     */
    static final TypeReference<List<TopMetricValues>> STATS = new TypeReference<>() {};

    @Autowired
    private AwrSnapshotRepository snapshotRepository;
    @Autowired
    private WorkloadReportRepository reportRepository;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private SqlAuditRawStatService rawStatService;
    @Autowired
    private ObAshService ashService;
    @Autowired
    private ObjectMapper objectMapper;

    /** Takes a snapshot now; with a task id, the snapshot that task took. */
    @SneakyThrows(JsonProcessingException.class)
    public GenerateSnapshotTaskInfo generateSnapshot(Long clusterId, Long taskId) {
        AwrSnapshotEntity snapshot;
        // The task id returned below is the snapshot id, so passing it back finds that same
        // snapshot of this cluster.
        if (taskId != null) {
            snapshot = snapshot(clusterId, taskId);
        } else {
            snapshot = new AwrSnapshotEntity();
            snapshot.setClusterId(clusterId);
            // Each row becomes one value, e.g. CON_ID 1002 gives label tenant_id "1002" next to
            // svr_ip. VALUE is read as any Number and stored as a double.
            snapshot.setStats(objectMapper.writeValueAsString(operatorFactory.createObOperator(clusterId).queryForList(
                    "SELECT CON_ID, SVR_IP, NAME, VALUE FROM GV$SYSSTAT").stream().map(r -> new TopMetricValues(
                            (String) r.get("NAME"), Map.of("tenant_id", String.valueOf(r.get("CON_ID")), "svr_ip",
                                    (String) r.get("SVR_IP")), ((Number) r.get("VALUE")).doubleValue())).toList()));
            snapshot.setSnapshotTime(OffsetDateTime.now());
            // Reassigned so the identity id generated on insert is available below.
            snapshot = snapshotRepository.save(snapshot);
        }
        GenerateSnapshotTaskInfo info = new GenerateSnapshotTaskInfo();
        info.setTaskId(snapshot.getId());
        info.setSnapshotId(snapshot.getId());
        info.setSnapshotTime(snapshot.getSnapshotTime());
        // The count is taken by parsing the stored JSON again, so a looked-up snapshot without
        // stats reports 0.
        info.setStatCount(stats(snapshot).size());
        return info;
    }

    /** The cluster's snapshots, after the given one when set. */
    public List<SnapshotInfo> listWorkloadSnapshots(Long clusterId, Long snapshotId) {
        // A null snapshotId becomes 0; results are in ascending id order.
        return snapshotRepository.findByClusterIdAndIdGreaterThanOrderById(clusterId, snapshotId == null ? 0
                : snapshotId).stream().map(s -> {
                    SnapshotInfo info = new SnapshotInfo();
                    info.setSnapshotId(s.getId());
                    info.setSnapshotTime(s.getSnapshotTime());
                    return info;
                }).toList();
    }

    @SneakyThrows(JsonProcessingException.class)
    public WorkloadReportDescription generateReport(Long clusterId, String name, Long startSnapshotId,
            Long endSnapshotId) {
        List<AwrSnapshotEntity> range = snapshotRepository.range(clusterId, startSnapshotId, endSnapshotId);
        WorkloadReportEntity entity = new WorkloadReportEntity();
        entity.setClusterId(clusterId);
        entity.setName(name);
        entity.setStartSnapshotId(startSnapshotId);
        entity.setEndSnapshotId(endSnapshotId);
        entity.setStartTime(range.get(0).getSnapshotTime());
        entity.setEndTime(range.get(1).getSnapshotTime());
        entity.setCreateTime(OffsetDateTime.now());
        // Saved before the data is built so the description embedded in the report already has its
        // id. The second save below stores data and HTML.
        entity = reportRepository.save(entity);
        // Keyed by metric plus sorted labels; duplicate keys keep the first value.
        Map<String, TopMetricValues> start = stats(range.get(0)).stream().collect(Collectors.toMap(
                ObWorkloadReportService::key, Function.identity(), (a, b) -> a));
        WorkloadReport report = new WorkloadReport();
        report.setDescription(describe(entity));
        // Each end value minus the start value with the same key. A key absent at start counts
        // from 0, and a key only at start is dropped. Example: end 150, start 100 gives 50; a new
        // metric at 7 gives 7.
        report.setMetrics(stats(range.get(1)).stream().map(e -> new TopMetricValues(e.getMetric(), e.getLabels(),
                e.getValue() - (start.containsKey(key(e)) ? start.get(key(e)).getValue() : 0))).toList());
        // Top SQL of the whole cluster, since no tenant is set, limited to 10 rows.
        report.setTopSql(rawStatService.topSql(QueryTopSqlParam.builder().clusterId(clusterId).startTime(entity
                .getStartTime()).endTime(entity.getEndTime()).limit(10L).build()));
        entity.setData(objectMapper.writeValueAsString(report));
        List<List<Object>> stats = report.getMetrics().stream().map(m -> List.<Object>of(m.getLabels().get(
                "tenant_id"), m.getLabels().get("svr_ip"), m.getMetric(), m.getValue())).toList();
        // String.valueOf turns a missing SQL text into "null" rather than failing.
        List<List<Object>> topSql = report.getTopSql().stream().map(s -> List.<Object>of(s.getSqlId(), s
                .getExecutions(), s.getTotalElapsedTime(), String.valueOf(s.getSqlText()))).toList();
        entity.setHtml(ObAshService.html(name, "Workload report of cluster " + clusterId, entity.getStartTime()
                + " to " + entity.getEndTime(), Map.of("Statistics", stats, "Top SQL", topSql)));
        // Returns the description of the entity as saved a second time.
        return describe(reportRepository.save(entity));
    }

    public Page<WorkloadReportDescription> listWorkloadReports(Long clusterId, Pageable pageable) {
        return reportRepository.findByClusterId(clusterId, pageable).map(this::describe);
    }

    /** The report's HTML page. */
    public Resource getWorkloadReport(Long clusterId, Long reportId) {
        // The page is served as UTF-8 bytes. getFilename gives the download a name, e.g. report 42
        // becomes workload_report_42.html.
        return new ByteArrayResource(report(clusterId, reportId).getHtml().getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "workload_report_" + reportId + ".html";
            }
        };
    }

    @SneakyThrows(JsonProcessingException.class)
    public WorkloadReport getReportData(Long clusterId, Long reportId) {
        // Parses the JSON that generateReport wrote into data.
        return objectMapper.readValue(report(clusterId, reportId).getData(), WorkloadReport.class);
    }

    public AshReportResult getAshReport(AshReportRequest request) {
        // ObAshService fills a fresh result for the request's cluster, tenant and time range.
        return ashService.analyze(new AshReportResult(), request.getClusterId(), request.getTenantId(),
                request.getStartTime(), request.getEndTime());
    }

    AwrSnapshotEntity snapshot(Long clusterId, Long snapshotId) {
        // The cluster filter makes a snapshot of another cluster fail exactly like a missing id.
        return snapshotRepository.findById(snapshotId).filter(s -> s.getClusterId().equals(clusterId)).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "snapshot " + snapshotId));
    }

    @SneakyThrows(JsonProcessingException.class)
    List<TopMetricValues> stats(AwrSnapshotEntity snapshot) {
        // A snapshot with no stats reads as an empty list.
        return snapshot.getStats() == null ? List.of() : objectMapper.readValue(snapshot.getStats(), STATS);
    }

    private WorkloadReportEntity report(Long clusterId, Long reportId) {
        return reportRepository.findById(reportId).filter(r -> r.getClusterId().equals(clusterId)).orElseThrow(() ->
                new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "workload report " + reportId));
    }

    private WorkloadReportDescription describe(WorkloadReportEntity entity) {
        return Beans.copy(entity, new WorkloadReportDescription());
    }

    private static String key(TopMetricValues value) {
        // TreeMap sorts the labels, so the key does not depend on map order. Metric "m" with
        // tenant_id 1002 and svr_ip s1 gives "m{svr_ip=s1, tenant_id=1002}".
        return value.getMetric() + new TreeMap<>(value.getLabels());
    }
}
