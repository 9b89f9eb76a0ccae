/*
 * JPA entity for ocp2_alarm_metric, one row per metric definition with its query expression and
 * descriptive fields.
 */
package com.veldevel.ocp.alarm.metadb.repo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "ocp2_alarm_metric")
public class AlarmMetricEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is the key that existsByMetric and findByMetric look up; it is unique and at most 128
     * characters.
     */
    @Column(nullable = false, unique = true, length = 128)
    private String metric;

    @Column(length = 128)
    private String name;

    @Column(length = 512)
    private String description;

    @Column(length = 32)
    private String unit;

    /**
     * appType and scope are plain strings here, not the enums the other entities use.
     */
    @Column(length = 32)
    private String appType;

    @Column(length = 32)
    private String scope;

    @Column(nullable = false, length = 1024)
    private String expr;
}
