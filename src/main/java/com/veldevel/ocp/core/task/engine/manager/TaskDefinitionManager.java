package com.veldevel.ocp.core.task.engine.manager;

import com.veldevel.ocp.core.metadb.repo.task.TaskDefinitionEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskDefinitionRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/** Turns the tasks that the platform runs on its own on and off, by their definition ids. */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaskDefinitionManager {

    private final TaskDefinitionRepository taskDefinitionRepository;

    public void enableTask(long id) {
        setEnabled(id, true);
    }

    public void disableTask(long id) {
        setEnabled(id, false);
    }

    private void setEnabled(long id, boolean enabled) {
        // An unknown id creates a definition with that id, so enabling or disabling works before
        // the row exists.
        TaskDefinitionEntity definition = taskDefinitionRepository.findById(id).orElseGet(TaskDefinitionEntity::new);
        definition.setId(id);
        definition.setEnabled(enabled);
        taskDefinitionRepository.save(definition);
        log.info("task definition {} {}", id, enabled ? "enabled" : "disabled");
    }
}
