/*
 * A unit by id, with its server's IP, its zone name and a map of named metric values.
 */
package com.veldevel.ocp.monitor.model.realtime;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class UnitMetrics {

    private Long id;
    private String serverIp;
    private String zoneName;
    private Map<String, Double> metrics;
}
