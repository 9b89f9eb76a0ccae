package com.veldevel.ocp.core.metadb.repo.task;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SubtaskInstanceRepository extends JpaRepository<SubtaskInstanceEntity, Long> {

    List<SubtaskInstanceEntity> findByTaskIdOrderBySeq(Long taskId);
}
