package com.veldevel.ocp.core.task.engine.constants;

/**
 * How a schedule's rule reads: a cron expression (second minute hour day month weekday), once at the start time (no
 * rule), or a simple schedule repeating every rule seconds from the start time.
 */
public enum ScheduleType {
    /**
     * Six fields with seconds first, one more than classic Unix cron.
     */
    CRONTAB_SCHEDULE,
    ONCE,
    SIMPLE_CRONTAB_SCHEDULE
}
