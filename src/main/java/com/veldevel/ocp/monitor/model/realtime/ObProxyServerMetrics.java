/*
 * One proxy server, identified by id, IP and port, with a map of named metric values.
 */
package com.veldevel.ocp.monitor.model.realtime;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ObProxyServerMetrics {

    private Long id;
    private String ip;
    private Integer port;
    private Map<String, Double> metrics;
}
