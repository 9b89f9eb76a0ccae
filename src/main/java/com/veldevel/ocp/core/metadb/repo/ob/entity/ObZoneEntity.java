/*
 * JPA entity for a zone of a cluster, indexed by obClusterId, with a required name, optional idc
 * id and name, region name and a short status string.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "ob_zone", indexes = @Index(columnList = "obClusterId"))
public class ObZoneEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private Long obClusterId;

    @Column(nullable = false, length = 128)
    private String name;

    private Long idcId;

    @Column(length = 128)
    private String idcName;

    @Column(length = 128)
    private String regionName;

    @Column(length = 16)
    private String status;
}
