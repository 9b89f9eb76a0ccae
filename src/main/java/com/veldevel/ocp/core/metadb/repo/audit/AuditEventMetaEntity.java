/*
 * JPA mapping of audit_event_meta, one row per audited controller method, which says how that
 * method's calls are recorded.
 */
package com.veldevel.ocp.core.metadb.repo.audit;

import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** How calls of one controller method are audited; the resource identifier is a SpEL expression. */
@Data
@Entity
@Table(name = "audit_event_meta")
public class AuditEventMetaEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and required, so each signature has at most one row; the repository finds rows by
     * this value.
     */
    @Column(nullable = false, unique = true)
    private String methodSignature;

    @Column(nullable = false, length = 64)
    private String eventName;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(64)")
    private EventType eventType;

    @Enumerated(EnumType.STRING)
    @Column(columnDefinition = "varchar(64)")
    private ResourceType resourceType;

    @Column(length = 32)
    private String operation;

    private String resourceIdentifier;

    /**
     * A row with false here is not returned by findByMethodSignatureAndEnabledTrue, although
     * existsByMethodSignature still sees it.
     */
    private boolean enabled;
}
