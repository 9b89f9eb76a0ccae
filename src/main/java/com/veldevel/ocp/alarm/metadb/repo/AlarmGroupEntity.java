/*
 * JPA entity for ocp2_alarm_group: a named, described list of alarm types with its creation time.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
@Table(name = "ocp2_alarm_group")
public class AlarmGroupEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The name is unique at the database level, so saving a second group with the same name fails
     * on insert.
     */
    @Column(nullable = false, unique = true)
    private String name;
    @Column(length = 1024)
    private String description;
    /**
     * The list is kept in one JSON column.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    private List<String> alarmTypes;
    private OffsetDateTime createTime;
}
