/*
 * One server's id, IP, port, zone name and status, set by the constructor, with a map of named
 * metric values.
 */
package com.veldevel.ocp.monitor.model.realtime;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ObServerMetrics {

    private Long id;
    private String ip;
    private Integer port;
    private String zoneName;
    private ObServerStatus status;
    private Map<String, Double> metrics;
}
