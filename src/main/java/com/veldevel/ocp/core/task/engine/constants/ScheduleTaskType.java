package com.veldevel.ocp.core.task.engine.constants;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** What a schedule runs, as a task on a resource of its type; each is a template of its resource type. */
@Getter
@RequiredArgsConstructor
public enum ScheduleTaskType {
    /**
     * The task type string equals the constant name.
     */
    CLUSTER_MAJOR_COMPACTION("CLUSTER_MAJOR_COMPACTION", "CLUSTER", "schedule.task-type.cluster-major-compaction");

    private final String taskType;
    /**
     * Type of resource the task runs on.
     */
    private final String resourceType;
    private final String descriptionI18nKey;
}
