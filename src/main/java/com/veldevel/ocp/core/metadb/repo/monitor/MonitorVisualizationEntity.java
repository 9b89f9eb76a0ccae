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

/** A chart shown at a location of the monitor pages: the metrics it draws (comma-separated keys) and how. */
@Data
@Entity
@Table(name = "monitor_visualization")
public class MonitorVisualizationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String name;

    /**
     * Free text naming where the chart appears.
     */
    private String location;

    @Enumerated(EnumType.STRING)
    private MonitorItemType type;

    /**
     * Comma-separated metric keys, so a key that contains a comma cannot be listed here.
     */
    @Column(nullable = false, length = 1024)
    private String metrics;

    /**
     * Free text, not an enum.
     */
    private String chartType;

    private OffsetDateTime gmtModified;
}
