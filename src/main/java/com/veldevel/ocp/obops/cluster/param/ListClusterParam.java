/*
 * Filters for listing clusters: a name fragment, statuses, a remote option and tag ids; builder
 * fields left unset stay null.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.obops.cluster.model.WithRemote;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ListClusterParam {

    private String nameLike;

    private List<ObClusterStatus> statuses;

    private WithRemote withRemote;

    private List<Long> tagIdList;
}
