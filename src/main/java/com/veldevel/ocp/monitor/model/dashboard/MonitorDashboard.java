/*
 * A stored dashboard with ids, name, description, sort order and panels; each panel is a title
 * over a list of metric keys.
 */
package com.veldevel.ocp.monitor.model.dashboard;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class MonitorDashboard {

    private Long id;

    private String uid;

    private String name;

    private String description;

    private Integer order;

    private List<Panel> panels;

    /**
     * MonitorDashboardParam reuses this type, so input and output share one panel shape.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Panel {

        private String title;

        private List<String> metrics;
    }
}
