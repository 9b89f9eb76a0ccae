package com.veldevel.ocp.obops.tenant.param;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** Seconds a standby holds the primary's changes back. */
@Data
public class ModifyStandbyRecoveryDelayParam {

    @NotNull
    @Min(0)
    private Long recoveryDelay;
}
