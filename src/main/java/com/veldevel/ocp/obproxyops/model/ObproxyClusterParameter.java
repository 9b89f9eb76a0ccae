package com.veldevel.ocp.obproxyops.model;

import lombok.Getter;
import lombok.Setter;

/** A parameter of a running proxy of the cluster; global when the cluster sets it on all its servers. */
@Getter
@Setter
public class ObproxyClusterParameter extends ParameterInfo {

    private boolean global;
}
