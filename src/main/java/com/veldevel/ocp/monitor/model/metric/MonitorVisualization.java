/*
 * A saved chart: id, name, placement, item type, the metric keys it plots, chart type and last
 * change time.
 */
package com.veldevel.ocp.monitor.model.metric;

import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class MonitorVisualization {

    private Long id;

    private String name;

    private String location;

    private MonitorItemType type;

    /**
     * MonitorVisualizationParam requires this list to hold at least one entry.
     */
    private List<String> metrics;

    private String chartType;

    private OffsetDateTime gmtModified;
}
