/*
 * JPA entity mapped to monitor_collect_item, one row per collected item. Lombok @Data supplies the
 * accessors, equals and hashCode, and the id comes from the database's identity column on insert.
 * Each enum field is kept as its constant name in a column of at most 32 characters, so renaming a
 * constant leaves existing rows unreadable.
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

/** What the agents collect under a name: the series name_*; a CUSTOM item is a SQL query. */
@Data
@Entity
@Table(name = "monitor_collect_item")
public class MonitorCollectItemEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so MonitorCollectItemRepository.findByName returns at most one row.
     */
    @Column(nullable = false, unique = true, length = 128)
    private String name;

    @Column(length = 512)
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private CollectItemFeature feature;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private MonitorItemDimension dimension;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private MonitorItemType type;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private CollectInterval collectInterval;

    /**
     * The field sql maps to column collect_sql; a non-null value here is what findBySqlIsNotNull
     * selects.
     */
    @Column(name = "collect_sql", length = 4096)
    private String sql;

    private OffsetDateTime gmtModified;
}
