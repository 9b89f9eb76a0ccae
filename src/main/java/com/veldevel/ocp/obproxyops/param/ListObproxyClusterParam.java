package com.veldevel.ocp.obproxyops.param;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/** Filters of the proxy cluster list; a null filter takes all. */
@Data
@Builder
public class ListObproxyClusterParam {

    private String name;

    private List<ObproxyClusterStatus> statusList;

    private List<Long> tagIdList;

    /**
     * A Boolean rather than a boolean, so it can be left null and take all clusters.
     */
    private Boolean withRemote;
}
