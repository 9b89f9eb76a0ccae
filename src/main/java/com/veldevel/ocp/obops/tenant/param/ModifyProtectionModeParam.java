package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** A primary tenant's protection mode: MAXIMUM_PERFORMANCE, MAXIMUM_AVAILABILITY or MAXIMUM_PROTECTION. */
@Data
public class ModifyProtectionModeParam {

    private String protectionMode;
}
