/*
 * Daily freeze time and compaction trigger of a cluster, set together by the constructor.
 */
package com.veldevel.ocp.obops.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ClusterCompactionSettings {

    private String majorFreezeDutyTime;

    private Integer majorCompactTrigger;
}
