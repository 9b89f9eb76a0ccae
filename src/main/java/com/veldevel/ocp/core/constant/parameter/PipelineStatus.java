/*
 * Whether a collection pipeline is enabled or disabled.
 */
package com.veldevel.ocp.core.constant.parameter;

public enum PipelineStatus {
    ENABLED,
    DISABLED
}
