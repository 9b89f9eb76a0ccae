/*
 * Holds the input of one precheck run, keyed by its checkId.
 */
package com.veldevel.ocp.core.metadb.repo.precheck.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "precheck_context")
public class PreCheckContextEntity {

    /**
     * Set by the caller, since no generator is mapped; at most 64 characters.
     */
    @Id
    @Column(length = 64)
    private String checkId;

    @Column(nullable = false, length = 64)
    private String scenario;

    private Long resourceId;

    /**
     * TEXT, so long parameter strings fit.
     */
    @Column(columnDefinition = "TEXT")
    private String params;

    private OffsetDateTime createTime;
}
