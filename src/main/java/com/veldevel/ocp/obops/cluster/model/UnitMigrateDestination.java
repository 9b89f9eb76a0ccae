/*
 * For one unit, the servers listed as places it can move to.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.obops.resource.model.ClusterUnitViewOfUnit;

import java.util.List;

import lombok.Data;

@Data
public class UnitMigrateDestination {

    private Long obUnitId;

    private List<ClusterUnitViewOfUnit> servers;
}
