package com.veldevel.ocp.perf.sql.model;

import com.veldevel.ocp.core.constant.parameter.ParameterType;

import java.time.OffsetDateTime;

import lombok.Data;

/** Collection of a cluster's statistics switched on or off. */
@Data
public class CollectionSwitchEvent {

    private Long id;

    private Long clusterId;

    private ParameterType parameterType;

    /**
     * True when collection was switched on, false when it was switched off.
     */
    private boolean enabled;

    private OffsetDateTime timestamp;

    private Long taskId;
}
