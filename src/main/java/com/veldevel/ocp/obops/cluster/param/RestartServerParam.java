/*
 * Freeze flag for a server restart; it may be null.
 */
package com.veldevel.ocp.obops.cluster.param;

import lombok.Data;

@Data
public class RestartServerParam {

    private Boolean freezeServer;
}
