/*
 * Holds a load balancer's optional name, its required factory name and its required, non-null
 * config map.
 */
package com.veldevel.ocp.obproxyops.lb.param;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Data;

/** A load balancer: factoryName OBLB or SLB. */
@Data
public class LBServiceConfigParam {

    private String name;
    @NotBlank
    private String factoryName;
    @NotNull
    private Map<String, Object> config;
}
