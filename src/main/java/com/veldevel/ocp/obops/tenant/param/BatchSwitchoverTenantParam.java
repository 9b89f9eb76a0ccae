package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/** Switchovers to run together. */
@Data
public class BatchSwitchoverTenantParam {

    @Valid
    @NotEmpty
    private List<SwitchoverObTenantParam> tenantParamList;
}
