package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

/** EnableTdeParam for several tenants (ids of the platform's records). */
@Data
public class BatchEnableTdeParam {

    /**
     * At least one id is required; every listed tenant gets the same kmsInfo.
     */
    @NotEmpty
    private List<Long> tenantIds;

    private EnableTdeParam.KmsInfo kmsInfo;
}
