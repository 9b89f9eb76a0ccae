/*
 * Model counterpart of AlarmRecordEntity, with the same six fields and Lombok accessors.
 */
package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
public class AlarmRecord {

    private Long id;

    private Long alarmId;

    private OcpAlarmStatus status;

    private Integer level;

    private String description;

    private OffsetDateTime createTime;
}
