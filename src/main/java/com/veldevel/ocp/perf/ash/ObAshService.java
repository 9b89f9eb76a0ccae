/*
 * Samples each tenant's active sessions on a fixed delay and stores them with the cluster, the
 * tenant and a shared sample time. generateReport reads the samples of a time range through
 * analyze and counts the ten most frequent events, sessions and SQL texts. It stores the result
 * both as JSON and as an HTML page built by html. Stored reports are listed, downloaded as HTML by
 * getReport, or read back by ObAshDebugService through get, which checks that a report belongs to
 * the requested cluster and tenant.
 */
package com.veldevel.ocp.perf.ash;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.common.Beans;
import com.veldevel.ocp.perf.ash.entity.monitordb.AshReportEntity;
import com.veldevel.ocp.perf.ash.entity.monitordb.AshSampleEntity;
import com.veldevel.ocp.perf.ash.model.AshReport;
import com.veldevel.ocp.perf.ash.model.AshReportDescription;
import com.veldevel.ocp.perf.ash.monitordb.repository.AshReportRepository;
import com.veldevel.ocp.perf.ash.monitordb.repository.AshSampleRepository;
import com.veldevel.ocp.perf.ash.param.GenerateAshReportParam;
import com.veldevel.ocp.perf.sql.diag.model.AshReportResult;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemRootObOperatorFactory;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

/**
 * Active session history: every ocp.perf.ash.sample.interval.seconds the active sessions of each user tenant
 * (GV$OB_ACTIVE_SESSION_HISTORY) are kept as samples; a report counts a tenant's samples of a range by event,
 * session and SQL, kept as data and as an HTML page.
 */
@Slf4j
@Service
public class ObAshService {

    @Autowired
    private ObTenantRepository tenantRepository;
    @Autowired
    private SystemRootObOperatorFactory operatorFactory;
    @Autowired
    private AshSampleRepository sampleRepository;
    @Autowired
    private AshReportRepository reportRepository;
    @Autowired
    private DistributedServerManager distributedServerManager;
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * The first run also waits one interval. fixedDelay counts from the end of the previous run,
     * so slow tenants stretch the period instead of making runs overlap.
     */
    @Scheduled(initialDelayString = "${ocp.perf.ash.sample.interval.seconds:10}",
            fixedDelayString = "${ocp.perf.ash.sample.interval.seconds:10}", timeUnit = TimeUnit.SECONDS)
    public void sample() {
        // Nothing is sampled while the server manager reports read-only.
        if (distributedServerManager.isReadOnly()) {
            return;
        }
        // One timestamp serves the whole round, so all samples of a run share it, and a report
        // range takes or leaves a round as a whole.
        OffsetDateTime now = OffsetDateTime.now();
        for (ObTenantEntity tenant : tenantRepository.findAll()) {
            // Tenants whose obTenantId is 1 and tenants without a cluster are skipped.
            if (Long.valueOf(1).equals(tenant.getObTenantId()) || tenant.getObCluster() == null) {
                continue;
            }
            try {
                // Each tenant is queried through its own root operator, and all its rows are saved
                // in one saveAll.
                sampleRepository.saveAll(operatorFactory.createTenantObOperator(tenant).queryForList("SELECT "
                        + "SESSION_ID, USER_NAME, EVENT, QUERY_SQL FROM GV$OB_ACTIVE_SESSION_HISTORY").stream().map(r -> {
                            AshSampleEntity s = new AshSampleEntity();
                            s.setClusterId(tenant.getObClusterId());
                            s.setTenantId(tenant.getId());
                            s.setSampleTime(now);
                            // The session id is taken as a Number and widened to long; a null
                            // value throws here and is caught below like any other failure of that
                            // tenant.
                            s.setSessionId(((Number) r.get("SESSION_ID")).longValue());
                            s.setUserName((String) r.get("USER_NAME"));
                            s.setEvent((String) r.get("EVENT"));
                            s.setQuerySql((String) r.get("QUERY_SQL"));
                            return s;
                        }).toList());
            } catch (RuntimeException e) {
                // A failing tenant is logged at debug level and the loop moves on, so one tenant
                // cannot stop the round.
                log.debug("Active sessions of tenant {} not sampled: {}", tenant.getName(), e.getMessage());
            }
        }
    }

    @SneakyThrows(JsonProcessingException.class)
    public AshReportDescription generateReport(GenerateAshReportParam p) {
        // Equal times are rejected too, so the range is never empty.
        ExceptionUtils.illegalArgs(p.getStartTime().isBefore(p.getEndTime()), "startTime must come before endTime");
        ObTenantEntity tenant = tenantRepository.nullSafeGet(p.getTenantId());
        // A tenant of another cluster is reported as not found.
        ExceptionUtils.notFound(tenant.getObClusterId().equals(p.getClusterId()), ErrorCodes.COMMON_NOT_FOUND,
                "tenant " + p.getTenantId() + " of cluster " + p.getClusterId());
        AshReport report = analyze(new AshReport(), p.getClusterId(), p.getTenantId(), p.getStartTime(),
                p.getEndTime());
        AshReportEntity entity = new AshReportEntity();
        // Properties of the param with matching names and types are copied onto the entity.
        BeanUtils.copyProperties(p, entity);
        entity.setCreateTime(OffsetDateTime.now());
        // The counts are stored as JSON, to be read back later as AshReport, and separately as a
        // rendered page.
        entity.setData(objectMapper.writeValueAsString(report));
        // Map.of has no fixed iteration order, so the three tables may appear in any order on the
        // page.
        entity.setHtml(html(p.getName(), "ASH report of tenant " + tenant.getName(), p.getStartTime() + " to "
                + p.getEndTime() + ", " + report.getSamples() + " samples", Map.of("Top events", rows(report
                .getTopEvents()), "Top sessions", rows(report.getTopSessions()), "Top SQL", rows(report.getTopSqls()))));
        // The description is made from the saved entity, so it carries the id given on save.
        return describe(reportRepository.save(entity));
    }

    /** The samples of the cluster (of the tenant, unless null) in the range, counted by event, session and SQL. */
    public <T extends AshReportResult> T analyze(T report, Long clusterId, Long tenantId, OffsetDateTime start,
            OffsetDateTime end) {
        // Derived Between query: samples taken exactly at start or end are included.
        List<AshSampleEntity> samples = sampleRepository.findByClusterIdAndTenantIdAndSampleTimeBetween(clusterId,
                tenantId, start, end);
        report.setSamples(samples.size());
        report.setTopEvents(top(samples, AshSampleEntity::getEvent));
        // Session ids are counted as strings, so all three counts can share top.
        report.setTopSessions(top(samples, s -> String.valueOf(s.getSessionId())));
        report.setTopSqls(top(samples, AshSampleEntity::getQuerySql));
        return report;
    }

    /** An HTML page: a heading, a line, and a table of rows under each title. */
    public static String html(String title, String heading, String line, Map<String, List<List<Object>>> tables) {
        // The title, heading and each cell are HTML-escaped; the line and the table names are
        // appended as given.
        StringBuilder html = new StringBuilder("<html><head><title>").append(HtmlUtils.htmlEscape(title))
                .append("</title></head><body><h1>").append(HtmlUtils.htmlEscape(heading)).append("</h1><p>")
                .append(line).append("</p>");
        // Tables appear in the map's iteration order.
        tables.forEach((name, rows) -> {
            html.append("<h2>").append(name).append("</h2><table>");
            rows.forEach(row -> html.append("<tr>").append(row.stream().map(c -> "<td>" + HtmlUtils.htmlEscape(
                    String.valueOf(c)) + "</td>").collect(Collectors.joining())).append("</tr>"));
            html.append("</table>");
        });
        return html.append("</body></html>").toString();
    }

    private static List<List<Object>> rows(Map<String, Long> counts) {
        // Each count becomes a two-cell row, key then count; e.g. the entry A=3 gives the row [A,
        // 3].
        return counts.entrySet().stream().map(e -> List.<Object>of(e.getKey(), e.getValue())).toList();
    }

    public Page<AshReportDescription> listReports(Long clusterId, Long tenantId, Pageable pageable) {
        // A null tenant lists every report of the cluster.
        return (tenantId == null ? reportRepository.findByClusterId(clusterId, pageable) : reportRepository
                .findByClusterIdAndTenantId(clusterId, tenantId, pageable)).map(this::describe);
    }

    /** The report's HTML page. */
    public Resource getReport(Long clusterId, Long tenantId, Long reportId) {
        AshReportEntity report = get(clusterId, tenantId, reportId);
        // The anonymous subclass gives the resource a file name, e.g. ash_report_12.html for
        // report 12.
        return new ByteArrayResource(report.getHtml().getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "ash_report_" + reportId + ".html";
            }
        };
    }

    AshReportEntity get(Long clusterId, Long tenantId, Long reportId) {
        // A report of another cluster or tenant gives the same NotFound as a missing one; a null
        // tenant id matches any tenant of the cluster.
        return reportRepository.findById(reportId).filter(r -> r.getClusterId().equals(clusterId) && (tenantId == null
                || tenantId.equals(r.getTenantId()))).orElseThrow(() ->
                new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ASH report " + reportId));
    }

    private AshReportDescription describe(AshReportEntity entity) {
        return Beans.copy(entity, new AshReportDescription());
    }

    private static Map<String, Long> top(List<AshSampleEntity> samples, Function<AshSampleEntity, String> key) {
        // Groups by String.valueOf of the key, so a null event or SQL counts under "null". It then
        // sorts by count, highest first, keeps ten and returns them in that order. E.g. events A,
        // A, B give {A=2, B=1}; ties come in no fixed order.
        return samples.stream().collect(Collectors.groupingBy(s -> String.valueOf(key.apply(s)), Collectors.counting()))
                .entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(10)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }
}
