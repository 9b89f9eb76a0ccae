/*
 * Describes one cluster parameter by name, type, data type, info, edit level and default, without
 * any server's value.
 */
package com.veldevel.ocp.obops.parameter.model.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterParameterType;

import lombok.Data;

@Data
public class ClusterParameterInfo {

    private String name;
    private ClusterParameterType parameterType;
    private String dataType;
    private String info;
    private String editLevel;
    private String defaultValue;
}
