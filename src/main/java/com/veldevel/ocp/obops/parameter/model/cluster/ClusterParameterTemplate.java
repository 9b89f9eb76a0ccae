package com.veldevel.ocp.obops.parameter.model.cluster;

import com.veldevel.ocp.obops.parameter.param.ClusterParameterTemplateParam;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A saved parameter template (no id when only parsed from a file). */
@Data
@EqualsAndHashCode(callSuper = true)
public class ClusterParameterTemplate extends ClusterParameterTemplateParam {

    /**
     * Null after parseClusterParameterTemplateFile.
     */
    private Long id;
}
