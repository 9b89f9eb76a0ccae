/*
 * Maps a load-balance app owned by an obproxy cluster, with its settings held in one string.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "obproxy_load_balance_app")
public class ObproxyLoadBalanceAppEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long clusterId;
    /**
     * Unique across all clusters, not per cluster, so findByName returns at most one row.
     */
    @Column(unique = true)
    private String name;
    private String settings;
}
