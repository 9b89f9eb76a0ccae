package com.veldevel.ocp.obops.parameter.param;

import lombok.Builder;
import lombok.Data;

/** A cluster's parameters, only read-only ones or only changed ones when set. */
@Data
@Builder
public class QueryClusterParameterParam {

    private Long clusterId;
    /**
     * True keeps only read-only parameters, false only settable ones, null both.
     */
    private Boolean readonly;
    private Boolean changed;
}
