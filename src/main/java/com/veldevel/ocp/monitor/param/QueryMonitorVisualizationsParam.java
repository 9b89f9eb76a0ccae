package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.core.metadb.repo.monitor.MonitorItemType;

import lombok.Builder;
import lombok.Data;

/** Placeholder, replaced at merge. */
@Data
@Builder
public class QueryMonitorVisualizationsParam {

    private String name;
    private String location;
    private MonitorItemType type;
}
