package com.veldevel.ocp.core.metadb.repo.mc;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/** A call ("bean.method", JSON arguments) that a peer wrote into this metadb for this platform to run. */
@Data
@Entity
@Table(name = "ocp_replication_task")
public class ReplicationTaskEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The peer platform that wrote the task.
     */
    private Long sourcePlatformId;

    /**
     * "bean.method", up to 128 characters.
     */
    @Column(length = 128)
    private String operation;

    @Column(columnDefinition = "text")
    private String params;

    /**
     * Free text, not an enum, so findByStatusOrderById must be given the exact stored value.
     */
    @Column(length = 16)
    private String status;

    @Column(columnDefinition = "text")
    private String result;

    private OffsetDateTime createTime;
}
