package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.constant.ob.LoadType;

/**
 * Parameter templates of clusters.
 */
public interface ClusterParameterTemplateService {

    void updateLoadType(Long id, LoadType loadType);
}
