package com.veldevel.ocp.alarm.model;

import lombok.Builder;
import lombok.Data;

/**
 * A metric alarm rules can watch: the platform's monitor metrics (built in) and the custom alarm metrics.
 */
@Data
@Builder
public class OcpAlarmMetricMeta {

    private String metric;

    private String name;

    private String description;

    private String unit;

    private String appType;

    private String scope;

    private String expr;

    private boolean builtIn;
}
