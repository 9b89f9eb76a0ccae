package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

/**
 * The JVM dependency service of a cluster's servers: the port it listens on and its heap size ("512M", "2G").
 * Starting or changing it needs the port; disabling it needs neither.
 */
@Data
public class JvmEnvConfigParam {

    @Min(1025)
    @Max(65535)
    private Integer port;

    @Pattern(regexp = "\\d+[MG]")
    private String memorySize = "1G";
}
