/*
 * JPA entity for a row of ocp2_alarm_filter, the stored form of an alarm filter. Lombok @Data
 * generates accessors, equals and hashCode over all fields.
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
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Data
@Entity
@Table(name = "ocp2_alarm_filter")
public class AlarmFilterEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(nullable = false)
    private String name;
    /**
     * The column holds the enum constant name, such as OCEANBASE, not its display value, so
     * renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private OcpAppType appType;
    @Enumerated(EnumType.STRING)
    private OcpAlarmScope scope;
    /**
     * Hibernate maps the whole list to one JSON column rather than a join table, and targets below
     * is stored the same way.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    private List<String> alarmTypes;
    @JdbcTypeCode(SqlTypes.JSON)
    private List<String> targets;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    @Column(length = 1024)
    private String description;
    private String createdBy;
}
