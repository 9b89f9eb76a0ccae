/*
 * Declares the operations on a cluster's parameters: definitions per edition and version, current
 * and startup values, batch updates, and a paged history of recorded changes.
 */
package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterParameterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObEdition;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameter;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterChange;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterInfo;
import com.veldevel.ocp.obops.parameter.param.QueryClusterParameterParam;
import com.veldevel.ocp.obops.parameter.param.SetClusterParameterParam;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ClusterParameterService {

    /**
     * Definitions taken from one matching running cluster and filtered by name and type.
     */
    List<ClusterParameterInfo> listClusterParameterInfo(String name, List<ClusterParameterType> parameterTypes,
            ObEdition edition, String version);

    List<ClusterParameter> listParameters(QueryClusterParameterParam param);

    /**
     * Values as the hosts' agents hold them, not as the running servers report them.
     */
    List<ClusterParameter> listStartupParameters(Long clusterId);

    /**
     * In the implementation every item is checked before any is set.
     */
    void batchUpdateParameters(Long clusterId, List<SetClusterParameterParam> params);

    /**
     * Pages through the changes that batchUpdateParameters records.
     */
    Page<ClusterParameterChange> findParameterChanges(Long clusterId, OffsetDateTime startTime,
            OffsetDateTime endTime, String name, String operator, Pageable pageable);
}
