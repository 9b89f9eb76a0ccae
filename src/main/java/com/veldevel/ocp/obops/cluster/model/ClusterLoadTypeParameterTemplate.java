package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.LoadType;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/** The parameter values (name to value) a load type sets on a cluster. */
@Data
@AllArgsConstructor
public class ClusterLoadTypeParameterTemplate {

    private LoadType loadType;
    private Map<String, String> parameters;
}
