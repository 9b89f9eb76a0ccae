package com.veldevel.ocp.core.monitordb.repo.monitor;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** One collected value of a series, with its labels (a JSON object, keys sorted) and the host it came from. */
@Data
@Entity
@Table(name = "ocp_metric_sample", indexes = @Index(columnList = "series,collectTime"))
public class MetricSampleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The index on (series, collectTime) serves the repository's queries by series and time range.
     */
    @Column(nullable = false, length = 128)
    private String series;

    /**
     * Label keys are sorted, so equal label sets give equal strings.
     */
    @Column(length = 1024)
    private String labels;

    private Long hostId;

    private Double value;

    private OffsetDateTime collectTime;
}
