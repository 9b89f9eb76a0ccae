/*
 * Freeze flag for stopping one server; it may be null.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

@Data
public class StopObServerRequest {

    private Boolean freezeServer;
}
