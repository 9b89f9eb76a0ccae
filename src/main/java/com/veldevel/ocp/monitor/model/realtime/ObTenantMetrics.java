/*
 * A tenant's id, name and status, set by the constructor, with a map of named metric values.
 */
package com.veldevel.ocp.monitor.model.realtime;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ObTenantMetrics {

    private Long id;
    private String name;
    private TenantStatus status;
    private Map<String, Double> metrics;
}
