package com.veldevel.ocp.obops.tenant.model;

import java.util.List;

import lombok.Data;

/** A check before an operation on a tenant: passed, or the reasons not. */
@Data
public class ObTenantPreCheckResult {

    private Long tenantId;

    private String tenantName;

    private boolean passed;

    /**
     * Why the check did not pass, when passed is false.
     */
    private List<String> failedReasons;
}
