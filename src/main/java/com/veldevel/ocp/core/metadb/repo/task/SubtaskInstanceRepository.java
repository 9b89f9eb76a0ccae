/*
 * Queries on the steps of task runs: one run's steps in seq order, and a bulk delete for many
 * runs.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface SubtaskInstanceRepository extends JpaRepository<SubtaskInstanceEntity, Long> {

    List<SubtaskInstanceEntity> findByTaskIdOrderBySeq(Long taskId);

    /**
     * Runs as one JPQL delete, so it needs a caller's transaction.
     */
    @Modifying
    @Query("delete from SubtaskInstanceEntity s where s.taskId in :taskIds")
    void deleteByTaskIdIn(Collection<Long> taskIds);
}
