/*
 * Serves the metric items: a filtered page, expression templates from a collect item, an
 * expression check, the custom items that use a metric, and create, update and delete.
 * MetricExpression.seriesOf parses expressions; the check reports its IllegalArgumentException,
 * while save turns it into a refusal. The check also asks MetricStore which series exist and what
 * the expression evaluates to. Update and delete go through customItem, so only CUSTOM items
 * change there; create builds a CUSTOM, NORMAL item, and both go through save.
 */
package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorMetricItemRepository;
import com.veldevel.ocp.monitor.collect.MetricExpression;
import com.veldevel.ocp.monitor.collect.MetricStore;
import com.veldevel.ocp.monitor.model.CheckMetricItemExprResult;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;
import com.veldevel.ocp.monitor.model.metric.MonitorCollectItemDetail;
import com.veldevel.ocp.monitor.model.metric.MonitorMetricItem;
import com.veldevel.ocp.monitor.param.CreateMetricItemParam;
import com.veldevel.ocp.monitor.param.QueryMetricItemsParam;
import com.veldevel.ocp.monitor.param.UpdateMetricItemParam;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.monitor.MonitorItemSpecifications.contains;
import static com.veldevel.ocp.monitor.MonitorItemSpecifications.in;

@Service
@RequiredArgsConstructor
public class MonitorMetricItemServiceImpl implements MonitorMetricItemService {

    private final MonitorMetricItemRepository metricItemRepository;
    private final MonitorCollectItemService collectItemService;
    private final MetricStore metricStore;

    @Override
    public Page<MonitorMetricItem> queryMonitorMetricItems(QueryMetricItemsParam param, Pageable pageable) {
        // Each spec answers null when its filter is null or empty, which adds no condition. The
        // single type is wrapped in a list for in, and contains escapes backslash, % and _, so a
        // metric filter a_b matches only a literal underscore.
        Specification<MonitorMetricItemEntity> filter = Specification.allOf(contains("metric", param.getMetric()),
                in("exprMode", param.getExprModeList()), in("dimension", param.getDimensionList()),
                in("type", param.getType() == null ? null : List.of(param.getType())));
        return metricItemRepository.findAll(filter, pageable).map(this::toModel);
    }

    @Override
    public List<String> queryMonitorExprTemplates(String collectItem, CollectItemFeature feature) {
        // For a COUNTER feature, series x becomes rate(x); any other feature, null included, keeps
        // the bare series.
        return collectItemService.queryMonitorCollectItemDetails(collectItem).stream()
                .map(MonitorCollectItemDetail::getSeries)
                .map(series -> feature == CollectItemFeature.COUNTER ? "rate(" + series + ")" : series).toList();
    }

    @Override
    public CheckMetricItemExprResult checkMetricExpr(String expr) {
        CheckMetricItemExprResult result = new CheckMetricItemExprResult();
        try {
            // A parse failure returns the parser's message without setting valid, missing series
            // or a value.
            result.setSeries(List.copyOf(MetricExpression.seriesOf(expr)));
        } catch (IllegalArgumentException e) {
            result.setMessage(e.getMessage());
            return result;
        }
        result.setValid(true);
        // A parsed expression counts as valid even when some of its series have no data; those are
        // listed as missing.
        result.setMissingSeries(result.getSeries().stream().filter(series -> !metricStore.hasSeries(series))
                .toList());
        result.setValue(metricStore.evaluate(expr, Map.of()));
        return result;
    }

    @Override
    public CheckMetricItemRelationResult checkMetricItemRelations(String metric) {
        CheckMetricItemRelationResult result = new CheckMetricItemRelationResult();
        result.setMetric(metric);
        result.setExists(metricItemRepository.findByMetric(metric).isPresent());
        // Scans every CUSTOM item in memory and keeps those, other than the metric's own item,
        // whose expression names the metric as a series.
        result.setMetricItems(metricItemRepository.findAll(in("type", List.of(MonitorItemType.CUSTOM))).stream()
                .filter(item -> !item.getMetric().equals(metric)
                        && MetricExpression.seriesOf(item.getExpr()).contains(metric))
                .map(MonitorMetricItemEntity::getMetric).toList());
        return result;
    }

    @Override
    public MonitorMetricItem createMetricItem(CreateMetricItemParam param) {
        String metric = param.getMetric();
        illegalArgs(metric != null && !metric.isBlank(), "metric is empty");
        // Keys must be unique among all items, system ones included.
        illegalArgs(metricItemRepository.findByMetric(metric).isEmpty(), "metric item " + metric + " exists");
        MonitorMetricItemEntity item = new MonitorMetricItemEntity();
        // save copies the param afterwards, so these two values hold only where the param has no
        // property of the same name.
        item.setType(MonitorItemType.CUSTOM);
        item.setMetricType(MetricType.NORMAL);
        return save(item, param);
    }

    @Override
    public MonitorMetricItem updateMetricItem(UpdateMetricItemParam param) {
        // The item is found by the param's metric key, so the key cannot be renamed here.
        return save(customItem(param.getMetric()), param);
    }

    @Override
    public void deleteByMetric(String metric) {
        metricItemRepository.delete(customItem(metric));
    }

    /** The metric item, refused unless it is a custom one. */
    private MonitorMetricItemEntity customItem(String metric) {
        MonitorMetricItemEntity item = metricItemRepository.findByMetric(metric)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "metric item " + metric));
        // A missing key is a NotFoundException; an existing non-CUSTOM item is refused as an
        // illegal argument.
        illegalArgs(item.getType() == MonitorItemType.CUSTOM, "system metric item " + metric);
        return item;
    }

    /** Saves the item with the param's fields once its expression parses. */
    private MonitorMetricItem save(MonitorMetricItemEntity item, CreateMetricItemParam param) {
        try {
            // A null expression is parsed as an empty string, so the parser decides rather than a
            // NullPointerException.
            MetricExpression.seriesOf(Objects.toString(param.getExpr(), ""));
        } catch (IllegalArgumentException e) {
            // Always throws, passing on the parse error's message as an illegal argument.
            illegalArgs(false, e.getMessage());
        }
        // Every property the param and entity share by name is copied, null values included.
        BeanUtils.copyProperties(param, item);
        item.setGmtModified(OffsetDateTime.now());
        return toModel(metricItemRepository.save(item));
    }

    private MonitorMetricItem toModel(MonitorMetricItemEntity entity) {
        MonitorMetricItem item = new MonitorMetricItem();
        BeanUtils.copyProperties(entity, item);
        return item;
    }
}
