package com.veldevel.ocp.obproxyops.lb.param;

import java.util.Map;

import lombok.Data;

/** An instance at the load balancer lbServiceId. */
@Data
public class LBInstanceConfigParam {

    /**
     * Must name an existing load balancer service.
     */
    private Long lbServiceId;
    private String name;
    private Map<String, Object> config;
}
