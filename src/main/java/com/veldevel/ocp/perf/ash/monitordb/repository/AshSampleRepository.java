package com.veldevel.ocp.perf.ash.monitordb.repository;

import com.veldevel.ocp.perf.ash.entity.monitordb.AshSampleEntity;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AshSampleRepository extends JpaRepository<AshSampleEntity, Long> {

    List<AshSampleEntity> findByClusterIdAndTenantIdAndSampleTimeBetween(Long clusterId, Long tenantId,
            OffsetDateTime start, OffsetDateTime end);
}
