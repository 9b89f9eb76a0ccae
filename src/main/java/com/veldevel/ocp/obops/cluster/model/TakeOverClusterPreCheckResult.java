package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;

/**
 * What a take-over would find: the cluster and its servers.
 */
@Data
public class TakeOverClusterPreCheckResult {
}
