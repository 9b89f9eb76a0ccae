package com.veldevel.ocp.alarm.model;

import jakarta.validation.constraints.NotBlank;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * An alarm event. Its target names what it is about as label pairs, "cluster=c1,tenant=t1"; one alarm stands per
 * type and target while it is active, counting its repeats.
 */
@Data
public class OcpAlarm {

    private Long id;

    /**
     * A non-blank type and target, together with status, pick out the one active alarm.
     */
    @NotBlank
    private String alarmType;

    private OcpAppType appType;

    private OcpAlarmScope scope;

    private Integer level;

    @NotBlank
    private String target;

    private String summary;

    private String description;

    private OcpAlarmStatus status;

    private OffsetDateTime activeAt;

    private OffsetDateTime lastActiveAt;

    private OffsetDateTime resolvedAt;

    /**
     * Boxed, so it can be null rather than zero.
     */
    private Integer count;
}
