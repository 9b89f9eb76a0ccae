package com.veldevel.ocp.monitor.model.dashboard;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A monitor dashboard: its panels in order, and its 0-based position in the dashboard list.
 */
@Data
public class MonitorDashboard {

    private Long id;

    private String uid;

    private String name;

    private String description;

    private Integer order;

    private List<Panel> panels;

    /**
     * One chart of a dashboard: a title and the keys of the metric items it draws.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Panel {

        private String title;

        private List<String> metrics;
    }
}
