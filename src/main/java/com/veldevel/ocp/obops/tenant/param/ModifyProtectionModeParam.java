/*
 * Lombok holder with a single String field for the requested mode.
 */
package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** MAXIMUM_PERFORMANCE, MAXIMUM_AVAILABILITY or MAXIMUM_PROTECTION. */
@Data
public class ModifyProtectionModeParam {

    private String protectionMode;
}
