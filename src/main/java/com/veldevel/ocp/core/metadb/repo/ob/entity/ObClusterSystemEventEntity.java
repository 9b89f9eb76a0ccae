/*
 * JPA entity for one cluster system event: its time, module, event, two name/value pairs and
 * rsSvrIp. The index on obClusterId and timestamp serves the repository's newest-event and
 * time-window queries, which filter by cluster and then order by time.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "ob_cluster_system_event", indexes = @Index(columnList = "obClusterId,timestamp"))
public class ObClusterSystemEventEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long obClusterId;

    private LocalDateTime timestamp;

    private String module;

    private String event;

    private String name1;

    private String value1;

    private String name2;

    private String value2;

    private String rsSvrIp;
}
