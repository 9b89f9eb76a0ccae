/*
 * Result of checking a cluster before take-over: the name, ids, version and servers found, and
 * whether it passed, with the reasons.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.obops.common.model.Server;

import java.util.List;

import lombok.Data;

@Data
public class TakeOverClusterPreCheckResult {

    private String clusterName;

    private Long obClusterId;

    private String obVersion;

    private List<Server> servers;

    private boolean passed;

    private List<String> failedReasons;
}
