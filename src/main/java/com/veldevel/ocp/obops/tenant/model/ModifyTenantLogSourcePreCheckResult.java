package com.veldevel.ocp.obops.tenant.model;

import java.util.List;

import lombok.Data;

/** A check before a standby tenant follows another source: passed, or the reasons not. */
@Data
public class ModifyTenantLogSourcePreCheckResult {

    private Long tenantId;

    private String tenantName;

    private boolean passed;

    private List<String> failedReasons;
}
