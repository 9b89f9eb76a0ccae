package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.model.dashboard.MonitorDashboard.Panel;

import java.util.List;

import lombok.Data;

/**
 * A dashboard as created or updated (and as the program's own export file holds it).
 */
@Data
public class MonitorDashboardParam {

    private String name;

    private String description;

    private List<Panel> panels;
}
