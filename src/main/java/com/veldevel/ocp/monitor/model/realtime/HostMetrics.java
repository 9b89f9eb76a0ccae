/*
 * A host's id, IP and status, set by the constructor, with a map of named metric values.
 */
package com.veldevel.ocp.monitor.model.realtime;

import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class HostMetrics {

    private Long id;
    private String ip;
    private HostStatus status;
    private Map<String, Double> metrics;
}
