/*
 * JPA entity for monitor_metric_item: each row keys a metric by its unique metric string and
 * carries a required expression, display name, description and unit, plus enum classifiers stored
 * as their constant names. Lombok @Data generates accessors, equals and hashCode over all fields,
 * and ids come from an identity column.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A metric: an expression over the series the agents collect (MetricExpression). */
@Data
@Entity
@Table(name = "monitor_metric_item")
public class MonitorMetricItemEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique key that findByMetric and findByMetricIn match on.
     */
    @Column(nullable = false, unique = true, length = 128)
    private String metric;

    @Column(length = 128)
    private String name;

    @Column(length = 512)
    private String description;

    @Column(length = 32)
    private String unit;

    @Column(nullable = false, length = 1024)
    private String expr;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private MetricItemExprMode exprMode;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private MonitorItemDimension dimension;

    /**
     * type (MonitorItemType) and metricType (MetricType) are separate fields;
     * findByScopeInAndMetricType filters on metricType.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private MonitorItemType type;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private MetricScope scope;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private MetricType metricType;

    /**
     * Plain string with no JPA relation, so nothing here checks that it names an existing collect
     * item.
     */
    @Column(length = 128)
    private String collectItem;

    private OffsetDateTime gmtModified;
}
