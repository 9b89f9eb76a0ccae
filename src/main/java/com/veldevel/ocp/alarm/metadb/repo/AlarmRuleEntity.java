/*
 * JPA entity for ocp2_alarm_rule, the stored form of an alarm rule, keyed by its unique alarm
 * type.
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

/** An alarm rule; metric, operator and threshold set for a rule evaluated on collected metrics. */
@Data
@Entity
@Table(name = "ocp2_alarm_rule")
public class AlarmRuleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Because the type is unique, findByAlarmType yields at most one rule, and a second rule of
     * the same type fails on insert.
     */
    @Column(nullable = false, unique = true, length = 128)
    private String alarmType;
    private String name;
    @Enumerated(EnumType.STRING)
    private OcpAppType appType;
    @Enumerated(EnumType.STRING)
    private OcpAlarmScope scope;
    private Integer level;
    /**
     * Up to 1024 characters, enough room for a query expression as well as a metric name.
     */
    @Column(length = 1024)
    private String metric;
    private String operator;
    private Double threshold;
    @Column(length = 512)
    private String summary;
    @Column(length = 1024)
    private String description;
    /**
     * The list is kept in one JSON column.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    private List<String> targets;
    /**
     * Primitive flags read false on a new entity, unlike the model OcpAlarmRule, where enabled
     * starts as true.
     */
    private boolean enabled;
    private boolean builtIn;
    private OffsetDateTime createTime;
}
