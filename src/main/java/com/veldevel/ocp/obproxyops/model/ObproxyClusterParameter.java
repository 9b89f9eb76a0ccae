package com.veldevel.ocp.obproxyops.model;

import lombok.Getter;
import lombok.Setter;

/** A parameter of a running proxy of the cluster. */
@Getter
@Setter
public class ObproxyClusterParameter extends ParameterInfo {

    private boolean global;
}
