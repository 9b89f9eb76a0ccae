/*
 * JPA entity for ocp2_alarm_record, a history entry holding an alarm's status, level and
 * description at one moment.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.veldevel.ocp.alarm.model.OcpAlarmStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "ocp2_alarm_record", indexes = @Index(columnList = "alarmId"))
public class AlarmRecordEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * A bare id with no JPA relation; it is indexed and is the key of the paged findByAlarmId
     * query.
     */
    private Long alarmId;
    /**
     * The status is stored by constant name in at most 16 characters; the longest names, INACTIVE
     * and INHIBITED, take 8 and 9.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private OcpAlarmStatus status;
    private Integer level;
    @Column(length = 4096)
    private String description;
    private OffsetDateTime createTime;
}
