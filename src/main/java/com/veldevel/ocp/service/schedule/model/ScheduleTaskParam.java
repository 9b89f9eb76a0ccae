package com.veldevel.ocp.service.schedule.model;

import com.veldevel.ocp.core.task.engine.constants.ExpireStrategy;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;

import java.time.OffsetDateTime;

import lombok.Data;

/** A schedule as given: status ENABLED (the default) or DISABLED, expireStrategy SKIP by default. */
@Data
public class ScheduleTaskParam {

    private String name;
    private String templateName;
    private Long resourceId;
    private ScheduleType scheduleType;
    /**
     * Read according to scheduleType.
     */
    private String scheduleRule;
    private OffsetDateTime scheduleStartTime;
    private OffsetDateTime scheduleEndTime;
    /**
     * What to do when a trigger time has already passed.
     */
    private ExpireStrategy expireStrategy;
    /**
     * Plain text rather than an enum, so any value other than ENABLED or DISABLED is not caught
     * here.
     */
    private String status;
}
