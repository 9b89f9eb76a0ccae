package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.obops.common.model.Zone;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * A managed cluster as the API shows it; zones (with their servers) are filled only where the view asks for them.
 */
@Data
public class ClusterInfo {

    private Long id;

    private String name;

    private Long obClusterId;

    /** PRIMARY or STANDBY. */
    private String type;

    private Long primaryClusterId;

    private ObClusterStatus status;

    private String obVersion;

    private Boolean metaCluster;

    private String description;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;

    private List<Zone> zones;
}
