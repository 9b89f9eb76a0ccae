/*
 * Compaction state of a cluster, with its frozen SCN, status, times and error and suspended flags,
 * built from the stored entity.
 */
package com.veldevel.ocp.obops.cluster.model;

import static com.veldevel.ocp.obops.common.Beans.copy;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ClusterCompaction {

    private Long obClusterId;

    private Long frozenScn;

    private String status;

    private LocalDateTime startTime;

    private LocalDateTime lastFinishTime;

    private Boolean error;

    private Boolean suspended;

    /**
     * Spring's BeanUtils copies properties whose names and types match; any field with no
     * counterpart stays null.
     */
    public static ClusterCompaction of(ObClusterCompactionEntity entity) {
        return copy(entity, new ClusterCompaction());
    }
}
