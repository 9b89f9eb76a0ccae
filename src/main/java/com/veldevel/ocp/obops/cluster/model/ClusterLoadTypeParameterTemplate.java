/*
 * Parameter names and values that go with one load type, given together at construction.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.LoadType;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ClusterLoadTypeParameterTemplate {

    private LoadType loadType;
    private Map<String, String> parameters;
}
