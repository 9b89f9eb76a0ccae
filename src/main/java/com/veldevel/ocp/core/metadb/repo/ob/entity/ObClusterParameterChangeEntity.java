/*
 * JPA entity logging one parameter change on a cluster: the parameter name, its target, the old
 * and new values, who made it and when. ObClusterParameterChangeRepository.search filters these
 * rows.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "ob_cluster_parameter_change")
public class ObClusterParameterChangeEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    private String name;

    private String target;

    private String oldValue;

    private String newValue;

    private String operator;

    private OffsetDateTime changeTime;
}
