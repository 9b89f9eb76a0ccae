/*
 * Pairs a cluster id with a nullable Boolean enable flag.
 */
package com.veldevel.ocp.perf.sql.param;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ClusterCollectionSwitchParam {

    private Long clusterId;

    private Boolean enable;
}
