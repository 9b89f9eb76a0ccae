/*
 * Lombok data holder of a query's start and end time, usually built by normalized.
 */
package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class QueryTimeScope {

    private OffsetDateTime startTime;
    private OffsetDateTime endTime;

    /** The range the request names: by the type (last day, week, month), else the times. */
    public static QueryTimeScope normalized(OffsetDateTime startTime, OffsetDateTime endTime,
            ObQueryTimeScopeType timeScopeType) {
        QueryTimeScope scope = new QueryTimeScope();
        // One reading of now serves both ends, so a preset spans exactly its period: LAST_WEEK at
        // noon on a Friday runs from noon the Friday before until now.
        OffsetDateTime now = OffsetDateTime.now();
        // With no type, the given times pass through unchanged, nulls included; any type ignores
        // them.
        scope.setEndTime(timeScopeType == null ? endTime : now);
        scope.setStartTime(timeScopeType == null ? startTime : switch (timeScopeType) {
            case LAST_DAY -> now.minusDays(1);
            case LAST_WEEK -> now.minusWeeks(1);
            case LAST_MONTH -> now.minusMonths(1);
        });
        return scope;
    }
}
