package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * Server parameters to check against the hosts' resources.
 */
@Data
public class ValidatePerformanceParamsParam {
}
