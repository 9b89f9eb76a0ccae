/*
 * Carries a dashboard's name, description and panels, reusing MonitorDashboard's Panel type.
 */
package com.veldevel.ocp.monitor.param;

import com.veldevel.ocp.monitor.model.dashboard.MonitorDashboard.Panel;

import java.util.List;

import lombok.Data;

@Data
public class MonitorDashboardParam {

    private String name;

    private String description;

    private List<Panel> panels;
}
