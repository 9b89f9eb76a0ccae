/*
 * JPA entity for ocp2_alarm_overview, a flat copy of an alarm's type, app type, scope, level and
 * target, so that counting these rows needs no join.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;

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

/** An alarm raised, one row each time one becomes active; the overview counts these. */
@Data
@Entity
@Table(name = "ocp2_alarm_overview", indexes = @Index(columnList = "activeAt"))
public class AlarmOverviewEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The alarm this row was written for; several rows may share it, one for each activation.
     */
    private Long alarmId;
    @Column(length = 128)
    private String alarmType;
    /**
     * appType and scope are stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    private OcpAppType appType;
    @Enumerated(EnumType.STRING)
    private OcpAlarmScope scope;
    private Integer level;
    @Column(length = 512)
    private String target;
    /**
     * This column is indexed, which serves the range query findByActiveAtBetween.
     */
    private OffsetDateTime activeAt;
}
