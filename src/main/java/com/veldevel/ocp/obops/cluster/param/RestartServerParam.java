package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * Restarts a server, after a major freeze when freezeServer.
 */
@Data
public class RestartServerParam {

    private Boolean freezeServer;
}
