package com.veldevel.ocp.core.metadb.repo.precheck.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A pre-check run: its scenario and the parameters it checked (JSON, secrets encrypted), kept so that its items
 * can run again.
 */
@Data
@Entity
@Table(name = "precheck_context")
public class PreCheckContextEntity {

    @Id
    @Column(length = 64)
    private String checkId;

    @Column(nullable = false, length = 64)
    private String scenario;

    /** The cluster the run is about, when the parameters do not name it. */
    private Long resourceId;

    @Column(columnDefinition = "TEXT")
    private String params;

    private OffsetDateTime createTime;
}
