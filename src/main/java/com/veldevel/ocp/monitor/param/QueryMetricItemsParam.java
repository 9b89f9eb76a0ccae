/*
 * Filter for listing metric items by metric key, accepted expression modes and dimensions, and a
 * single item type. Any field the builder leaves unset is null.
 */
package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricItemExprMode;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemDimension;
import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryMetricItemsParam {

    private String metric;
    private List<MetricItemExprMode> exprModeList;
    private List<MonitorItemDimension> dimensionList;
    private MonitorItemType type;
}
