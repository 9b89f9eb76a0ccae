/*
 * JPA entity for one step of a task run, in the subtask_instance table. Rows tie to their
 * TaskInstanceEntity only through taskId, with no mapped relation; taskId is indexed so a run's
 * steps can be loaded.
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

/** One step of a task run, at place seq; className names the Subtask bean that does it. */
@Data
@Entity
@Table(name = "subtask_instance", indexes = @Index(columnList = "taskId"))
public class SubtaskInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long taskId;

    private Integer seq;

    @Column(length = 128)
    private String name;

    @Column(length = 255)
    private String className;

    /**
     * Stored as the constant's name, not its ordinal, in a 16-character column. A renamed constant
     * no longer maps old rows, and a name longer than 16 characters does not fit.
     */
    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(16)")
    private TaskStatus status;

    private Integer runTimes;

    @Column(columnDefinition = "mediumtext")
    private String log;

    @Column(length = 1024)
    private String errorMessage;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;
}
