package com.veldevel.ocp.obops.common.model;

import lombok.Data;

/**
 * Whether an operation between primary and standby may run, and why not.
 */
@Data
public class ObClusterPreCheckResult {
}
