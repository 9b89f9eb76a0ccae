package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.ob.LoadType;
import com.veldevel.ocp.obops.parameter.LoadTypeParameter;

/** What a load type would change on a cluster. */
public interface ClusterLoadTypeParameterService {

    /**
     * id is a cluster id; the cluster is queried for its current values.
     */
    LoadTypeParameter listLoadTypeParameters(Long id, LoadType loadType);
}
