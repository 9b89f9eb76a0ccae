/*
 * A cluster's summed capacity and assignment, with the same figures for each of its servers.
 */
package com.veldevel.ocp.obops.resource.model;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ClusterServerResourceStats extends ClusterResourceStats {

    private List<ServerResourceStats> servers;
}
