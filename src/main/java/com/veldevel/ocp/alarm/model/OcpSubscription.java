package com.veldevel.ocp.alarm.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;

import lombok.Data;

/** Sends the alarms its condition takes, of its app type and scope when set, through a channel. */
@Data
public class OcpSubscription {

    private Long id;

    @NotBlank
    private String name;

    @NotNull
    private Long channelId;

    /**
     * Null takes alarms of every app type; a null scope likewise takes every scope.
     */
    private OcpAppType appType;

    private OcpAlarmScope scope;

    /**
     * Starts as a condition taking all alarms, so a subscription sent without one still has a
     * condition.
     */
    @Valid
    private OcpSubscriptionCondition condition = new OcpSubscriptionCondition();

    private boolean enabled = true;

    private String createdBy;

    private OffsetDateTime createTime;
}
