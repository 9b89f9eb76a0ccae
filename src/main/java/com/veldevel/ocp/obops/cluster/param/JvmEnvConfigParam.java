/*
 * JVM settings: a port from 1025 to 65535, and memory as digits followed by M or G, such as 512M,
 * defaulting to 1G.
 */
package com.veldevel.ocp.obops.cluster.param;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

@Data
public class JvmEnvConfigParam {

    @Min(1025)
    @Max(65535)
    private Integer port;

    @Pattern(regexp = "\\d+[MG]")
    private String memorySize = "1G";
}
