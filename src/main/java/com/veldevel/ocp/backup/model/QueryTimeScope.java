package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.ObQueryTimeScopeType;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A queried time range, normalized from the request.
 */
@Data
public class QueryTimeScope {

    private OffsetDateTime startTime;
    private OffsetDateTime endTime;

    /** The range the request names; the type says how to read it. */
    public static QueryTimeScope normalized(OffsetDateTime startTime, OffsetDateTime endTime,
            ObQueryTimeScopeType timeScopeType) {
        throw new UnsupportedOperationException("not yet");
    }
}
