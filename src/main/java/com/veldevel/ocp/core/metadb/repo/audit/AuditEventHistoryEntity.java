/*
 * JPA mapping of the audit_event_history table, one row per audited operation. The table is
 * indexed on startTime for time-range searches. Each enum column is stored by name in a bounded
 * varchar column.
 */
package com.veldevel.ocp.core.metadb.repo.audit;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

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

/** One audited operation; taskIds lists (comma-separated) the tasks whose outcome the event follows. */
@Data
@Entity
@Table(name = "audit_event_history", indexes = @Index(columnList = "startTime"))
public class AuditEventHistoryEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(64)")
    private EventType eventType;

    @Column(length = 64)
    private String eventName;

    @Column(length = 32)
    private String operation;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(64)")
    private ResourceType resourceType;

    private Long resourceId;

    private String resourceName;

    /**
     * A text column, so the event details are not cut to a varchar length.
     */
    @Column(columnDefinition = "text")
    private String eventInfo;

    private Long operatorId;

    @Column(length = 128)
    private String operatorName;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(16)")
    private EventStatus status;

    /**
     * Holds at most 2048 characters; a longer reason does not fit the column.
     */
    @Column(length = 2048)
    private String failedReason;

    /**
     * Ids are joined by commas, as in "12,40". The repository wraps the value in commas, so a LIKE
     * on ",40," matches whole ids only.
     */
    private String taskIds;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;
}
