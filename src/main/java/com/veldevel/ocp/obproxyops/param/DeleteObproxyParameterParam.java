/*
 * Holds the name of the proxy parameter to delete, with no constraints.
 */
package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

@Data
public class DeleteObproxyParameterParam {

    private String name;
}
