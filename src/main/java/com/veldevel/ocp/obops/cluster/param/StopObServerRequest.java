package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

/**
 * Stops a server, after a major freeze when freezeServer.
 */
@Data
public class StopObServerRequest {

    private Boolean freezeServer;
}
