package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Data;

/**
 * How to restart a cluster: the zones (all when empty), and whether one zone at a time.
 */
@Data
public class RestartClusterParam {

    private List<String> zoneNames;

    private Boolean rolling;
}
