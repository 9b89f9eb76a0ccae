package com.veldevel.ocp.obops.diag.model;

import lombok.Data;

/**
 * Whether the platform can sign in to each tenant of a cluster.
 */
@Data
public class ClusterConnectResult {
}
