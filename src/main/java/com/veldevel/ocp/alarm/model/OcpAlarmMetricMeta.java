/*
 * A metric description made through a builder; unlike AlarmMetricEntity it has a builtIn flag and
 * no id.
 */
package com.veldevel.ocp.alarm.model;

import lombok.Builder;
import lombok.Data;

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
