/*
 * A stored metric item: key, display name, description, unit, expression and expression mode, then
 * dimension, item type, scope and metric type, the collect item it draws on, and its last change
 * time.
 */
package com.veldevel.ocp.monitor.model.metric;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricType;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class MonitorMetricItem {

    private Long id;
    private String metric;
    private String name;
    private String description;
    private String unit;
    private String expr;
    private MetricItemExprMode exprMode;
    private MonitorItemDimension dimension;
    private MonitorItemType type;
    private MetricScope scope;
    private MetricType metricType;
    /**
     * Refers to the collect item by name, not by id, just as CreateMetricItemParam does.
     */
    private String collectItem;
    private OffsetDateTime gmtModified;
}
