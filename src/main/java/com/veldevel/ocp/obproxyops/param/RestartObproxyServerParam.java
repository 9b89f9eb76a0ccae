package com.veldevel.ocp.obproxyops.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** Proxy servers to restart; a hot restart keeps the configuration they run with. */
@Data
@EqualsAndHashCode(callSuper = true)
public class RestartObproxyServerParam extends ObproxyServersParam {

    /**
     * A primitive, so when absent it is false and the restart is not hot.
     */
    private boolean hotRestart;
}
