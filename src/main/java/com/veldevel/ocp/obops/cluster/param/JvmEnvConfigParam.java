package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * The JVM dependency service of a cluster's servers.
 */
@Data
public class JvmEnvConfigParam {
}
