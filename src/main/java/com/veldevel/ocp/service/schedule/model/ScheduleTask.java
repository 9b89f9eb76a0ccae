/*
 * A stored schedule: its given parameters plus id, next trigger time and creation time; equality
 * includes the parent's fields.
 */
package com.veldevel.ocp.service.schedule.model;

import java.time.OffsetDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ScheduleTask extends ScheduleTaskParam {

    private Long id;
    private OffsetDateTime nextTriggerTime;
    private OffsetDateTime createTime;
}
