package com.veldevel.ocp.monitor.model.realtime;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The current values of the asked metrics for a server of a proxy cluster.
 */
@Data
@AllArgsConstructor
public class ObProxyServerMetrics {

    private Long id;
    private String ip;
    private Integer port;
    private Map<String, Double> metrics;
}
