package com.veldevel.ocp.alarm.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.Data;

/**
 * A custom alarm metric: a metric expression over the collected series (as monitor metric items have).
 */
@Data
public class OcpNewAlarmMetric {

    @NotBlank
    @Pattern(regexp = "[a-z_][a-z0-9_]{0,127}")
    private String metric;

    @NotBlank
    @Size(max = 128)
    private String name;

    @Size(max = 512)
    private String description;

    @Size(max = 32)
    private String unit;

    @NotBlank
    private String appType;

    @NotBlank
    private String scope;

    @NotBlank
    @Size(max = 1024)
    private String expr;
}
