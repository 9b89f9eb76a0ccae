/*
 * Query for anomaly events, made with the builder: an optional cluster and a time range, inclusive
 * at both ends.
 */
package com.veldevel.ocp.perf.event.center.param;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class QueryAnomalyEventParam {

    private Long clusterId;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;
}
