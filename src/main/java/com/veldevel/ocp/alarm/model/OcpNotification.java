package com.veldevel.ocp.alarm.model;

import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;

import lombok.Data;

/** A message sent through a channel, for an alarm or on its own; status SENT or FAILED with why. */
@Data
public class OcpNotification {

    private Long id;

    private Long alarmId;

    private Long subscriptionId;

    /**
     * Required; alarmId and subscriptionId stay null for a message sent on its own.
     */
    @NotNull
    private Long channelId;

    private Integer level;

    private String title;

    private String content;

    private String status;

    private String message;

    private OffsetDateTime createTime;
}
