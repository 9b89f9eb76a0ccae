package com.veldevel.ocp.monitor.model.metric;

import lombok.Data;

/** Placeholder, replaced at merge. */
@Data
public class MonitorVisualization {
}
