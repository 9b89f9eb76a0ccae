/*
 * Full view of a cluster for display: identity and type, primary cluster id, status, version, meta
 * flag, description, times, tags, zone, server and tenant counts, and its zones, each with its
 * servers.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.obops.common.model.Zone;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ClusterInfo {

    private Long id;

    private String name;

    private Long obClusterId;

    private String type;

    private Long primaryClusterId;

    private ObClusterStatus status;

    private String obVersion;

    private Boolean metaCluster;

    private String description;

    private OffsetDateTime createTime;

    private OffsetDateTime updateTime;

    private List<Tag> tags;

    private Integer zoneCount;

    private Integer serverCount;

    private Integer tenantCount;

    private List<Zone> zones;
}
