/*
 * Alarm counts for one cluster, keyed by level name, together with a total count.
 */
package com.veldevel.ocp.monitor.model.realtime;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AlarmOverview {

    private Long clusterId;
    private Map<String, Long> countByLevel;
    private long totalCount;
}
