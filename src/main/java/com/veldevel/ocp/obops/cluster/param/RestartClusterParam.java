/*
 * Zones to restart, and the rolling flag, which may be null.
 */
package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Data;

@Data
public class RestartClusterParam {

    private List<String> zoneNames;

    private Boolean rolling;
}
