/*
 * Serves the metadata that the alarm editors offer. Metric metas merge the built-in monitor metric
 * items with custom alarm metrics from the metadb, then filter them in memory by app type, scope
 * and name. Template variables and log alarm levels come from a classpath JSON file that is read
 * lazily under a lock and cached in a field. Creating a custom metric needs a name unused in both
 * tables and an expression that MetricExpression can parse.
 */
package com.veldevel.ocp.alarm.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.alarm.metadb.repo.AlarmMetricEntity;
import com.veldevel.ocp.alarm.metadb.repo.AlarmMetricRepository;
import com.veldevel.ocp.alarm.model.LogAlarmLevel;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMeta;
import com.veldevel.ocp.alarm.model.OcpAlarmMetricMetas;
import com.veldevel.ocp.alarm.model.OcpNewAlarmMetric;
import com.veldevel.ocp.alarm.model.OcpTemplateVariableMeta;
import com.veldevel.ocp.alarm.model.OcpTemplateVariableMetas;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.collect.MetricExpression;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class OcpAlarmMetaServiceImpl implements OcpAlarmMetaService {

    /** The alarm scope of each monitor metric scope. */
    private static final Map<MetricScope, String> SCOPE_OF = Map.of(MetricScope.HOST, "Host", MetricScope.CLUSTER,
            "ObCluster", MetricScope.SERVER, "ObCluster", MetricScope.TENANT, "ObTenant", MetricScope.UNIT,
            "ObTenant", MetricScope.PLATFORM, "Service");

    private final MonitorMetricItemRepository metricItemRepository;

    private final AlarmMetricRepository alarmMetricRepository;

    private final ObjectMapper objectMapper;

    /** The content of alarm/alarm-meta.json. */
    private record Metas(List<OcpTemplateVariableMeta> templateVariables, List<LogAlarmLevel> logLevels) {}

    /**
     * Null until the first metas() call and set only there, under its lock; it is never reset.
     */
    private Metas metas;

    @Override
    public OcpAlarmMetricMeta createAlarmMetric(OcpNewAlarmMetric metric) {
        // The name must be new among both custom metrics and built-in monitor items.
        ExceptionUtils.illegalArgs(!alarmMetricRepository.existsByMetric(metric.getMetric())
                && metricItemRepository.findByMetric(metric.getMetric()).isEmpty(), "metric exists: "
                + metric.getMetric());
        try {
            // Parsed only to validate the expression; the result is discarded.
            MetricExpression.seriesOf(metric.getExpr());
        } catch (IllegalArgumentException e) {
            // Reports the parser's message as an illegal argument, prefixed with "expr:".
            ExceptionUtils.illegalArgs(false, "expr: " + e.getMessage());
        }
        AlarmMetricEntity entity = new AlarmMetricEntity();
        // Copies like-named fields; the id comes from the save.
        BeanUtils.copyProperties(metric, entity);
        return toMeta(alarmMetricRepository.save(entity));
    }

    @Override
    public OcpAlarmMetricMetas fetchAlarmMetricsMetas(String appType, String scope, String metricName,
            boolean includeCustom) {
        // Built-in items, each given app type OB by toMeta.
        Stream<OcpAlarmMetricMeta> metrics = metricItemRepository.findAll().stream().map(this::toMeta);
        if (includeCustom) {
            // Custom metrics follow the built-in ones in the list.
            metrics = Stream.concat(metrics, alarmMetricRepository.findAll().stream().map(this::toMeta));
        }
        // A null parameter skips its filter. appType and scope are exact, case-sensitive matches
        // on the alarm scope names, so scope ObTenant takes built-in TENANT and UNIT metrics.
        // metricName is matched as a case-insensitive substring.
        return new OcpAlarmMetricMetas(metrics.filter(m -> appType == null || appType.equals(m.getAppType()))
                .filter(m -> scope == null || scope.equals(m.getScope()))
                .filter(m -> metricName == null || StringUtils.containsIgnoreCase(m.getMetric(), metricName))
                .toList());
    }

    @Override
    public OcpTemplateVariableMetas fetchAlarmTemplateVariableMetas(String category) {
        // A null category returns every variable.
        return new OcpTemplateVariableMetas(metas().templateVariables().stream()
                .filter(v -> category == null || category.equals(v.getCategory())).toList());
    }

    @Override
    public List<LogAlarmLevel> getLogAlarmLevels() {
        // Returns the same cached list on every call.
        return metas().logLevels();
    }

    /**
     * synchronized so that concurrent first calls read the file only once; a read failure leaves
     * metas null, so the next call tries again.
     */
    private synchronized Metas metas() {
        if (metas == null) {
            try (InputStream in = new ClassPathResource("alarm/alarm-meta.json").getInputStream()) {
                // Jackson fills the record components from the JSON fields templateVariables and
                // logLevels.
                metas = objectMapper.readValue(in, Metas.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return metas;
    }

    private OcpAlarmMetricMeta toMeta(MonitorMetricItemEntity item) {
        // Built-in items are always app type OB and marked built-in; scope is translated through
        // SCOPE_OF, and a scope missing from it gives null.
        OcpAlarmMetricMeta meta = OcpAlarmMetricMeta.builder().appType("OB").builtIn(true)
                .scope(item.getScope() == null ? null : SCOPE_OF.get(item.getScope())).build();
        // scope is skipped so the copy keeps the translated string set above.
        BeanUtils.copyProperties(item, meta, "scope");
        return meta;
    }

    private OcpAlarmMetricMeta toMeta(AlarmMetricEntity metric) {
        OcpAlarmMetricMeta meta = OcpAlarmMetricMeta.builder().build();
        // Unlike built-ins, no field is fixed here; everything comes from the entity's like-named
        // properties.
        BeanUtils.copyProperties(metric, meta);
        return meta;
    }
}
