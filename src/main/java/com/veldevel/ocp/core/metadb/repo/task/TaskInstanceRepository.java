/*
 * Queries on task runs: a paged search by name keyword and states, and the ids of runs that ended
 * before a given time, in id order.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.task.engine.constants.TaskStatus;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface TaskInstanceRepository extends JpaRepository<TaskInstanceEntity, Long> {

    /** Tasks whose name holds the keyword (all when null), in the given states (all when null). */
    @Query("select t from TaskInstanceEntity t where (:keyword is null or t.name like concat('%', :keyword, '%'))"
            + " and (:statuses is null or t.status in :statuses)")
    Page<TaskInstanceEntity> search(String keyword, Collection<TaskStatus> statuses, Pageable pageable);

    /**
     * A row whose endTime is null never matches the comparison. Ordering by id keeps pages stable,
     * and the Pageable only caps the count: PageRequest.of(0, 100) returns at most the 100 lowest
     * matching ids.
     */
    @Query("select t.id from TaskInstanceEntity t where t.endTime < :before order by t.id")
    List<Long> findIdsEndedBefore(OffsetDateTime before, Pageable pageable);
}
