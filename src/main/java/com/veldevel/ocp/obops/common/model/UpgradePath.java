package com.veldevel.ocp.obops.common.model;

import lombok.Data;

/**
 * The versions a cluster goes through to reach a version, and the packages.
 */
@Data
public class UpgradePath {
}
