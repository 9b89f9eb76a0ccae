/*
 * Lombok value holder pairing a schedule task type with its description.
 */
package com.veldevel.ocp.core.task.engine.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ScheduleTaskTypeInfo {

    private String taskType;
    private String description;
}
