package com.veldevel.ocp.obops.tenant.model;

import java.util.List;

import lombok.Data;

/** A check before a primary tenant and its standby swap roles: passed, or the reasons not. */
@Data
public class SwitchoverPreCheckResult {

    private Long primaryTenantId;

    private Long standbyTenantId;

    private boolean passed;

    private List<String> failedReasons;
}
