/*
 * A load-balance app as returned to callers, copied field by field from its entity.
 */
package com.veldevel.ocp.obproxyops.app.model;

import lombok.Data;

@Data
public class ObproxyLoadBalanceApp {

    private Long id;
    private Long clusterId;
    private String name;
    private String settings;
}
