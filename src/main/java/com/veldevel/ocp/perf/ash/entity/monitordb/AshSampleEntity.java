/*
 * JPA entity for one sampled active session. It holds cluster, tenant, sample time, session, user,
 * wait event and the SQL text it ran.
 */
package com.veldevel.ocp.perf.ash.entity.monitordb;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A session of a tenant seen active when sampled: what it waited on (event) and ran. */
@Data
@Entity
@Table(name = "ob_ash_sample", indexes = @Index(columnList = "clusterId,tenantId,sampleTime"))
public class AshSampleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    private Long tenantId;
    private OffsetDateTime sampleTime;
    private Long sessionId;
    private String userName;
    private String event;
    /**
     * querySql is declared with length 65535 because SQL text can be long.
     */
    @Column(length = 65535)
    private String querySql;
}
