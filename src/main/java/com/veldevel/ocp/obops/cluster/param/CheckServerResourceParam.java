package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * The hosts and server resources to check.
 */
@Data
public class CheckServerResourceParam {
}
