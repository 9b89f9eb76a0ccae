package com.veldevel.ocp.perf.sql.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/** The last three times collection was off in a range; an end null while it still is. */
@Data
public class CollectionSwitchOffInterval {

    private List<Interval> intervals;

    /**
     * startTime is when collection went off; endTime is when it came back on.
     */
    public record Interval(OffsetDateTime startTime, OffsetDateTime endTime) {}
}
