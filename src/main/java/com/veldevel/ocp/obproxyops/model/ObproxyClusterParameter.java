/*
 * A proxy parameter as ParameterInfo holds it, plus a global flag.
 */
package com.veldevel.ocp.obproxyops.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ObproxyClusterParameter extends ParameterInfo {

    private boolean global;
}
