package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/** A CPU binding of the servers of a cluster (a proxy cluster when resourceType is OB_PROXY). */
@Data
@Entity
@Table(name = "cpu_bind_core_config")
public class CpuBindCoreConfigEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long obClusterId;

    /**
     * All cores are held in one string, and its format is not checked here.
     */
    private String cpuCores;

    private String resourceType;
}
