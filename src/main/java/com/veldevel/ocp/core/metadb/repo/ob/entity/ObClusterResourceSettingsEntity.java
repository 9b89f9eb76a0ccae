/*
 * Usage thresholds for one cluster, keyed by the cluster id itself; a new instance starts at 80
 * for CPU, memory and disk.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "ob_cluster_resource_settings")
public class ObClusterResourceSettingsEntity {

    @Id
    private Long obClusterId;

    private Integer cpuUsageThreshold = 80;

    private Integer memoryUsageThreshold = 80;

    private Integer diskUsageThreshold = 80;
}
