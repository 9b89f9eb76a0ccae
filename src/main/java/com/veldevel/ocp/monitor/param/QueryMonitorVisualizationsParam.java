package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import lombok.Builder;
import lombok.Data;

/**
 * Chart filters: name contains, location and type equal; each left out when null.
 */
@Data
@Builder
public class QueryMonitorVisualizationsParam {

    private String name;

    private String location;

    private MonitorItemType type;
}
