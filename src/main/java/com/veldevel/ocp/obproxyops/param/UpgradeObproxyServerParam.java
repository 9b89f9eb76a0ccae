package com.veldevel.ocp.obproxyops.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Proxy servers to upgrade to the package named (as obproxy-4.2.1). */
@Data
@EqualsAndHashCode(callSuper = true)
public class UpgradeObproxyServerParam extends ObproxyServersParam {

    /**
     * Unlike UpgradeObproxyParam, neither field here carries a constraint.
     */
    private String shortRpmName;

    private String packageOperatingSystem;
}
