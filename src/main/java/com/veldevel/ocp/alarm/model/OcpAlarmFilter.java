package com.veldevel.ocp.alarm.model;

import jakarta.validation.constraints.NotBlank;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/** Silences the alarms it matches between its start and end: of its app type, scope, alarm types and targets. */
@Data
public class OcpAlarmFilter {

    private Long id;

    @NotBlank
    private String name;

    private OcpAppType appType;

    private OcpAlarmScope scope;

    private List<String> alarmTypes;

    private List<String> targets;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private String description;

    private String createdBy;

    /**
     * Not stored on the entity; VALID or EXPIRED is held by the model only.
     */
    private AlarmFilterStatus status;

    public enum AlarmFilterStatus {
        VALID, EXPIRED
    }
}
