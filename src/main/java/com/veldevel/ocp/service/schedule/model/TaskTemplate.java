package com.veldevel.ocp.service.schedule.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/** What a schedule on a resource of the type can run. */
@Data
@AllArgsConstructor
public class TaskTemplate {

    private String name;
    /**
     * A template is offered only for schedules on resources of this type.
     */
    private String scheduleResourceType;
    private String description;
}
