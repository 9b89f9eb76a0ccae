package com.veldevel.ocp.monitor.param;

import lombok.Data;

/** Placeholder, replaced at merge. */
@Data
public class MonitorVisualizationParam {
}
