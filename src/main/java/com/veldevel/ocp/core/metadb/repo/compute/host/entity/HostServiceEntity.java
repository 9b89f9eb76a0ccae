/*
 * Records which services run on a host in compute_host_service, each row naming the service by
 * type, id and name.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "compute_host_service")
public class HostServiceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long hostId;

    /**
     * Stored by constant name, so renaming a HostServiceType constant breaks old rows.
     */
    @Enumerated(EnumType.STRING)
    private HostServiceType serviceType;

    /**
     * Holds the service's own id; it has no mapped relation.
     */
    private Long serviceId;

    private String serviceName;
}
