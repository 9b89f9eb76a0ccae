/*
 * Input for defining a metric item: its key, name, description, unit, expression and expression
 * mode, dimension and scope, and the collect item it uses, given by name. UpdateMetricItemParam
 * inherits every field.
 */
package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricScope;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;

import lombok.Data;

@Data
public class CreateMetricItemParam {

    private String metric;
    private String name;
    private String description;
    private String unit;
    private String expr;
    private MetricItemExprMode exprMode;
    private MonitorItemDimension dimension;
    private MetricScope scope;
    private String collectItem;
}
