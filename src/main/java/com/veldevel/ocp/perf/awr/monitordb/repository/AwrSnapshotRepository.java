/*
 * Spring Data JPA repository of snapshots; range fetches a start and an end snapshot by id and
 * requires both to belong to the given cluster before returning them.
 */
package com.veldevel.ocp.perf.awr.monitordb.repository;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.perf.awr.entity.AwrSnapshotEntity;

import java.util.List;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AwrSnapshotRepository extends JpaRepository<AwrSnapshotEntity, Long> {

    /**
     * Derived query: the cluster's snapshots with id above the given one, ascending by id.
     */
    List<AwrSnapshotEntity> findByClusterIdAndIdGreaterThanOrderById(Long clusterId, Long id);

    /** The start and end snapshots, both of the cluster. */
    default List<AwrSnapshotEntity> range(Long clusterId, Long startId, Long endId) {
        // Start first, end second; a missing id throws NotFoundException naming it, and a missing
        // start stops the stream before the end is looked up. Equal ids return the same snapshot
        // twice.
        List<AwrSnapshotEntity> range = Stream.of(startId, endId).map(id -> findById(id).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "snapshot " + id))).toList();
        // A snapshot with a null clusterId fails the check, since equals(null) is false; a null
        // clusterId argument throws NullPointerException here.
        ExceptionUtils.illegalArgs(range.stream().allMatch(s -> clusterId.equals(s.getClusterId())),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "snapshots of another cluster");
        return range;
    }
}
