/*
 * JPA entity for one task run in the task_instance table, with its state, creator, shared context
 * and times. Its steps are SubtaskInstanceEntity rows whose taskId holds this id.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.task.engine.constants.TaskStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** One task run. context holds, as a JSON object, the values its subtasks read and hand on. */
@Data
@Entity
@Table(name = "task_instance", indexes = @Index(columnList = "createTime"))
public class TaskInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(length = 128)
    private String name;

    /**
     * Kept as the constant's name in a 16-character column, as in SubtaskInstanceEntity, so
     * constant names must stay short and stable.
     */
    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(16)")
    private TaskStatus status;

    private Long creatorId;

    @Column(length = 128)
    private String creatorName;

    @Column(columnDefinition = "text")
    private String context;

    @Column(length = 1024)
    private String errorMessage;

    /**
     * Only createTime carries an index on this table, so listings sorted or filtered by it avoid a
     * full scan.
     */
    private OffsetDateTime createTime;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;
}
