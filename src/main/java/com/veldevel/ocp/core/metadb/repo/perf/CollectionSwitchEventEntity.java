/*
 * Records each switch of a stat collection setting for a cluster: the parameter type, whether it
 * was turned on, when, and by which task.
 */
package com.veldevel.ocp.core.metadb.repo.perf;

import com.veldevel.ocp.core.constant.parameter.ParameterType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "ob_stat_collection_switch_event")
public class CollectionSwitchEventEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    @Enumerated(EnumType.STRING)
    private ParameterType parameterType;
    /**
     * A primitive, so it is never null and is false until set.
     */
    private boolean enabled;
    private OffsetDateTime timestamp;
    private Long taskId;
}
