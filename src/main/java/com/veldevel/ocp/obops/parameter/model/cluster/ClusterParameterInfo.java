package com.veldevel.ocp.obops.parameter.model.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterParameterType;

import lombok.Data;

/** A parameter as the cluster tells it. */
@Data
public class ClusterParameterInfo {

    private String name;
    private ClusterParameterType parameterType;
    private String dataType;
    private String info;
    private String editLevel;
    private String defaultValue;
}
