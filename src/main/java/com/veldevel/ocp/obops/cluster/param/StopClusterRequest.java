/*
 * Freeze flag and client token for stopping a cluster; the flag may be null.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StopClusterRequest {

    private Boolean freezeServer;

    private String clientToken;
}
