package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.metadb.repo.monitor.CollectItemFeature;
import com.veldevel.ocp.monitor.model.CheckMetricItemExprResult;
import com.veldevel.ocp.monitor.model.CheckMetricItemRelationResult;
import com.veldevel.ocp.monitor.model.metric.MonitorMetricItem;
import com.veldevel.ocp.monitor.param.CreateMetricItemParam;
import com.veldevel.ocp.monitor.param.QueryMetricItemsParam;
import com.veldevel.ocp.monitor.param.UpdateMetricItemParam;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** The metric items; users add, change and remove CUSTOM ones. */
public interface MonitorMetricItemService {

    Page<MonitorMetricItem> queryMonitorMetricItems(QueryMetricItemsParam param, Pageable pageable);

    /** An expression per series of the collect item: the series for a gauge, its rate for a counter. */
    List<String> queryMonitorExprTemplates(String collectItem, CollectItemFeature feature);

    CheckMetricItemExprResult checkMetricExpr(String expr);

    /**
     * Whether the metric item exists, and which other CUSTOM items name the metric as a series in
     * their expressions.
     */
    CheckMetricItemRelationResult checkMetricItemRelations(String metric);

    MonitorMetricItem createMetricItem(CreateMetricItemParam param);

    MonitorMetricItem updateMetricItem(UpdateMetricItemParam param);

    /**
     * Only CUSTOM items can be deleted; a system item is refused, and an unknown metric is not
     * found.
     */
    void deleteByMetric(String metric);
}
