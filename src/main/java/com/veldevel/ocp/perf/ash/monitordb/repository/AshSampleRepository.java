/*
 * Spring Data JPA repository for ASH samples.
 */
package com.veldevel.ocp.perf.ash.monitordb.repository;

import com.veldevel.ocp.perf.ash.entity.monitordb.AshSampleEntity;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * The JPQL BETWEEN includes both ends. A null tenantId makes the tenant condition true for every
 * row, so the range covers all tenants of the cluster.
 */
public interface AshSampleRepository extends JpaRepository<AshSampleEntity, Long> {

    /** Of all the cluster's tenants when tenantId is null. */
    @Query("select s from AshSampleEntity s where s.clusterId = :clusterId and (:tenantId is null or s.tenantId ="
            + " :tenantId) and s.sampleTime between :start and :end")
    List<AshSampleEntity> findByClusterIdAndTenantIdAndSampleTimeBetween(Long clusterId, Long tenantId,
            OffsetDateTime start, OffsetDateTime end);
}
