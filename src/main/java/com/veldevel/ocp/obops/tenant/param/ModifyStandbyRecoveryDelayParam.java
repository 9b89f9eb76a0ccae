package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/** Seconds a standby holds the primary's changes back. */
@Data
public class ModifyStandbyRecoveryDelayParam {

    /**
     * For example, 3600 holds the primary's changes back for one hour.
     */
    private Long recoveryDelay;
}
