package com.veldevel.ocp.core.task.engine.cleaner;

import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Deletes the tasks (with their subtasks) that ended more than ocp.task.record.preserve.days ago, a batch at a time. */
@Slf4j
@Component
public class TaskRecordCleaner {

    @Autowired
    private TaskInstanceRepository taskRepository;
    @Autowired
    private SubtaskInstanceRepository subtaskRepository;
    @Value("${ocp.task.record.preserve.days:30}")
    private int preserveDays;
    @Value("${ocp.task.record.clean.batch-size:1000}")
    private int batchSize;

    @Transactional
    public void batchCleanTaskInstances() {
        // Cutoff is fixed once, so every batch uses the same time.
        OffsetDateTime before = OffsetDateTime.now().minusDays(preserveDays);
        List<Long> ids;
        do {
            // Always page 0: each batch is deleted, so the next query returns the next rows.
            ids = taskRepository.findIdsEndedBefore(before, PageRequest.of(0, batchSize));
            // Subtasks go first so none are left for a deleted task.
            subtaskRepository.deleteByTaskIdIn(ids);
            taskRepository.deleteAllByIdInBatch(ids);
            log.info("Deleted {} task records ended before {}", ids.size(), before);
        } while (ids.size() == batchSize);
    }
}
