/*
 * Model form of an alarm group; Bean Validation rejects a blank name, and the other fields mirror
 * AlarmGroupEntity.
 */
package com.veldevel.ocp.alarm.model;

import jakarta.validation.constraints.NotBlank;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class OcpAlarmGroup {

    private Long id;

    @NotBlank
    private String name;

    private String description;

    private List<String> alarmTypes;

    private OffsetDateTime createTime;
}
