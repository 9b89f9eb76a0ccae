package com.veldevel.ocp.perf.ash;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.perf.ash.entity.monitordb.AshReportEntity;
import com.veldevel.ocp.perf.ash.entity.monitordb.AshSampleEntity;
import com.veldevel.ocp.perf.ash.model.AshReport;
import com.veldevel.ocp.perf.ash.model.AshReportDescription;
import com.veldevel.ocp.perf.ash.monitordb.repository.AshReportRepository;
import com.veldevel.ocp.perf.ash.monitordb.repository.AshSampleRepository;
import com.veldevel.ocp.perf.ash.param.GenerateAshReportParam;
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

    @Scheduled(initialDelayString = "${ocp.perf.ash.sample.interval.seconds:10}",
            fixedDelayString = "${ocp.perf.ash.sample.interval.seconds:10}", timeUnit = TimeUnit.SECONDS)
    public void sample() {
        if (distributedServerManager.isReadOnly()) {
            return;
        }
        OffsetDateTime now = OffsetDateTime.now();
        for (ObTenantEntity tenant : tenantRepository.findAll()) {
            if (Long.valueOf(1).equals(tenant.getObTenantId()) || tenant.getObCluster() == null) {
                continue;
            }
            try {
                sampleRepository.saveAll(operatorFactory.createTenantObOperator(tenant).queryForList("SELECT "
                        + "SESSION_ID, USER_NAME, EVENT, QUERY_SQL FROM GV$OB_ACTIVE_SESSION_HISTORY").stream().map(r -> {
                            AshSampleEntity s = new AshSampleEntity();
                            s.setClusterId(tenant.getObClusterId());
                            s.setTenantId(tenant.getId());
                            s.setSampleTime(now);
                            s.setSessionId(((Number) r.get("SESSION_ID")).longValue());
                            s.setUserName((String) r.get("USER_NAME"));
                            s.setEvent((String) r.get("EVENT"));
                            s.setQuerySql((String) r.get("QUERY_SQL"));
                            return s;
                        }).toList());
            } catch (RuntimeException e) {
                log.debug("Active sessions of tenant {} not sampled: {}", tenant.getName(), e.getMessage());
            }
        }
    }

    @SneakyThrows(JsonProcessingException.class)
    public AshReportDescription generateReport(GenerateAshReportParam p) {
        ExceptionUtils.illegalArgs(p.getStartTime().isBefore(p.getEndTime()), "startTime must come before endTime");
        ObTenantEntity tenant = tenantRepository.nullSafeGet(p.getTenantId());
        ExceptionUtils.notFound(tenant.getObClusterId().equals(p.getClusterId()), ErrorCodes.COMMON_NOT_FOUND,
                "tenant " + p.getTenantId() + " of cluster " + p.getClusterId());
        List<AshSampleEntity> samples = sampleRepository.findByClusterIdAndTenantIdAndSampleTimeBetween(
                p.getClusterId(), p.getTenantId(), p.getStartTime(), p.getEndTime());
        AshReport report = new AshReport();
        report.setSamples(samples.size());
        report.setTopEvents(top(samples, AshSampleEntity::getEvent));
        report.setTopSessions(top(samples, s -> String.valueOf(s.getSessionId())));
        report.setTopSqls(top(samples, AshSampleEntity::getQuerySql));
        AshReportEntity entity = new AshReportEntity();
        BeanUtils.copyProperties(p, entity);
        entity.setCreateTime(OffsetDateTime.now());
        entity.setData(objectMapper.writeValueAsString(report));
        StringBuilder html = new StringBuilder("<html><head><title>").append(HtmlUtils.htmlEscape(p.getName()))
                .append("</title></head><body><h1>ASH report of tenant ").append(HtmlUtils.htmlEscape(
                        tenant.getName())).append("</h1><p>").append(p.getStartTime()).append(" to ")
                .append(p.getEndTime()).append(", ").append(samples.size()).append(" samples</p>");
        Map<String, Map<String, Long>> tables = Map.of("Top events", report.getTopEvents(), "Top sessions",
                report.getTopSessions(), "Top SQL", report.getTopSqls());
        tables.forEach((title, rows) -> {
            html.append("<h2>").append(title).append("</h2><table>");
            rows.forEach((k, v) -> html.append("<tr><td>").append(HtmlUtils.htmlEscape(k)).append("</td><td>")
                    .append(v).append("</td></tr>"));
            html.append("</table>");
        });
        entity.setHtml(html.append("</body></html>").toString());
        return describe(reportRepository.save(entity));
    }

    public Page<AshReportDescription> listReports(Long clusterId, Long tenantId, Pageable pageable) {
        return (tenantId == null ? reportRepository.findByClusterId(clusterId, pageable) : reportRepository
                .findByClusterIdAndTenantId(clusterId, tenantId, pageable)).map(this::describe);
    }

    /** The report's HTML page. */
    public Resource getReport(Long clusterId, Long reportId) {
        AshReportEntity report = get(clusterId, reportId);
        return new ByteArrayResource(report.getHtml().getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "ash_report_" + reportId + ".html";
            }
        };
    }

    AshReportEntity get(Long clusterId, Long reportId) {
        return reportRepository.findById(reportId).filter(r -> r.getClusterId().equals(clusterId)).orElseThrow(() ->
                new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ASH report " + reportId));
    }

    private AshReportDescription describe(AshReportEntity entity) {
        AshReportDescription description = new AshReportDescription();
        BeanUtils.copyProperties(entity, description);
        return description;
    }

    private static Map<String, Long> top(List<AshSampleEntity> samples, Function<AshSampleEntity, String> key) {
        return samples.stream().collect(Collectors.groupingBy(s -> String.valueOf(key.apply(s)), Collectors.counting()))
                .entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(10)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }
}
