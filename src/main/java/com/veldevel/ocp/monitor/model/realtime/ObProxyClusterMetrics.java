/*
 * A proxy cluster's id and name, with a map of named metric values.
 */
package com.veldevel.ocp.monitor.model.realtime;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ObProxyClusterMetrics {

    private Long id;
    private String name;
    private Map<String, Double> metrics;
}
