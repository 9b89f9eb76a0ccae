package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;

/**
 * The licence of a cluster.
 */
@Data
public class ObLicenseInfo {
}
