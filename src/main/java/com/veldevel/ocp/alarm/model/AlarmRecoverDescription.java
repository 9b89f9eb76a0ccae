/*
 * Holds an alarm's id, its status, its resolution time and a description.
 */
package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class AlarmRecoverDescription {

    private Long alarmId;

    private OcpAlarmStatus status;

    private OffsetDateTime resolvedAt;

    private String description;
}
