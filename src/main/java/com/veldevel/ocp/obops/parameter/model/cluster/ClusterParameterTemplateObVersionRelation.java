/*
 * Pairs a version string with the stored templates listed for it.
 */
package com.veldevel.ocp.obops.parameter.model.cluster;

import java.util.List;

import lombok.Data;

@Data
public class ClusterParameterTemplateObVersionRelation {

    private String obVersion;
    private List<ClusterParameterTemplate> templates;
}
