package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;

import java.time.LocalDateTime;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class ClusterCompaction {

    private Long obClusterId;

    private Long frozenScn;

    private String status;

    private LocalDateTime startTime;

    private LocalDateTime lastFinishTime;

    private Boolean error;

    private Boolean suspended;

    public static ClusterCompaction of(ObClusterCompactionEntity entity) {
        ClusterCompaction compaction = new ClusterCompaction();
        BeanUtils.copyProperties(entity, compaction);
        return compaction;
    }
}
