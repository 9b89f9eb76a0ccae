/*
 * Input for a new metric, checked by Bean Validation before use.
 */
package com.veldevel.ocp.alarm.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class OcpNewAlarmMetric {

    @NotBlank
    @Pattern(regexp = "[a-z_][a-z0-9_]{0,127}")
    private String metric;

    @NotBlank
    private String name;

    private String description;

    private String unit;

    @NotNull
    @Pattern(regexp = "OB|OMS|OBR|OMB|OHD|ODP")
    private String appType;

    @NotNull
    @Pattern(regexp = "ObCluster|ObTenant|AppCluster|Service|Host")
    private String scope;

    @NotBlank
    private String expr;
}
