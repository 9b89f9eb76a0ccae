package com.veldevel.ocp.core.model.obproxy;

import java.util.Map;

import lombok.Data;

/** An instance at a load balancer in front of a proxy cluster, with the proxies as its backends. */
@Data
public class LBInstance {

    private Long id;
    private Long clusterId;
    private Long lbServiceId;
    private String name;
    private String lbInstanceId;
    private Map<String, Object> config;
}
