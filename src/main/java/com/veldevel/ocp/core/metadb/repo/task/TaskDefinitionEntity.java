package com.veldevel.ocp.core.metadb.repo.task;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** A kind of task the platform runs on its own, by a fixed id; only enabled ones run. */
@Data
@Entity
@Table(name = "task_definition")
public class TaskDefinitionEntity {

    /**
     * Not generated. Code sets the fixed id, so save() merges into any existing row.
     */
    @Id
    private Long id;

    private Boolean enabled;
}
