package com.veldevel.ocp.obops.cluster.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Starts a stopped cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartClusterRequest {

    private String clientToken;
}
