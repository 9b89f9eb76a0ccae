/*
 * Stores the result of one item of a precheck run, tied to its context by checkId.
 */
package com.veldevel.ocp.core.metadb.repo.precheck.entity;

import com.veldevel.ocp.core.constant.precheck.PreCheckStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * Several rows share a checkId, one for each item; the checkId index serves
 * findByCheckIdOrderById.
 */
@Data
@Entity
@Table(name = "precheck_status", indexes = @Index(columnList = "checkId"))
public class PreCheckStatusEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 64)
    private String checkId;

    @Column(nullable = false, length = 64)
    private String itemKey;

    /**
     * Saved as the constant's name in at most 16 characters, so each constant name must fit that
     * length.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private PreCheckStatus status;

    /**
     * Must fit in 1024 characters.
     */
    @Column(length = 1024)
    private String message;

    private OffsetDateTime createTime;
}
