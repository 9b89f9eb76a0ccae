package com.veldevel.ocp.perf.event.center.model;

import com.veldevel.ocp.diagnosis.enums.AnomalyEvent;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

/** An anomaly of a server in a minute: how many executions showed it. */
@Data
@AllArgsConstructor
public class AnomalyEventDTO {

    private Long clusterId;

    private String serverIp;

    private AnomalyEvent event;

    private OffsetDateTime time;

    /**
     * Number of samples of that server, cause and minute. It is one or more when built by the
     * event service.
     */
    private long count;
}
