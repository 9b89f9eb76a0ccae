package com.veldevel.ocp.obops.cluster.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stops a cluster, after a major freeze when freezeServer.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StopClusterRequest {

    private Boolean freezeServer;

    private String clientToken;
}
