/*
 * Filter for saved charts by name, location and item type, made with the builder.
 */
package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryMonitorVisualizationsParam {

    private String name;

    private String location;

    private MonitorItemType type;
}
